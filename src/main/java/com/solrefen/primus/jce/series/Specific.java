package com.solrefen.primus.jce.series;

/**
 * The values one platform ("series") fixes. SeriesSpecific loads an implementation by the name
 * "SeriesSpecific" plus the platform suffix.
 */
interface Specific {

    boolean getIsX();

    boolean getIsS();

    byte[] getHelloMagic();

    /**
     * The four shared magics are hex strings.
     */
    String getSharedMagicLoginRequest();

    String getSharedMagicLoginChallenge();

    String getSharedMagicAuthentication();

    String getSharedMagicSessionKey();

    /**
     * Decimal modulus, public exponent and private exponent of the pass phrase blinding RSA pair.
     */
    String[] getPassPhraseBlindingRsaKeyPairParameters();

    int getSerializationProtocolVersion();

    boolean getDoHashDhMaterial();

    boolean getMultiUser();

    boolean getMultiLogins();

    boolean getDoClientIdBasedConfiguration();

    String getProviderNameSuffix();
}
