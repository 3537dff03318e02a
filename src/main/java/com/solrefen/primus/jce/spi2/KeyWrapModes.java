/*
 * Maps key-wrap mode names to integer method codes; every field copies its value from the matching
 * HsmMethods constant, so these names and the HsmMethods codes can be used interchangeably. The
 * groups are AES wrap, RSA raw and OAEP variants with SHA-2, SHA-1 or SHA-3 digests, an ECDSA
 * code, and TDEA wrap.
 */
package com.solrefen.primus.jce.spi2;

public class KeyWrapModes {
    public static final int metAesKeyWrapPad = HsmMethods.metAesKeyWrapPad;
    public static final int metAesKeyWrap = HsmMethods.metAesKeyWrap;
    /**
     * The AES ECB wrap mode reuses the general AES ECB method code, not a wrap-specific one.
     */
    public static final int metAesKeyWrapEcb = HsmMethods.metAesEcb;
    public static final int metRsaPkcsNone = HsmMethods.metRsaPkcsNone;
    public static final int metRsaOaep224 = HsmMethods.metRsaOaep224;
    public static final int metRsaOaep256 = HsmMethods.metRsaOaep256;
    public static final int metRsaOaep384 = HsmMethods.metRsaOaep384;
    public static final int metRsaOaep512 = HsmMethods.metRsaOaep512;
    public static final int metRsaSha1Oaep160 = HsmMethods.metRsaSha1Oaep160;
    public static final int metRsaSha3Oaep224 = HsmMethods.metRsaSha3Oaep224;
    public static final int metRsaSha3Oaep256 = HsmMethods.metRsaSha3Oaep256;
    public static final int metRsaSha3Oaep384 = HsmMethods.metRsaSha3Oaep384;
    public static final int metRsaSha3Oaep512 = HsmMethods.metRsaSha3Oaep512;
    public static final int metEcDsaNone = HsmMethods.metEcDsaNone;
    public static final int metTdeaKeyWrapPad = HsmMethods.metTdeaCbcPadded; // metTdeaKeyWrapPad means TDES-CBC-PAD (not CBC)!
    public static final int metTdeaKeyWrap = HsmMethods.metTdeaCbcXXX;
    /**
     * The TDEA ECB wrap mode likewise reuses the general TDEA ECB method code.
     */
    public static final int metTdeaKeyWrapEcb = HsmMethods.metTdeaEcb;
}
