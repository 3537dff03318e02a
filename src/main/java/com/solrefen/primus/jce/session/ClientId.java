/*
 * Keeps the process-wide client id in one private instance that sits behind static methods. An id
 * resolves from the value last set, then from the presetClientId property, then from a random id
 * built once at startup; the literal string "null" counts as unset. When the platform enables
 * client-id-based configuration, a concurrent map ties ids to transport configurations. Setting an
 * id switches to its mapped configuration or records the current one. Removing an id can drop its
 * mapping and clear the current configuration, and associateClientId maps an id to the
 * configuration for a host, port and user.
 */
package com.solrefen.primus.jce.session;

import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.logger.DiagnosticContext;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.object.RandomLabel;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.series.SeriesSpecific;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("Javadoc")
public class ClientId {

    /**
     * Both default to true. They decide whether removing a client id drops its map entry and
     * whether it clears the current transport configuration.
     */
    private static final boolean removeAssociativity = PrimusJceConfiguration.getBooleanProperty("ClientId.removeAssociativity", true);
    private static final boolean removeConfig = PrimusJceConfiguration.getBooleanProperty("ClientId.removeConfig", true);

    public static final String RANDOM_CLIENT_ID_PREFIX = "Primus-Default-Random-Client-Id-";
    public static final String IP_CLIENT_ID_PREFIX = "Primus-Client-IP-";
    /**
     * Same text as the platform prefix that FixClientId puts at the start of its fixed id.
     */
    public static final String JVM_CLIENT_ID_PREFIX = FixClientId.CLIENT_ID_PLATFORM_PREFIX;

    private static final ClientId INSTANCE = new ClientId();

    public static void setClientId(final String clientId) { // may be null
        Loggers.CNFG_LOG.log("setClientId", String.valueOf(clientId));
        INSTANCE.setClientId2(clientId, null);
    }

    public static String getClientId() { // should never be null
        return INSTANCE.getClientId2();
    }

    public static void removeClientId() {
        Loggers.CNFG_LOG.log("removeClientId");
        INSTANCE.setClientId2(null, null);
    }
    
    /**
     * Drops the mapping of the given id rather than the one the calling thread last set, then
     * clears the current id as removeClientId() does.
     */
    public static void removeClientId(String clientId) {
        Loggers.CNFG_LOG.log("removeClientId", String.valueOf(clientId));
        INSTANCE.setClientId2(null, clientId);
    }

    
    public static void setlocalAddress(String localAddress){
    	INSTANCE.setLocalAddress2(localAddress);
    }
    
    public static String getlocalAddress(){
    	return INSTANCE.getLocalAddress2();
    }

    /*
     * Associate a client-id with an HSM-node.
     */

    public static void associateClientId(final String clientId, final String hsmHost, final String hsmPort, final String hsmUser) {
        Loggers.CNFG_LOG.log("associateClientId", String.valueOf(clientId), hsmHost, hsmPort, hsmUser);
        INSTANCE.associateClientId2(clientId, hsmHost, hsmPort, hsmUser);
    }

    public static void disassociateClientId(final String clientId) {
        Loggers.CNFG_LOG.log("disassociate", String.valueOf(clientId));
        INSTANCE.disassociateClientId2(clientId);
    }

    /**
     * Unlike removeClientId, this leaves the client-id mapping and the current transport
     * configuration untouched.
     */
    public static void unsetClientId() {
        INSTANCE.unsetClientId2();
    }

    /*
     * Implementation.
     */

    private final boolean clientIdBasedConfiguration;

    private final String initialRandomClientId;
    private final String presetClientId;

    // may change concurrently, potentially overriding any thread's clientId
    private final AtomicReference<String> clientId;
    private final AtomicReference<String> localAddress;

    /**
     * Per-thread copy of the id this thread last set; setClientId2 reads its previous value to
     * choose which mapping to drop on removal.
     */
    private final com.solrefen.primus.jce.conf.ThreadLocal<String> threadsClientId = new com.solrefen.primus.jce.conf.ThreadLocal<String>();

    private final ConcurrentMap<String, TransportConfiguration> transportConfigurations;

    private ClientId() {
        clientIdBasedConfiguration = SeriesSpecific.getDoClientIdBasedConfiguration();

        // Built from the prefix, a random label from RandomLabel.generateLabel(16), a dash and the
        // construction time in hexadecimal milliseconds. It is computed once, so every thread
        // falls back to the same id.
        initialRandomClientId = RANDOM_CLIENT_ID_PREFIX + RandomLabel.generateLabel(16) + "-" + Long.toHexString(System.currentTimeMillis());
        presetClientId = PrimusJceConfiguration.getStringProperty("presetClientId", (String) null);

        clientId = new AtomicReference<String>(null);

        localAddress = new AtomicReference<String>(null);

        transportConfigurations = new ConcurrentHashMap<String, TransportConfiguration>();
    }

    /**
     * Order matters: the thread's old value returned by getAndSet is the key to remove when no
     * expected id is given. Example: a thread that set "alpha" and then calls removeClientId()
     * drops the "alpha" mapping, while removeClientId("beta") drops "beta" instead.
     */
    private void setClientId2(String clientId, final String oldExpectedClientId) {

        // need to update both
        this.clientId.set(clientId);
        final String oldClientId = threadsClientId.getAndSet(clientId);

        // to logger's diagnostics context
        DiagnosticContext.put(ClientId.class, clientId);

        if (clientIdBasedConfiguration) {

            if (clientId == null) {
                if (removeAssociativity) {
                    if (oldExpectedClientId != null) {
                        Loggers.CNFG_LOG.log("client-id-configuration-mapping", "remove", oldExpectedClientId);
                        // no reference counting, for simplicity
                        transportConfigurations.remove(oldExpectedClientId);
                    }
                    else if (oldClientId != null) {
                        Loggers.CNFG_LOG.log("client-id-configuration-mapping", "remove", oldClientId);
                        // no reference counting, for simplicity
                        transportConfigurations.remove(oldClientId);
                    }
                }
                if (removeConfig) {
                    TransportConfiguration.setCurrentTransportConfiguration(null);
                }
            }
            else {
                // The first use of an id captures whatever transport configuration is current, if
                // any. Later uses of the same id restore that configuration, so switching ids also
                // switches transport configuration.
                final TransportConfiguration transportConfigurationByClientId = transportConfigurations.get(clientId);
                if (transportConfigurationByClientId == null) {
                    final TransportConfiguration currentTransportConfiguration = TransportConfiguration.getCurrentTransportConfigurationUnchecked();
                    if (currentTransportConfiguration != null) {
                        Loggers.CNFG_LOG.log("client-id-configuration-mapping", "put", clientId, currentTransportConfiguration);
                        // no reference counting, for simplicity
                        transportConfigurations.put(clientId, currentTransportConfiguration);
                    }
                }
                else {
                    TransportConfiguration.setCurrentTransportConfiguration(transportConfigurationByClientId);
                }
            }
        }

    }

    private void unsetClientId2() {
        // just remove the client-id -- but NOT the client-id-configuration mapping.
        clientId.set(null);
        threadsClientId.getAndSet(null);
        DiagnosticContext.remove(ClientId.class);
    }

    /**
     * All four arguments are checked even when client-id-based configuration is off; in that case
     * the call has no other effect.
     */
    private void associateClientId2(final String clientId, final String hsmHost, final String hsmPort, final String hsmUser) {
        if (clientId == null) {
            throw new IllegalArgumentException("no client id");
        }

        if (hsmHost == null) {
            throw new IllegalArgumentException("no host");
        }

        if (hsmPort == null) {
            throw new IllegalArgumentException("no decent port");
        }

        if (hsmUser == null) {
            throw new IllegalArgumentException("no user");
        }

        if (clientIdBasedConfiguration) {
            // Replaces any earlier mapping for the id, including one captured by setClientId.
            final TransportConfiguration transportConfiguration = TransportConfiguration.dispatchConfigurationOf(hsmHost, hsmPort, hsmUser);
            Loggers.CNFG_LOG.log("client-id-configuration-mapping", "put", clientId, transportConfiguration);
            transportConfigurations.put(clientId, transportConfiguration);
        }
    }

    private void disassociateClientId2(final String clientId) {
        if (clientId == null) {
            throw new IllegalArgumentException("no client id");
        }

        if (clientIdBasedConfiguration) {
            Loggers.CNFG_LOG.log("client-id-configuration-mapping", "remove", clientId);
            transportConfigurations.remove(clientId);
        }
    }

    /**
     * Reads only the shared reference, not the thread-local copy, so the id most recently set by
     * any thread is the one returned.
     */
    private String getClientId2() {
        // first thread spec overrides any configuration
        final String clientId = this.clientId.get();
        if (clientId != null && !clientId.equals("null")) {
            return clientId;
        }

        // use preset client-id, if set
        final String presetClientId = this.presetClientId;
        if (presetClientId != null && !presetClientId.equals("null")) {
            return presetClientId;
        }

        // otherwise use random client-id
        assert initialRandomClientId != null;
        return initialRandomClientId;
    }
    
    /**
     * Plain holder for a local address, with no link to the client id or its mappings.
     */
    private void setLocalAddress2(String localAddress){
    	this.localAddress.set(localAddress);
    }

    private String getLocalAddress2(){
    	return this.localAddress.get();
    }

}
