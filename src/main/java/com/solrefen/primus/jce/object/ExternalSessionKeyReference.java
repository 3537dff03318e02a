package com.solrefen.primus.jce.object;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.util.LinkedHashSet;

/**
 * Single shared instance, handed out only when the transport's user flags contain
 * EXTERNAL_STORAGE; otherwise callers get null.
 */
public class ExternalSessionKeyReference extends NamedKeyReferenceBase implements KeyReference, SessionKeyReference {

    private static final long serialVersionUID = -1374526302541971985L;

    private static final String NAME = "";

    private static final ExternalSessionKeyReference INSTANCE = new ExternalSessionKeyReference();


    private ExternalSessionKeyReference() {
        super(NAME);
    }

    private static ExternalSessionKeyReference from0() {
        return INSTANCE;
    }

    /**
     * Creates an external session reference that can only be used as a wrapping key (KEK)
     * for external key wrapping.
     * Named references that are wrapped with this key reference are created
     * as session (named) objects.
     * Data (external) references are not affected and can be used as usual.
     *
     * The wrapping key must be supported by the HSM client.
     *
     * @return the shared instance, or null if external storage is not supported
     */
    public static ExternalSessionKeyReference from() {
        // A null transport means the shared transport is used.
        return from((Transport)null);
    }

    /**
     * Creates an external session reference that can only be used as a wrapping key (KEK)
     * for external key wrapping.
     * Named references that are wrapped with this key reference are created
     * as session (named) objects.
     * Data (external) references are not affected and can be used as usual.
     *
     * The wrapping key must be supported by the HSM client.
     *
     * @param transport
     *
     * @return the shared instance, or null if external storage is not supported
     */
    public static ExternalSessionKeyReference from(Transport transport) {
        return supportsExternal(transport) ? from0() : (ExternalSessionKeyReference)null;
    }

    /**
     * Creates an external session reference that can only be used as a wrapping key (KEK)
     * for external key wrapping.
     * Named references that are wrapped with this key reference are created
     * as session (named) objects.
     * Data (external) references are not affected and can be used as usual.
     *
     * The wrapping key must be supported by the HSM client.
     *
     * @param attachment
     *
     * @return the shared instance, or null if external storage is not supported
     */
    public static ExternalSessionKeyReference from(Object... attachment) {
        return from(findTransport(attachment));
    }

    /**
     * The first Transport among the attachments wins; a RequestBroker is unwrapped via
     * getTransport until something other than a broker turns up.
     */
    private static Transport findTransport(Object... attachment) {
        for (Object object : attachment) {
            while (true) {
                if (object instanceof Transport) return (Transport)object;
                if (!(object instanceof RequestBroker)) break;
                object = ((RequestBroker)object).getTransport();
            }
        }
        return (Transport)null;
    }


    public static boolean supportsExternal() {
        return supportsExternal((Transport)null);
    }

    public static boolean supportsExternal(Transport transport) {
        LinkedHashSet<String> uff = userFlags(transport);
        return uff != null && uff.contains("EXTERNAL_STORAGE");
    }

    /**
     * Governs ExternalKeyReference.persistingIsLicensed; it needs the PERSISTENT_EXTERNAL_OBJ user
     * flag.
     */
    public static boolean persistingExternalLicensed(Transport transport) {
        LinkedHashSet<String> uff = userFlags(transport);
        return uff != null && uff.contains("PERSISTENT_EXTERNAL_OBJ");
    }


    private static LinkedHashSet<String> userFlags(Transport transport) {

        // Null falls back to the shared transport.
        if (transport == null) transport = SharedTransport.getSharedTransport();

        // A RuntimeException from getUserFlags counts as no flags, so both feature checks report
        // false.
        try{ return transport == null ? null : transport.getUserFlags(); } catch (RuntimeException e) { return (LinkedHashSet<String>)null; }
    }

}
