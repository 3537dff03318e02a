/*
 * Implements an elliptic-curve integrated encryption scheme. A shared secret, either from key
 * agreement or from stored secret bytes, seeds a KDF that yields a keystream ('o'), an AES key
 * ('c') and a MAC key ('m') in the order of kdfOrder. crypt then XORs the input with the keystream
 * or runs the configured cipher, MACs the ciphertext and the encoding bytes in macOrder, and joins
 * ciphertext and tag in outputOrder; when decrypting it first splits the tag off and checks it.
 * The init methods fill the shared state and rebuild the KDF, and mode must be set before crypt.
 */
package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.PrimusKeyHelper;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.rand.LocalSecureRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class ECies extends ECieska {

    // default
    
    protected static final String
            old_macModeDefault = "HMACSHA1",
            macModeDefault = "HMACSHA256",
            old_kdfModeDefault = "SHA1",
            kdfModeDefault = "SHA-256",
            kdfInternalOrderDefault = "zCi",
            aesCipherModeDefault = "AES/CBC/PKCS5Padding";
    
    // Automatic orders: "om" takes the keystream and then the MAC key (XOR mode), "cm" takes the
    // AES key and then the MAC key once a cipher is set, "oe" MACs the ciphertext and then the
    // encoding, and "om" writes the ciphertext followed by the tag.
    private static final String
            kdfOrderDefault = "om",
            kdfOrderAesDefault = "cm",
            macOrderDefault = "oe",
            outputOrderDefault = "om";
    
    // state

    private String macMode = macModeDefault;
    protected Mac mac = null;
    protected boolean macInitialized = false;
    // -1 means no MAC; otherwise it is the Mac's tag length, e.g. 32 for HMACSHA256, and crypt
    // uses it to split the tag off decryption input.
    protected int macLength = -1;
    protected String kdfMode = kdfModeDefault;
    protected String kdfInternalOrder = kdfInternalOrderDefault;
    // Null means kdfOrder is chosen automatically from whether a cipher is set; initCipher
    // re-applies that choice only while this stays null.
    private String presetKdfOrder = null;
    protected String kdfOrder = kdfOrderDefault;
    protected String macOrder = macOrderDefault;
    protected String outputOrder = outputOrderDefault;
    private byte[] derivation = null;
    protected byte[] encoding = null;
    // Key sizes are held in bytes, not bits; a value of zero or less makes crypt use 32 bytes.
    protected int macKeySize = -1;
    protected int cipherKeySize = -1;
    protected byte[] nonce = null;
    protected String cipherMode = null;
    protected AlgorithmParameterSpec parameters = null;
    // Stays null until initMode is called, and crypt refuses to run while it is null.
    protected Integer mode = null;
    
    // kda
    
    protected KDfI kdf = null;
    
    // new
    
    public ECies() {
        // Creates a keyless HMACSHA256 Mac, so macLength is 32 before any key is set.
        setMacModeX(macModeDefault);
    }
    
    // Passing null disables the MAC: mac becomes null and macLength becomes -1, so crypt neither
    // verifies nor appends a tag.
    public void setMacMode(String macMode) throws NoSuchAlgorithmException {
        initMac(macMode, (Key) null);
    }

    protected void initMac(Key k) throws NoSuchAlgorithmException {
        initMac(macMode, k);
    }
    
    // With no key, the Mac comes from the default provider lookup. With a key recognised by
    // PrimusKeyHelper, the Mac is taken from the Primus provider so that the key can be used
    // there.
    protected void initMac(String macMode, Key k) throws NoSuchAlgorithmException {
        final Mac k2;
        if (macMode == null) {
            k2 = null;
        } else if (k == null) {
            k2 = Mac.getInstance(macMode);
        } else {
            if (PrimusKeyHelper.isPrimusKey(k)) {
                PrimusProvider pp = PrimusProvider.findInstalledOrLastOrNewProvider();
                k2 = Mac.getInstance(macMode, pp);
            } else {
                k2 = Mac.getInstance(macMode);
            }
        }
        this.macMode = macMode;
        this.mac = k2;
        // The new Mac still needs init with a key, which crypt does after deriving the MAC key.
        this.macInitialized = false;
        this.macLength = k2 == null ? -1 : k2.getMacLength();
    }

    // Wraps the checked exception so that callers such as the constructor need not declare it.
    protected void setMacModeX(final String macMode) {
        try {
            setMacMode(macMode);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
    
    // Only stores the mode; the KDF picks it up the next time initKeys or the five-argument init
    // rebuilds it.
    public void setKdfMode(String kdfMode) throws NoSuchAlgorithmException {
        this.kdfMode = kdfMode;
    }

    protected void setKdfModeX(final String kdfMode) {
        try {
            setKdfMode(kdfMode);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setKdfInternalOrder(String kdfInternalOrder) {
        if (kdfInternalOrder == null) {
            kdfInternalOrder = kdfInternalOrderDefault;
        }
        this.kdfInternalOrder = kdfInternalOrder;
        assert this.kdfInternalOrder != null;
    }
    
    public void setKdfOrder(String kdfOrder) {
        // Remembers whether an order was set explicitly; passing null returns to automatic choice
        // based on cipherMode.
        this.presetKdfOrder = kdfOrder;
        if (kdfOrder == null) {
            if (cipherMode == null ) {
                kdfOrder = kdfOrderDefault;
            } else {
                kdfOrder = kdfOrderAesDefault;
            }
        }
        this.kdfOrder = kdfOrder;
        assert this.kdfOrder != null;
    }
    
    public void setMacOrder(String macOrder) {
        this.macOrder = macOrder;
    }

    public void setOutputOrder(String outputOrder) {
        this.outputOrder = outputOrder;
    }
    
    // Keys come first and derivation second; each step rebuilds the KDF, so the final KDF sees
    // both the new secret and the new derivation bytes.
    public void init(
            PrivateKey priv,
            PublicKey pub,
            byte[] derivation,
            byte[] encoding,
            int macKeySize,
            int cipherKeySize,
            byte[] nonce,
            String cipher,
            int mode) throws InvalidKeyException, NoSuchAlgorithmException {
        initKeys(priv, pub);
        init(derivation, encoding, macKeySize, cipherKeySize, nonce);
        initCipher(cipher);
        initMode(mode);
    }
    
    @Override
    public void initKeys(PrivateKey priv, PublicKey pub) throws InvalidKeyException, NoSuchAlgorithmException {
        init();
        // Clearing kdf first means that if super.initKeys throws, crypt later fails with "kdf
        // setup problem" instead of using a KDF built from the old secret.
        kdf = null;
        super.initKeys(priv, pub);
        //noinspection RedundantThrows
        initKdf();
    }
    
    public void init(
            byte[] derivation,
            byte[] encoding,
            int macKeySize,
            int cipherKeySize,
            byte[] nonce) throws NoSuchAlgorithmException {
        init();
        // Converts bits to bytes by integer division, e.g. 256 becomes 32 and 100 becomes 12;
        // negative values are kept as they are and mean "unset".
        if (macKeySize >= 0) {
            macKeySize = macKeySize / 8;
        }
        if (cipherKeySize >= 0) {
            cipherKeySize = cipherKeySize / 8;
        }
        // Stores copies, and the getters return copies, so changes made by the caller afterwards
        // do not reach this state.
        this.derivation = Credentials.clone(derivation);
        this.encoding = Credentials.clone(encoding);
        this.macKeySize = macKeySize;
        this.cipherKeySize = cipherKeySize;
        this.nonce = Credentials.clone(nonce);
        //noinspection RedundantThrows
        initKdf();
    }

    protected void initX(
            byte[] derivation,
            byte[] encoding,
            int macKeySize,
            int cipherKeySize,
            byte[] nonce) {
        try {
            init(derivation, encoding, macKeySize, cipherKeySize, nonce);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public void initCipher(String cipher) {
        init();
        this.cipherMode = cipher;
        // A cipher switches the automatic order from keystream-plus-MAC-key to
        // AES-key-plus-MAC-key; an explicit order set through setKdfOrder is left alone.
        if (presetKdfOrder == null) {
            this.kdfOrder = cipher == null ? kdfOrderDefault : kdfOrderAesDefault;
        }
        assert this.kdfOrder != null;
    }
    
    public void initParameters(AlgorithmParameterSpec parameters) {
        init();
        // When set, these parameters are passed to Cipher.init as they are, and the nonce and GCM
        // handling in crypt are skipped.
        this.parameters = parameters;
    }
    
    public void initMode(int mode) {
        init();
        this.mode = mode;
    }
    
    // kda

    protected void initKdf() throws NoSuchAlgorithmException {
        init();
        kdf = getKdf();
    }

    protected void initKdfX() {
        try {
            initKdf();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // A null kdfMode falls back to SHA-256. A mode starting with "HMAC" is passed as the MAC
    // algorithm, and any other mode is passed as the digest. With key-agreement keys, derivation
    // is first attempted through KDfHsm; otherwise a software KDf is built from the raw secret
    // bytes, which are null when no secret is held.
    protected KDfI getKdf() throws NoSuchAlgorithmException {
        String kdfMode = this.kdfMode;
        if (kdfMode == null) {
            kdfMode = kdfModeDefault;
        }
        String mdMode = null, macMode = null;
        assert kdfMode != null;
        final String HMAC_PREFIX = "HMAC";
        if (kdfMode.startsWith(HMAC_PREFIX)) {
            macMode = kdfMode;
        } else {
            // XXX assume just non hmac
            mdMode = kdfMode;
        }
        Secret ss = this.secret;
        Key[] k = ss == null ? null : ss.getKaKeys();
        KDfI k2;
        if (k == null) {
            byte[] s = ss == null ? null : ss.getSecretBytes();
            k2 = KDf.getInstance(mdMode, macMode, s, derivation, 1, kdfInternalOrder);
        } else {
            ECPrivateKey kpriv = (ECPrivateKey) k[0];
            ECPublicKey kpub = (ECPublicKey) k[1];
            try {
                k2 = KDfHsm.getInstance(mdMode, kpriv, kpub, derivation, 1, kdfInternalOrder);
            } catch (IllegalArgumentException e) {
                // HSM derivation not possible, agree locally and derive in software
                try {
                    byte[] s;
                    try {
                        s = keyAgreement(kpriv, kpub).generateSecret();
                    } catch (InvalidKeyException e2) {
                        throw new IllegalStateException(e2);
                    }
                    k2 = KDf.getInstance(mdMode, macMode, s, derivation, 1, kdfInternalOrder);
                } catch (NoSuchAlgorithmException | RuntimeException e2) {
                    AddSuppressed.addSuppressed(e2, e);
                    throw e2;
                }
            }
        }
        // Reset so that the first getBytes or getKey call starts from the beginning of the derived
        // stream.
        k2.reset();
        return k2;
    }

    // enc
    
    public static boolean isDecryptMode(int mode) {
        // UNWRAP counts as decryption; every other mode, including WRAP, is treated as encryption.
        return mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE;
    }
    
    // Runs one whole encryption or decryption. All derived keys come from a fresh KDF reset, so
    // the same input and state give the same result on each call.
    public byte[] crypt(byte[] input) throws BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        
        // init

        Mac mac = this.mac;
        final int macLength = this.macLength;
        final Integer mode = this.mode;
        if (mode == null) {
            throw new IllegalStateException("mode not set");
        }
        final int imode = mode;
        // Wrap and unwrap map onto the underlying cipher's encrypt and decrypt modes.
        final int cmode = isDecryptMode(imode) ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
        final String outputOrder = this.outputOrder;
        if (outputOrder == null) {
            throw new IllegalStateException("output order not set");
        }
        byte[] macinput = null;
        // Strips the tag according to outputOrder. With "om" and macLength 32, a 100-byte input
        // gives a 32-byte tag taken from the end and 68 bytes of ciphertext; the order then
        // shrinks to "o" and the loop stops. A leading 'm' would take the tag from the front
        // instead.
        if (isDecryptMode(imode) && macLength >= 0) {
            assert outputOrder != null;
            for (String o = outputOrder; o.length() != 0; ) {
                if (o.endsWith("m")) {
                    if (input.length < macLength) {
                        throw new IllegalArgumentException("not enough input for mac");
                    }
                    macinput = Arrays.copyOfRange(input, input.length - macLength, input.length);
                    input = Arrays.copyOf(input, input.length - macLength);
                    o = o.substring(0, o.length() - 1);
                } else if (o.startsWith("m")) {
                    if (input.length < macLength) {
                        throw new IllegalArgumentException("not enough input for mac");
                    }
                    macinput = Arrays.copyOf(input, macLength);
                    input = Arrays.copyOfRange(input, macLength, input.length);
                    o = o.substring(1);
                } else if (o.equals("o")) {
                    break;
                } else {
                    throw new IllegalStateException("unrecognized input order '" + outputOrder + "'");
                }
            }
        }

        // ka
        
        final Secret ss = this.secret;
        // Any one of the key-agreement keys, a secret key or secret bytes is enough for the KDF to
        // have been built.
        if (ss == null || ss.getKaKeys() == null && ss.getSecretKey() == null && ss.getSecretBytes() == null) {
            throw new IllegalStateException("secret (private key, public key) not initialized");
        }
        
        // kdf
        
        KDfI kdf = this.kdf;
        if (kdf == null) {
            throw new IllegalStateException("kdf setup problem");
        }

        String cipherMode = this.cipherMode;

        final String kdfOrder = this.kdfOrder;
        assert kdfOrder != null;
        int macKeySize = this.macKeySize;
        // The 32-byte defaults match the byte units set by init, i.e. 256-bit keys.
        if (macKeySize <= 0) {
            // default
            macKeySize = 32;
        }
        int cipherKeySize = this.cipherKeySize;
        if (cipherKeySize <= 0) {
            // default for aes
            cipherKeySize = 32;
        }
        byte[] output = null;
        BadPaddingException paddingError = null;
        Key cipherkey = null;
        SecretKey mackey = null;
        // The order of characters decides which slice of KDF output becomes which key, so
        // encryption and decryption must use the same kdfOrder. Unknown characters are skipped.
        kdf.reset();
        for (char c : kdfOrder.toCharArray()) {
            if (c == 'o') {
                output = kdf.getBytes(input.length);
            } else if (c == 'c') {
                if (cipherKeySize < 0) {
                    throw new IllegalStateException("ciphersize not set");
                }
                cipherkey = kdf.getKey(cipherKeySize, "AES");
            } else if (c == 'm' && macKeySize >= 0) {
                mackey = kdf.getKey(macKeySize, "MAC");
            }
        }
        
        // crypt
        
        if (cipherkey == null) {
            // With no AES key, the keystream of input.length bytes from the 'o' step is XORed with
            // the input, so the same call both encrypts and decrypts.
            output = LocalSecureRandom.xor(input, output);
        } else {
            PrimusProvider pp = PrimusProvider.findInstalledOrLastOrNewProvider();
            // A Primus cipher key needs the Primus provider's Cipher; other keys use the default
            // provider lookup.
            boolean ckp = PrimusKeyHelper.isPrimusKey(cipherkey);
            Cipher cipher;
            assert cipherMode != null;
            byte[] nonce = this.nonce;
            if (ckp) {
                cipher = Cipher.getInstance(cipherMode, pp);
            } else {
                cipher = Cipher.getInstance(cipherMode);
            }
            AlgorithmParameterSpec parameters = this.parameters;
            if (parameters == null) {
                // With no nonce, an all-zero IV of the cipher's block size is used, e.g. 16 bytes
                // for AES.
                if (nonce== null || nonce.length == 0) {
                    nonce = new byte[cipher.getBlockSize()];
                    if (ckp) {
                        cipher = Cipher.getInstance(cipherMode, pp);
                    } else {
                        cipher = Cipher.getInstance(cipherMode);
                    }
                }
                try {
                    // GCM cannot take an IvParameterSpec, so GCM modes jump straight to the catch
                    // block, which uses GCMParameterSpec with a 128-bit tag and the same nonce.
                    if (cipherMode.contains("/GCM/")) {
                        throw new InvalidAlgorithmParameterException("GCMParameterSpec required for " + cipherMode);
                    }
                    cipher.init(cmode, cipherkey, new IvParameterSpec(nonce));
                } catch (InvalidAlgorithmParameterException e) {
                    // retry with a fresh cipher and GCM parameters
                    try {
                        if (ckp) {
                            cipher = Cipher.getInstance(cipherMode, pp);
                        } else {
                            cipher = Cipher.getInstance(cipherMode);
                        }
                        //noinspection MagicConstant
                        cipher.init(cmode, cipherkey, new GCMParameterSpec(128, nonce));
                    } catch (InvalidAlgorithmParameterException e2) {
                        // When both attempts fail, the first error is thrown and the GCM error is
                        // attached to it as suppressed.
                        AddSuppressed.addSuppressed(e, e2);
                        throw e;
                    }
                }
            } else {
                cipher.init(cmode, cipherkey, parameters);
            }
            try {
                output = cipher.doFinal(input);
            } catch (BadPaddingException e) {
                // A padding failure is held back when a tag will be checked, so that a wrong MAC
                // is reported before the padding error.
                if (macinput == null || mackey == null) {
                    throw e;
                }
                paddingError = e;
            }
        }
        
        // mac
        
        if (mackey != null) {
            // Re-creating the Mac here selects the provider that fits the derived MAC key before
            // it is initialised with that key.
            initMac(mackey);
            mac = this.mac;
            if (mac != null) {
                mac.init(mackey);
                macInitialized = true;
            }
        }
        
        String macOrder = this.macOrder;
        if (macOrder == null) {
            throw new IllegalStateException("mac order not set");
        }
        final byte[] encoding = this.encoding;
        for (char c : macOrder.toCharArray()) {
            if (c == 'o') {
                // The MAC always covers ciphertext: the stripped input when decrypting, the cipher
                // output when encrypting. With the default "oe" it is the ciphertext and then the
                // encoding; empty or null parts are skipped.
                final byte[] update = macinput == null ? output : input;
                if (update != null && update.length != 0) {
                    if (mackey != null && mac != null) {
                        mac.update(update);
                    }
                }
            } else if (c == 'e') {
                if (encoding != null && encoding.length != 0) {
                    if (mackey != null && mac != null) {
                        mac.update(encoding);
                    }
                }
            }
        }
        if (mackey != null) {
            if (mac != null) {
                macInitialized = false;
                byte[] macoutput = mac.doFinal();
                // Compares against the length captured at the start, which is also the length used
                // to strip the tag from decryption input.
                if (macoutput.length != macLength) {
                    throw new IllegalArgumentException("mac lengths are not equal");
                }
                // Encryption case: outputOrder joins the pieces, so "om" yields ciphertext||tag
                // and "mo" yields tag||ciphertext.
                if (macinput == null) {
                    byte[] b = null;
                    assert outputOrder != null;
                    for (char c : outputOrder.toCharArray()) {
                        if (c == 'o') {
                            b = Concat.cat(b, output);
                        } else if (c == 'm') {
                            b = Concat.cat(b, macoutput);
                        }
                    }
                    output = b;
                } else {
                    // Decryption case: the computed tag must match the stripped one, otherwise
                    // nothing is returned.
                    if (!Credentials.equals(macoutput, macinput)) {
                        throw new IllegalArgumentException("macs are not equal");
                    }
                }
            }
        }
        // Reached only after the tag has matched, so the padding error surfaces only for input
        // that carried a valid MAC.
        if (paddingError != null) {
            throw paddingError;
        }
        return output;
    }
    
    public String getMacMode() {
        return macMode;
    }

    public String getKdfMode() {
        return kdfMode;
    }

    public String getKdfInternalOrder() {
        final String kdfInternalOrder = this.kdfInternalOrder;
        return kdfInternalOrder == null ? kdfInternalOrderDefault : kdfInternalOrder;
    }

    public String getKdfOrder() {
        return kdfOrder;
    }

    public String getMacOrder() {
        return macOrder;
    }

    public String getOutputOrder() {
        return outputOrder;
    }

    public byte[] getDerivation() {
        return Credentials.clone(derivation);
    }

    public byte[] getEncoding() {
        return Credentials.clone(encoding);
    }

    public int getMacSize() {
        return getMacKeySize();
    }

    public int getMacKeySize() {
        int i = this.macKeySize;
        // Converts the stored byte count back to bits, e.g. 32 becomes 256; negative "unset"
        // values pass through unchanged.
        return i < 0 ? i : i * 8;
    }

    public int getCipherSize() {
        return getCipherKeySize();
    }

    public int getCipherKeySize() {
        int i = this.cipherKeySize;
        return i < 0 ? i : i * 8;
    }

    public byte[] getNonce() {
        return Credentials.clone(nonce);
    }

    public String getCipher() {
        return cipherMode;
    }

    public AlgorithmParameterSpec getCipherParameters() {
        return parameters;
    }

    public int getMode() {
        Integer m = this.mode;
        // Returns -1 while no mode has been set.
        return m == null ? -1 : m;
    }

}
