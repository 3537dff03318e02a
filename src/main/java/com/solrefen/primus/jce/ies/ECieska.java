/*
 * Holds the elliptic-curve settings and the ECDH result for an encryption scheme, and creates EC
 * key pairs with either the default JCE provider or the Primus provider. A caller picks a curve
 * through one of the setCurve overloads, optionally turns on HSM placement of private keys and
 * derived symmetric keys, then calls initKeys with its private key and the peer's public key.
 * initKeys runs ECDH through keyAgreement and stores the outcome in a Secret, whose form depends
 * on whether the agreement ran in Primus with HSM symmetric keys requested. All static
 * generateEcKeyPair overloads end in the ECGenParameterSpec form, which picks the provider from
 * the hsmBasedPrivateKeys flag. initKeys changes the PrimusConfiguration key-agreement setting
 * only for the duration of the ECDH call and restores the previous value afterwards.
 */
package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

public class ECieska {

    /**
     * Named curve used for a new instance and by generateDefaultKeyPair.
     */
    protected static final String curveDefault = "secp256r1";
    /** whether or not to place all "EC" key pair private keys in the HSM by default */
    protected static final boolean hsmBasedPrivateKeysDefaultDefault = false;
    /**
     * Carries one form of ECDH result: raw bytes, a SecretKey, or the private and public key pair
     * kept for later HSM-side derivation. The constructor used decides which getter gives a usable
     * value.
     */
    protected static class Secret {
        private byte[] secret;
        private SecretKey secretKey;
        private Key kaPrivateKey;
        private Key kaPublicKey;

        public Secret(byte[] secret) {
            this.secret = Credentials.clone(secret);
        }
        public Secret(SecretKey secretKey) {
            this.secretKey = secretKey;
        }
        public Secret(Key kaPrivateKey, Key kaPublicKey) {
            this.kaPrivateKey = kaPrivateKey;
            this.kaPublicKey = kaPublicKey;
        }
        /**
         * Throws IllegalStateException for the SecretKey and key-pair forms, so callers must know
         * which form initKeys produced; for the byte form the stored array goes through
         * Credentials.clone on the way out.
         */
        public byte[] getSecretBytes() {
            if (null != this.secretKey)
                throw new IllegalStateException("use getSecretKey for this specific Secret");
            if (null != this.kaPrivateKey || null != this.kaPublicKey)
                throw new IllegalStateException("use getKaKeys for this specific Secret");
            return Credentials.clone(this.secret);
        }
        /**
         * Unlike getSecretBytes this never throws; it simply returns null for the byte and
         * key-pair forms.
         */
        public SecretKey getSecretKey() {
            return this.secretKey;
        }
        /**
         * Returns null unless built from keys; otherwise private key first, then public key, the
         * same order initKeys passes them in.
         */
        public Key[] getKaKeys() {
            if (null == this.kaPrivateKey && null == this.kaPublicKey)
                return null;
            return new Key[]{ this.kaPrivateKey, this.kaPublicKey };
        }
    }

    /** whether or not to place all "EC" key pair private keys in the HSM by default */
    protected static final boolean hsmBasedPrivateKeysDefault
            = PrimusJceConfiguration.getBooleanProperty("ECIES.hsmBasedPrivateKeysDefault", hsmBasedPrivateKeysDefaultDefault);
    /**
     * Fallback used when the ECIES.hsmBasedSymmetricKeysDefault property is not set.
     */
    protected static final boolean hsmBasedSymmetricKeysDefaultDefault = false;
    /** whether or not to place all resulting "AES*"/"HmacSHA*" secret keys in the HSM by default */
    protected static final boolean hsmBasedSymmetricKeysDefault
            = PrimusJceConfiguration.getBooleanProperty("ECIES.hsmBasedSymmetricKeysDefault", hsmBasedSymmetricKeysDefaultDefault);
    /**
     * Fallback used when the ECIES.allowHsmBasedSymmetricKeysWithNonPrimusPrivateKeys property is
     * not set; while false, initKeys rejects software private keys whenever HSM symmetric keys are
     * requested.
     */
    private static final boolean allowHsmBasedSymmetricKeysWithNonPrimusPrivateKeysDefault = false;
    /**
     * allows <code>hsmBasedSymmetricKeys == true</code> with non-primus
     * private keys, which are then translated into primus keys right away
     * before the {@link KeyAgreement} is set up
     */
    private static final boolean allowHsmBasedSymmetricKeysWithNonPrimusPrivateKeys
            = PrimusJceConfiguration.getBooleanProperty("ECIES.allowHsmBasedSymmetricKeysWithNonPrimusPrivateKeys", allowHsmBasedSymmetricKeysWithNonPrimusPrivateKeysDefault);

    /**
     * Returns the fixed default, not the curve set on an instance.
     */
    public static String getDefaultCurve() {
        return curveDefault;
    }

    /** <code>null</code> if not initialized */
    protected PublicKey publicKey = null;
    /** <code>null</code> if not initialized */
    protected Secret secret = null;

    /**
     * curve and curveParams are kept mutually exclusive by the setCurve overloads: a non-null
     * value in one clears the other, and generateEcKeyPair prefers curveParams when both are set.
     */
    protected String curve = curveDefault;
    /** <code>null</code> means use the curve <code>String</code> field */
    protected ECGenParameterSpec curveParams = null;

    /**
     * Both flags start from the configuration-derived defaults; the setters only store them, and
     * they take effect at the next generateEcKeyPair or initKeys call.
     */
    protected boolean hsmBasedPrivateKeys = hsmBasedPrivateKeysDefault;
    protected boolean hsmBasedSymmetricKeys = hsmBasedSymmetricKeysDefault;

    /** hook for subclasses to reset their instance data */
    public void reset() {
    }
    /** resets instance data as in {@link #reset()} */
    protected void init() {
        // Gives subclasses a chance to drop their own per-key state before initKeys installs new
        // keys.
        reset();
    }

    /**
     * A non-null name clears curveParams; the recursion stops because a null spec never calls
     * back. Passing null clears only the name, so if curveParams was also null, generateEcKeyPair
     * then fails with "curve not set".
     */
    public void setCurve(String curve) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        this.curve = curve;
        if (null != curve)
            setCurve((ECGenParameterSpec)null);
    }
    /**
     * Unchecked variant for callers that cannot propagate the checked exceptions.
     */
    protected void setCurveX(String curve) {
        try {
            setCurve(curve);
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
    public String getCurve() {
        return this.curve;
    }

    /**
     * Mirror of the String overload: a non-null spec clears the curve name, and null clears only
     * curveParams.
     */
    public void setCurve(ECGenParameterSpec curve) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        this.curveParams = curve;
        if (null != curve)
            setCurve((String)null);
    }

    /**
     * Turns any parameter spec into a named-curve spec by way of the installed "EC"
     * AlgorithmParameters. A spec that implementation cannot express as an ECGenParameterSpec
     * fails with InvalidAlgorithmParameterException, and null just clears curveParams.
     */
    public void setCurve(AlgorithmParameterSpec curve) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        ECGenParameterSpec p = null;
        if (null != curve)
            try {
                AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
                ap.init(curve);
                p = ap.getParameterSpec(ECGenParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        setCurve(p);
    }

    /**
     * Only stores the flag; it is read by the instance generateEcKeyPair.
     */
    public void setHsmBasedPrivateKeys(boolean hsmBasedPrivateKeys) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        this.hsmBasedPrivateKeys = hsmBasedPrivateKeys;
    }

    public boolean getHsmBasedPrivateKeys() {
        return this.hsmBasedPrivateKeys;
    }

    /**
     * Only stores the flag; it is read at the start of the next initKeys call.
     */
    public void setHsmBasedSymmetricKeys(boolean hsmBasedSymmetricKeys) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        this.hsmBasedSymmetricKeys = hsmBasedSymmetricKeys;
    }

    public boolean getHsmBasedSymmetricKeys() {
        return this.hsmBasedSymmetricKeys;
    }

    /**
     * Validates both keys as EC keys, optionally moves a software private key into Primus, runs
     * ECDH, and stores either raw secret bytes or the key pair as the new Secret.
     */
    public void initKeys(PrivateKey privateKey, PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException {
        init();
        // Both fields are set before any validation, so a rejected call still leaves the given
        // public key in place and any earlier secret discarded.
        this.publicKey = publicKey;
        this.secret = null;
        if (privateKey == null)
            throw new IllegalArgumentException("null private key");
        if (publicKey == null)
            throw new IllegalArgumentException("null public key");
        if (! (privateKey instanceof ECPrivateKey))
            throw new IllegalArgumentException("unsupported private key type " + privateKey.getClass().getName() + ", some ECPrivateKey expected");
        if (! (publicKey instanceof ECPublicKey))
            throw new IllegalArgumentException("unsupported public key type " + publicKey.getClass().getName() + ", some ECPublicKey expected");
        // The provider is resolved once and used both for key translation and for recognising a
        // Primus-backed agreement below.
        final PrimusProvider primusProvider = PrimusProvider.findInstalledOrLastOrNewProvider();
        // The flag is read once, so every decision in this call uses the same value.
        boolean hsmBasedSymmetricKeys = this.hsmBasedSymmetricKeys;
        boolean privateKeyIsPrimusKey = KeyObject.isPrimusKey(privateKey);
        // Translation happens only when the configuration allows it, HSM symmetric keys are wanted
        // and the key is not already a Primus key. The Primus check is repeated on the translated
        // key because the next test relies on it.
        if (allowHsmBasedSymmetricKeysWithNonPrimusPrivateKeys && hsmBasedSymmetricKeys && ! privateKeyIsPrimusKey) {
            privateKey = (PrivateKey) KeyFactory.getInstance(privateKey.getAlgorithm(), primusProvider).translateKey(privateKey);
            privateKeyIsPrimusKey = KeyObject.isPrimusKey(privateKey);
        }
        // Reached with a software key only when translation was not allowed or did not yield a
        // Primus key.
        if (hsmBasedSymmetricKeys && ! privateKeyIsPrimusKey)
            throw new IllegalArgumentException("hsmBasedSymmetricKeys not supported with non-HSM private keys");

        // The previous value is a Boolean and may be null; it is put back in the finally block
        // even if ECDH throws.
        Boolean oldHsmBasedSecretKeys = PrimusConfiguration.getKeyAgreementCreatesHsmBasedSecretKeys();
        PrimusConfiguration.setKeyAgreementCreatesHsmBasedSecretKeys(hsmBasedSymmetricKeys);
        try {
            KeyAgreement keyAgreement = keyAgreement(privateKey, publicKey);

            // Providers are compared by name, because keyAgreement looks up the Primus provider on
            // its own.
            boolean primusKeyAgreement = keyAgreement.getProvider().getName().equals(primusProvider.getName());
            // In this branch generateSecret is never called, so the secret stays out of Java
            // memory and the keys are kept for later HSM-side derivation; every other case stores
            // generateSecret bytes.
            if (hsmBasedSymmetricKeys && primusKeyAgreement)
                this.secret = new Secret(privateKey, publicKey); // keys kept instead of raw secret bytes
            else
                this.secret = new Secret(keyAgreement.generateSecret());
        } finally {
            PrimusConfiguration.setKeyAgreementCreatesHsmBasedSecretKeys(oldHsmBasedSecretKeys);
        }
    }

    /**
     * Unchecked variant of initKeys; IllegalArgumentException from validation passes through
     * unchanged.
     */
    protected void initKeysX(PrivateKey privateKey, PublicKey publicKey) {
        try {
            initKeys(privateKey, publicKey);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    /**
     * Uses this instance's curve and hsmBasedPrivateKeys setting rather than the static defaults.
     */
    public KeyPair generateKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        return generateEcKeyPair();
    }

    public KeyPair generateEcKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // The fields are copied to locals so the null checks and the chosen overload see the same
        // values; the spec wins over the name.
        ECGenParameterSpec curveParams = this.curveParams;
        String curve = this.curve;
        if (null == curveParams && null == curve) {
            throw new IllegalStateException("curve not set");
        }
        if (null != curveParams) {
            return generateEcKeyPair(curveParams, hsmBasedPrivateKeys);
        } else {
            return generateEcKeyPair(curve, hsmBasedPrivateKeys);
        }
    }

    /**
     * Primus private keys are agreed on in the Primus provider; any other key uses the first
     * installed provider that offers ECDH. doPhase with lastPhase true leaves the agreement ready
     * for generateSecret.
     */
    protected static KeyAgreement keyAgreement(Key privateKey, Key publicKey) throws InvalidKeyException, NoSuchAlgorithmException {
        KeyAgreement keyAgreement;
        if (KeyObject.isPrimusKey(privateKey)) {
            keyAgreement = KeyAgreement.getInstance("ECDH", PrimusProvider.findInstalledOrLastOrNewProvider());
        } else {
            keyAgreement = KeyAgreement.getInstance("ECDH");
        }
        keyAgreement.init(privateKey);
        keyAgreement.doPhase(publicKey, true);
        return keyAgreement;
    }

    /**
     * Uses the configured default for HSM placement, not any instance setting.
     */
    public static KeyPair generateEcKeyPair(String curve) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        return generateEcKeyPair(curve, hsmBasedPrivateKeysDefault);
    }
    /**
     * Wraps the name in an ECGenParameterSpec; an unknown name is rejected later, when the
     * generator is initialized.
     */
    public static KeyPair generateEcKeyPair(String curve, boolean hsmBasedPrivateKeys) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        if (null == curve) {
            throw new IllegalStateException("null curve");
        }
        return generateEcKeyPair(new ECGenParameterSpec(curve), hsmBasedPrivateKeys);
    }
    public static KeyPair generateEcKeyPair(ECGenParameterSpec curve) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        return generateEcKeyPair(curve, hsmBasedPrivateKeysDefault);
    }
    /**
     * hsmBasedPrivateKeys true generates the pair in the Primus provider; otherwise the first
     * installed provider offering "EC" is used. initialize throws
     * InvalidAlgorithmParameterException for a curve that provider does not support.
     */
    public static KeyPair generateEcKeyPair(ECGenParameterSpec curve, boolean hsmBasedPrivateKeys) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        if (null == curve) {
            throw new IllegalStateException("null curve");
        }
        KeyPairGenerator keyPairGenerator;
        if (hsmBasedPrivateKeys) {
            keyPairGenerator = KeyPairGenerator.getInstance("EC", PrimusProvider.findInstalledOrLastOrNewProvider());
        } else {
            keyPairGenerator = KeyPairGenerator.getInstance("EC");
        }
        keyPairGenerator.initialize(curve);
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Generates on secp256r1 with the configured default for HSM placement.
     */
    public static KeyPair generateDefaultKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        return generateDefaultKeyPair(hsmBasedPrivateKeysDefault);
    }
    public static KeyPair generateDefaultKeyPair(boolean hsmBasedPrivateKeys) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        return generateEcKeyPair(getDefaultCurve(), hsmBasedPrivateKeys);
    }

}
