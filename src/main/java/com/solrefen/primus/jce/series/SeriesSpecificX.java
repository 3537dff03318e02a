package com.solrefen.primus.jce.series;

import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.serialization.SerializationBase;

/**
 * The default platform "X", tried first. Its magics are this project's own: a device with other
 * magics is configured through SHARED_MAGICS, SHARED_MAGICS_FILE or the platform "I".
 */
class SeriesSpecificX implements Specific {

    /**
     * 16 bytes, sent in every HELLO and echoed by the HSM.
     */
    private static final String HELLO_MAGIC = "acab819414dadf25d29abe11c0fad07b";

    /**
     * Four different 16-byte values, as hex.
     */
    private static final String SHARED_MAGIC_LOGIN_REQUEST = "9a24f7523cc3add8f82799bdce0facd5";
    private static final String SHARED_MAGIC_LOGIN_CHALLENGE = "1c07eb059730eb412a9b76d751109913";
    private static final String SHARED_MAGIC_AUTHENTICATION = "2bf2cf56f6d85b9eb9d89f18e6cfcf61";
    private static final String SHARED_MAGIC_SESSION_KEY = "271f03fb7ed082ea2dac876a2377e6f3";

    /**
     * A 3072-bit RSA pair (decimal modulus, public and private exponent) for pass phrase blinding
     * without own key material; it only obscures, it protects nothing.
     */
    private static final String[] PASS_PHRASE_BLINDING_RSA_KEY_PAIR_PARAMETERS = {
            "373919047189714987342102383615548621427108320442311348810169080757027371402186958324782671657672"
            + "325774588154907448864361807232759797187034252874635529361274571001285867954372800710018072323153"
            + "095818465777087453826077265682708053874363694802085853116274560568513306760638803032957193288514"
            + "860167359651476654837019245932462469118504049121641907993030418954099959951671158999655004834108"
            + "458120098804751955133290431240892455207095787220673044866377129380016163652028067842114100692593"
            + "248727990186631235520971200555679038352128874370990522208211745946669481611626711194771594243374"
            + "274857912986474632052003662612949900130532876639696776035772152149045034609575646564361411992514"
            + "338980968447774818143329719873740175994192665301492005543444527240368028153827041527465631954885"
            + "513444411827326056998020469743155225886517105999537922096191715171045526350096943763045372762530"
            + "3482496957095757162806626533532370331117298428877426933853891",
            "65537",
            "476988045221211006245094279334384276021526455754490098819172618138993959540742748882572807142565"
            + "326937039761128465890688133210881309455295854125085906131655726394993325188573109692954183631107"
            + "904213722867450051977298151797312019614761691428207880156265520388862865381936820748650465976633"
            + "109599687692059900073988726883583567546357053877945493178941815323777886655836179540797951916156"
            + "995849572558121160446653966665677302259281856940199821683357482702504203422030549782595588221069"
            + "964741633401581450907463612343561191055214667143545449036816059622283822709307390731962874930317"
            + "013150626279890048177075393525407590592537106735140900958984034174253661885372198209849158803560"
            + "195948054661115994852670103233962761546724227565888849693849857516604724093922814608391934060359"
            + "805188192080080929833249196090225625957262702335112775604395583830354427252021508760194145376865"
            + "5104107713049581280948951039639612431077277075912092109913",
    };

    public SeriesSpecificX() {
    }

    @Override
    public boolean getIsX() {
        return true;
    }

    @Override
    public boolean getIsS() {
        return false;
    }

    @Override
    public byte[] getHelloMagic() {
        // A fresh array on every call, so callers cannot change the constant.
        return HexBytesEncoding.decodeCompact(HELLO_MAGIC);
    }

    @Override
    public String getSharedMagicLoginRequest() {
        return SHARED_MAGIC_LOGIN_REQUEST;
    }

    @Override
    public String getSharedMagicLoginChallenge() {
        return SHARED_MAGIC_LOGIN_CHALLENGE;
    }

    @Override
    public String getSharedMagicAuthentication() {
        return SHARED_MAGIC_AUTHENTICATION;
    }

    @Override
    public String getSharedMagicSessionKey() {
        return SHARED_MAGIC_SESSION_KEY;
    }

    @Override
    public String[] getPassPhraseBlindingRsaKeyPairParameters() {
        return PASS_PHRASE_BLINDING_RSA_KEY_PAIR_PARAMETERS.clone();
    }

    /**
     * Major version 5 with no feature bits; SerializationBase ORs the enabled features in.
     */
    @Override
    public int getSerializationProtocolVersion() {
        return SerializationBase.PROTOCOL_VERSION_5;
    }

    /**
     * Only consulted without the KDF: the DH secret is then hashed to 32 bytes before it is
     * combined with the session key signature.
     */
    @Override
    public boolean getDoHashDhMaterial() {
        return true;
    }

    @Override
    public boolean getMultiUser() {
        return true;
    }

    @Override
    public boolean getMultiLogins() {
        return true;
    }

    @Override
    public boolean getDoClientIdBasedConfiguration() {
        return true;
    }

    @Override
    public String getProviderNameSuffix() {
        return "XSeries";
    }
}
