/*
 * Maps each protocol feature to one bit and decides whether that feature is in use. When a
 * transport reports protocol flags, they decide. Otherwise the configuration property
 * Feature.<name> decides, falling back to flagDefault. The static helpers fold the same
 * per-feature answers into int masks, and dump prints the bits as C #define lines.
 */
package com.solrefen.primus.jce.provider;

import com.solrefen.primus.jce.transport.Transport;

import java.io.PrintStream;

/**
 * 
 * Features enumeration.<br>
 * Each feature corresponds to one bit of the protocol flags.
 *
 */
public enum Feature {
    
    /**
     * Bit positions come from declaration order. Inserting, reordering or removing a constant
     * shifts the bit of every later constant.
     */
    SP800_108_CTR_KDF, //= 1 << 0,
    
    NOISE, //= 1 << 1,
    
    TLS, //= 1 << 2,
    
    LOGIN_PKCS, //= 1 << 3,
    
    KEYPAIR_IMPORT, // 1 << 4,

    /**
     * See fetchImplementedFunctionsInfo().
     */
    LIST_FUNCTIONS,

    /**
     * JCE online block ciphers operation allows for large blocks
     */
    LARGE_BLOCKS,

    ;

    /**
     * Shifts the ordinal: LARGE_BLOCKS, ordinal 6, gives 1 << 6 = 64. The mask fits in an int only
     * for ordinals 0 to 31.
     */
    public int flag() {
        return 1 << (ordinal());
    }

    public boolean flagDefault() {
        int ordinal = ordinal();
        // Three features default to on, so getDefaultFlags yields 1 | 32 | 64 = 97.
        return ordinal == SP800_108_CTR_KDF.ordinal() 
                    || ordinal == LIST_FUNCTIONS.ordinal()
                    || ordinal == LARGE_BLOCKS.ordinal()
        ;
    }
    
    public static int getDefaultFlags() {
        int flags = 0;
        for (Feature feature: Feature.values()) {
            if (feature.flagDefault()) {
                flags |= feature.flag();
            }
        }
        return flags;
    }
    
    /**
     * Reads configuration on each call, so setting the property Feature.TLS=true enables TLS
     * locally.
     */
    public boolean isEnabled() {
        return PrimusJceConfiguration.getBooleanProperty("Feature." + name(), flagDefault());
    }
    
    public static int getEnabledFlags() {
        int flags = 0;
        for (Feature feature: Feature.values()) {
            if (feature.isEnabled()) {
                flags |= feature.flag();
            }
        }
        return flags;
    }
    
    /**
     * Returns null instead of false when the transport or its flags are missing, which lets
     * callers fall back to configuration.
     */
    public Boolean isActive(Transport transport) {
        if (transport == null) {
            // cannot say
            return null;
        }
        Integer protocolFlags = transport.getProtocolFlags();
        if (protocolFlags == null) {
            // cannot say
            return null;
        }
        
        return (protocolFlags & flag()) != 0;
    }
        
    public static Integer getActiveFlags(Transport transport) {
        return transport == null ? null : transport.getProtocolFlags();
    }
    
    public boolean isActiveOrEnabled(Transport transport) {
        Boolean isActive = isActive(transport);
        return isActive != null ? isActive : isEnabled();
    }
        
    /**
     * Once the transport reports flags, its whole mask is used as is and the local per-feature
     * settings play no part.
     */
    public static int getActiveOrEnabledFlags(Transport transport) {
        Integer activeFlags = getActiveFlags(transport);
        return activeFlags != null ? activeFlags : getEnabledFlags();
    }
        
    public static void dump(PrintStream out) {
        if (out != null) {
            for (Feature feature: Feature.values()) {
                String name = feature.name();
                int ordinal = feature.ordinal();
                int flag = feature.flag();
                assert flag == (1 << ordinal);
                // For example, LARGE_BLOCKS prints "#define LARGE_BLOCKS (1 << 6) // 64".
                out.println("#define " + name + " (1 << " + ordinal +  ") // " + flag);
            }
        }
    }
    
    public static void main(String... args) {
        dump(System.out);
    }


}
