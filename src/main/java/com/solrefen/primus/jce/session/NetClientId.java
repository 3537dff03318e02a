/*
 * Builds a network client id of the form custom part@fixed part from ClientId and FixClientId,
 * with three switches that default to true shaping each part. Example: with a random client id and
 * the fixed id PrimusJce@V@4242@node1@IPS@MACS, the result is 4242@node1@IPS@MACS.
 */
package com.solrefen.primus.jce.session;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

@SuppressWarnings("Javadoc")
public class NetClientId {

    private static final boolean shortFixPart = PrimusJceConfiguration.getBooleanProperty("NetClientId.shortFixPart", true);
    private static final boolean preferPidOverRandomClientIdPart = PrimusJceConfiguration.getBooleanProperty("NetClientId.preferPidOverRandomClientIdPart", true);
    private static final boolean avoidAtsInCustomPart = PrimusJceConfiguration.getBooleanProperty("NetClientId.avoidAtsInCustomPart", true);

    public static String getClientId() {
        String clientId = String.valueOf(ClientId.getClientId());
        String fixClientId = String.valueOf(FixClientId.createFixClientId());

        // drop prefix, provider version and pid from the fix part?
        if (shortFixPart) {
            // Each step drops the text up to and including the next '@', so three steps remove the
            // prefix, the version and the pid, leaving for example node1@IPS@MACS. A fixed id of
            // "null" has no '@', so indexOf gives -1, substring(0) is taken and the id stays
            // unchanged.
            fixClientId = fixClientId.substring(fixClientId.indexOf("@") + 1);
            fixClientId = fixClientId.substring(fixClientId.indexOf("@") + 1);
            fixClientId = fixClientId.substring(fixClientId.indexOf("@") + 1);
        }

        // pid as client-id instead of dull random? Assumes "pid@host" runtime name format.
        if (preferPidOverRandomClientIdPart) {
            // Only the random fallback id is replaced; an id set by the caller or preset in
            // configuration is kept.
            if (clientId.startsWith(ClientId.RANDOM_CLIENT_ID_PREFIX)) {

                String pid = String.valueOf(FixClientId.createFixClientId());
                pid = pid.substring(pid.indexOf("@") + 1); // skip prefix
                pid = pid.substring(pid.indexOf("@") + 1); // skip provider version
                final int i = pid.indexOf("@");
                // Without a further '@' the random id is kept.
                if (i != -1) {
                    pid = pid.substring(0, i); // pid until next field
                    clientId = pid;
                }
            }
        }

        // no "@" in custom part?
        if (avoidAtsInCustomPart) {
            // Keeps the first '@' in the result as the only boundary between the custom part and
            // the fixed part.
            clientId = clientId.replace('@', '_');
        }

        final String netClientId = clientId + "@" + fixClientId;
        return netClientId;
    }
}
