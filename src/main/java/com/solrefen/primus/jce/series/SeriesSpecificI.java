/*
 * Supplies platform-specific settings by wrapping another Specific, built either from the class
 * named by the configuredIndirectPlatform property or by SeriesSpecific from its list of platforms
 * to try. The four shared magics for login request, login challenge, authentication and session
 * key can be overridden from configuration. The constructor reads them from a file or a property,
 * splits them into four entries and writes these back into PrimusJceConfiguration. It then reads
 * each one back and unblinds it. Each shared-magic getter returns the local value when it is
 * non-null and otherwise asks the wrapped Specific; every other getter only delegates.
 */
package com.solrefen.primus.jce.series;

import com.solrefen.primus.jce.PrimusEncoding;
import com.solrefen.primus.jce.PrimusMagicBlinding;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.file.FileContents;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

class SeriesSpecificI implements Specific {

    /**
     * Reflection and runtime failures while building a named platform are wrapped in
     * PrimusProviderException, so a bad platform name makes construction of this object fail; the
     * platforms-to-try list is used only when no name is configured.
     */
    private static Specific createIndirectSpecific() {
        final String configuredIndirectPlatform = PrimusJceConfiguration.getStringProperty("configuredIndirectPlatform", null);
        if (configuredIndirectPlatform == null) {
            return SeriesSpecific.createSpecificFromPlatformsToTry();
        } else {
            try {
                return SeriesSpecific.createSpecific(configuredIndirectPlatform);
            } catch (final InstantiationException | IllegalAccessException | ClassNotFoundException | InvocationTargetException | NoSuchMethodException | RuntimeException f) {
                throw new PrimusProviderException(f);
            }
        }
    }

    /**
     * This is a field initializer, so it runs before the constructor body parses the magics. If
     * the wrapped Specific cannot be created, no instance is built.
     */
    private final Specific indirectSpecific = createIndirectSpecific();


    private final String SHARED_MAGIC_LOGIN_REQUEST;
    private final String SHARED_MAGIC_LOGIN_CHALLENGE;
    private final String SHARED_MAGIC_AUTHENTICATION;
    private final String SHARED_MAGIC_SESSION_KEY;

    /**
     * Reads a configured value by property name and passes it, possibly null, to unblindMagic.
     */
    private static String getMagic(final String name) {
        return unblindMagic(name==null?null:PrimusJceConfiguration.getStringProperty(name, null));
    }

    /**
     * The unblinding material is a hex string taken from MAGIC_UNBLINDING_MATERIAL, or from
     * blindingdynamic when that is not set. Any RuntimeException thrown while decoding or
     * unblinding leaves the value exactly as given.
     */
    private static String unblindMagic(final String magic) {
        try {
            return PrimusMagicBlinding.unblind(magic, PrimusEncoding.hexDecode(PrimusJceConfiguration.getStringProperty("MAGIC_UNBLINDING_MATERIAL", PrimusJceConfiguration.getStringProperty("blindingdynamic", null))));
        } catch (final RuntimeException whatever) {
            return magic; // return the magic "in the clear"
        }
    }

    /**
     * Removes every LF and CR by rebuilding the string around each one found. Because it runs
     * after replaceNewlines, in practice it only strips the CRs left over from CRLF line endings.
     */
    private static String purgeNewlines(final String s) {
        if (s == null) {
            return s;
        }

        String t = s;
        for (int n; (n = t.indexOf('\n')) != -1; t = t.substring(0, n) + t.substring(n + 1));
        for (int n; (n = t.indexOf('\r')) != -1; t = t.substring(0, n) + t.substring(n + 1));

        return t;
    }

    /**
     * Turns each LF into c, so a file with one magic per line becomes a comma-separated list.
     */
    private static String replaceNewlines(final String s, final char c) {
        if (s == null) {
            return s;
        }

        String t = s;
        for (int n; (n = t.indexOf('\n')) != -1; t = t.substring(0, n) + c + t.substring(n + 1));

        return t;
    }

    SeriesSpecificI() {
        // File-name properties are tried in the order SHARED_MAGICS_FILE, MAGICS_FILE,
        // BLINDED_MAGICS_FILE. The SHARED_MAGICS property is read only when none of them is set.
        String magics = PrimusJceConfiguration.getStringProperty("SHARED_MAGICS_FILE", PrimusJceConfiguration.getStringProperty("MAGICS_FILE", PrimusJceConfiguration.getStringProperty("BLINDED_MAGICS_FILE", null)));

        if (magics != null) {
            Loggers.MAGICS_LOG.log("SHARED_MAGICS_FILE in use");
            try {
                magics = FileContents.getContentsAsString(magics);
                magics = replaceNewlines(magics, ',');
                // Example: a file holding a CRLF b CRLF c CRLF d CRLF first becomes a CR,b CR,c
                // CR,d CR, and then a,b,c,d, after the CRs are stripped. The trailing comma does
                // no harm because StringTokenizer skips empty tokens and still counts 4.
                magics = purgeNewlines(magics);
            } catch (final IOException e) {
                Loggers.MAGICS_LOG.log("SHARED_MAGICS_FILE:", e);
                throw new IllegalArgumentException("SHARED_MAGICS_FILE: " + e, e);
            }
        }

        if (magics == null) {
            magics = PrimusJceConfiguration.getStringProperty("SHARED_MAGICS", null);
            if (magics != null) {
                Loggers.MAGICS_LOG.log("SHARED_MAGICS in use");
            }
        }

        // Four tokens are stored and end the loop, one token is unblinded and split into four
        // before the loop runs again, and any other count throws. If no source is configured, the
        // loop is skipped and getMagic reads whatever SHARED_MAGIC_* properties are already set.
        while (magics != null) {
            final StringTokenizer st = new StringTokenizer(magics, ",");
            final int count = st.countTokens();

            if (count == 4) {
                // The tokens are stored still blinded; the getMagic calls at the end of the
                // constructor unblind each one separately.
                PrimusJceConfiguration.setStringProperty("SHARED_MAGIC_LOGIN_REQUEST", st.nextToken());
                PrimusJceConfiguration.setStringProperty("SHARED_MAGIC_LOGIN_CHALLENGE", st.nextToken());
                PrimusJceConfiguration.setStringProperty("SHARED_MAGIC_AUTHENTICATION", st.nextToken());
                PrimusJceConfiguration.setStringProperty("SHARED_MAGIC_SESSION_KEY", st.nextToken());
                Loggers.MAGICS_LOG.log("4 magics");
                break;
            }

            if (count == 1) {
                magics = unblindMagic(st.nextToken());
                // Example: an unblinded value of 32 characters gives l = 8 and four 8-character
                // parts joined by commas, which the next iteration handles as four tokens. A
                // length such as 30 is rejected.
                if (magics != null && magics.length() % 4 == 0) {
                    final int l = magics.length() / 4;
                    magics =
                            magics.substring(0, l) + "," +
                                    magics.substring(l, 2 * l) + "," +
                                    magics.substring(2 * l, 3 * l) + "," +
                                    magics.substring(3 * l, 4 * l);
                }
                else {
                    Loggers.MAGICS_LOG.log("bad SHARED_MAGICS contents");
                    throw new IllegalArgumentException("bad SHARED_MAGICS contents");
                }

                continue; // next while loop iteration
            }

            Loggers.MAGICS_LOG.log("bad SHARED_MAGICS token count: " + count);
            throw new IllegalArgumentException("bad SHARED_MAGICS token count: " + count);
        }

        // A null result makes the matching getter fall back to the wrapped Specific.
        SHARED_MAGIC_LOGIN_REQUEST = getMagic("SHARED_MAGIC_LOGIN_REQUEST");
        SHARED_MAGIC_LOGIN_CHALLENGE = getMagic("SHARED_MAGIC_LOGIN_CHALLENGE");
        SHARED_MAGIC_AUTHENTICATION = getMagic("SHARED_MAGIC_AUTHENTICATION");
        SHARED_MAGIC_SESSION_KEY = getMagic("SHARED_MAGIC_SESSION_KEY");
    }

    @Override
    public boolean getIsX() {
        return indirectSpecific.getIsX();
    }

    @Override
    public boolean getIsS() {
        return indirectSpecific.getIsS();
    }

    @Override
    public byte[] getHelloMagic() {
        return indirectSpecific.getHelloMagic();
    }

    @Override
    public String getSharedMagicLoginRequest() {
        if (SHARED_MAGIC_LOGIN_REQUEST != null) {
            return SHARED_MAGIC_LOGIN_REQUEST;
        }
        else {
            return indirectSpecific.getSharedMagicLoginRequest();
        }
    }

    @Override
    public String getSharedMagicLoginChallenge() {
        if (SHARED_MAGIC_LOGIN_CHALLENGE != null) {
            return SHARED_MAGIC_LOGIN_CHALLENGE;
        }
        else {
            return indirectSpecific.getSharedMagicLoginChallenge();
        }
    }

    @Override
    public String getSharedMagicAuthentication() {
        if (SHARED_MAGIC_AUTHENTICATION != null) {
            return SHARED_MAGIC_AUTHENTICATION;
        }
        else {
            return indirectSpecific.getSharedMagicAuthentication();
        }
    }

    @Override
    public String getSharedMagicSessionKey() {
        if (SHARED_MAGIC_SESSION_KEY != null) {
            return SHARED_MAGIC_SESSION_KEY;
        }
        else {
            return indirectSpecific.getSharedMagicSessionKey();
        }
    }

    @Override
	public String[] getPassPhraseBlindingRsaKeyPairParameters() {
        return indirectSpecific.getPassPhraseBlindingRsaKeyPairParameters();
    }

    @Override
    public int getSerializationProtocolVersion() {
        return indirectSpecific.getSerializationProtocolVersion();
    }

    @Override
    public boolean getDoHashDhMaterial() {
        return indirectSpecific.getDoHashDhMaterial();
    }

    @Override
	public boolean getMultiUser() {
        return indirectSpecific.getMultiUser();
    }

    @Override
    public boolean getMultiLogins() {
        return indirectSpecific.getMultiLogins();
    }

    @Override
    public boolean getDoClientIdBasedConfiguration() {
        return indirectSpecific.getDoClientIdBasedConfiguration();
    }

    @Override
    public String getProviderNameSuffix() {
        return indirectSpecific.getProviderNameSuffix();
    }
}
