package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.PrimusDevice;
import com.solrefen.primus.jce.PrimusDeviceInfo;
import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusName;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.PrimusWrap;
import com.solrefen.primus.jce.file.FileContents;
import com.solrefen.primus.jce.file.FileStreams;
import com.solrefen.primus.jce.object.KeyObject;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Support for Bring Your Own Key (BYOK).
 * 
 * <p>{@code Byok} objects are created empty, with no fields set.
 *
 */
public class Byok {

    /**
     * Fallback key identifier for the KEK, used if no {@code kid} has been provided.
     * 
     * <p>This is used if we're doing a BYOK-wrap but no key identifier has been specified
     * for the KEK.
     */
    private static final String KEK_IDENTIFIER_FALLBACK = "<key identifier of the KEK>";

    private static final String TOOL_NAME = "Primus Java BYOK-Tool";
    private static final String TOOL_VERSION = "v1.2";

    /**
     * Tool name, for use by BYOK-wrap.
     */
    private String toolName = TOOL_NAME;

    /**
     * Tool version, for use by BYOK-wrap.
     */
    private String toolVersion = TOOL_VERSION;

    /**
     * Key identifier for the KEK, for use in BYOK-wrap.
     */
    private String kekIdentifier = null;

    /**
     * File name for the KEK as a public key, for use in BYOK-wrap.
     */
    private String kekFile = null;

    /**
     * Output file for the BYOK JSON, for use in BYOK-wrap.
     */
    private String outputFile = null;

    /**
     * Input file for the BYOK JSON file, for use in BYOK-unwrap.
     */
    private String inputFile = null;

    /**
     * Name for the KEK, for use in BYOK-unwrap.
     */
    private String kekName = null;

    /**
     * Password for the KEK, for use in BYOK-unwrap.
     */
    private char[] kekPassword = null;

    /**
     * Name for the BYOK'd key, for use in BYOK-unwrap.
     */
    private String keyName = null;

    /**
     * Password for the BYOK'd key, for use in BYOK-unwrap.
     */
    private char[] keyPassword = null;

    /**
     * Output for warnings, setup by {@link #setWarningOutup(PrintStream)}.
     * 
     * @see #setWarningOutup(PrintStream)
     */
    private PrintStream warnOut = null;

    /**
     * Create an empty {@code BYOK} object.
     */
    public Byok() {
        super();
    }

    public void setKekIdentifier(String kekIdentifier) {
        this.kekIdentifier = kekIdentifier;
    }

    public void setKekFile(String kekFile) {
        this.kekFile = kekFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    public void setKekName(String kekName) {
        this.kekName = kekName;
    }

    public void setKekPassword(char[] kekPassword) {
        // A copy is kept so the caller can clear or reuse its array without changing the stored
        // password; null is stored as null.
        this.kekPassword = kekPassword == null ? kekPassword : kekPassword.clone();
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setKeyPassword(char[] keyPassword) {
        // A copy is kept so the caller can clear or reuse its array without changing the stored
        // password; null is stored as null.
        this.keyPassword = keyPassword == null ? keyPassword : keyPassword.clone();
    }

    /**
     * Set up the warning output.
     * 
     * @param warnOut warning output.
     */
    public void setWarningOutup(PrintStream warnOut) {
        this.warnOut = warnOut;
    }

    /**
     * @param	key the key to wrap.
     * 
     * @throws KeyStoreException on error in keystore operations.
     * @throws NoSuchAlgorithmException if an algorithm is not available.
     * @throws InvalidAlgorithmParameterException if parameters to a generate operation are invalid.
     * @throws CertificateException on certificate sanity check failure.
     * @throws InvalidKeyException on failure converting key
     * @throws IOException on file input/output failure.
     */
    public void byokWrap(Key key)
    	throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyStoreException,
    		CertificateException, IOException, InvalidKeyException
    {
        // wrap
        byte[] wrapped = getAllWrapped(key);

        if (wrapped == null)
            throw new IllegalStateException("that went wrong");

        // for a nicer output
        PrimusDeviceInfo deviceInfo = PrimusDevice.getDeviceInfo();
        assert deviceInfo != null;

        // output
        PrintStream out;

        if (this.outputFile == null)
            out = System.out;
        else // 2 x wrapped length is safe
            out = FileStreams.bufferedPrintStream(this.outputFile, wrapped.length << 1);

        assert out != null;

        try {
        	printJson(out, wrapped, deviceInfo);
            out.flush();
            if (out != System.out && out.checkError())
                throw new IOException("error writing BYOK JSON to '" + this.outputFile + "'");
        }
        finally {
            // System.out is flushed but never closed, so later output to the console still works.
            if (out != System.out)
                out.close();
        }
    }

    /**
     * @param	key the key to wrap.
     * 
     * @return KEK-wrapped (<code>kekFile</code>) AES-key, wrapped <code>key</code>.
     * 
     * @throws KeyStoreException on error in keystore operations.
     * @throws NoSuchAlgorithmException if an algorithm is not available.
     * @throws InvalidAlgorithmParameterException if parameters to a generate operation are invalid.
     * @throws CertificateException on certificate sanity check failure.
     * @throws InvalidKeyException on failure converting key
     * @throws IOException on file input/output failure.
     */
    private byte[] getAllWrapped(Key key) throws KeyStoreException,
    		NoSuchAlgorithmException, CertificateException,
    		IOException, InvalidAlgorithmParameterException,
    		InvalidKeyException
    {
        PrintStream warnOut = this.warnOut;

        if (this.kekFile == null)
            throw new IllegalArgumentException("KEK file name not set");

        // setup KeyStore
        KeyStore ks = KeyStore.getInstance(PrimusProvider.getKeyStoreTypeName(), PrimusProvider.findInstalledOrLastOrNewProvider());
        // A KeyStore must be loaded before use; null means no input stream is read.
        ks.load(null);

        SecretKey aes = null;
        String aesName = null;

        RSAPublicKey pubKek = null;
        String pubKekName = null;

        // intermediates, to zeroize at end
        byte[] aesWrapped = null, wrapped = null;

        try {
            // generate the AES wrapping key
            aes = generateAes();
            assert aes != null;
            // The name is recorded only after the key exists, so the finally block deletes only
            // entries this call actually created.
            aesName = KeyObject.ensureKeyObject(aes).getName();

            // read the public key
            pubKek = (RSAPublicKey) getPublic(this.kekFile, "RSA");
            assert pubKek != null;
            pubKekName = KeyObject.ensureKeyObject(pubKek).getName();
            // Integer division, so a 2048-bit modulus gives 256 bytes. The same formula is the
            // split point in putAllWrapped.
            int keklen = pubKek.getModulus().bitLength() / 8;

            // wrap AES
            aesWrapped = PrimusWrap.rsaWrapOaep(pubKek, aes, 160);
            assert aesWrapped != null;
            // A length mismatch only warns. The unwrap side still cuts exactly keklen bytes, so
            // such a blob would not unwrap there.
            if (aesWrapped.length != keklen && warnOut != null)
                warnOut.println("AES wrapped is " + aesWrapped.length + " bytes; expected " + keklen + " bytes");

            // wrap the key
            if (key == null)
                throw new PrimusProviderException("null key");
            // The key type is tried in the order RSA, EC, secret; tryUnwrap tries its unwrap
            // variants in the same order.
            if (key instanceof RSAPrivateKey) {
                wrapped = PrimusWrap.aesWrapPadRsa(aes, (RSAPrivateKey) key);
                assert wrapped != null;
            }
            else if (key instanceof ECPrivateKey) {
                wrapped = PrimusWrap.aesWrapPadEc(aes, (ECPrivateKey) key);
                assert wrapped != null;
            }
            else if (key instanceof SecretKey) {
                wrapped = PrimusWrap.aesWrapPad(aes, (SecretKey) key);
                assert wrapped != null;
            }
            else {
                throw new PrimusProviderException("expected RSAPrivateKey, ECPrivateKey, or SecretKey, not a " + key.getClass().getName());
            }

            // The blob is the RSA-wrapped AES key (keklen bytes) followed by the AES-wrapped key;
            // putAllWrapped splits it again at keklen, so this order and the keklen formula must
            // match there. The finally block zeroes the intermediates only after this
            // concatenation has been evaluated.
            return Concat.cat(aesWrapped, wrapped);
        }
        finally {
            // clean up keys

            if (aesName != null) {
                // Deletion failures are ignored so they neither hide an exception already in
                // flight nor discard a computed result.
                try {
                    ks.deleteEntry(aesName);
                }
                catch (KeyStoreException | RuntimeException e) {
                    // ignore
                }
            }

            if (pubKekName != null) {
                try {
                    ks.deleteEntry(pubKekName);
                }
                catch (KeyStoreException | RuntimeException e) {
                    // ignore
                }
            }

            // zeroize
            if (aesWrapped != null)
                Arrays.fill(aesWrapped, (byte) 0);
            if (wrapped != null)
                Arrays.fill(wrapped, (byte) 0);
        }
    }

    /**
     * @param	file file to read, {@link FileContents}.
     * @param	type algorithm name for {@link KeyFactory}.
     * 
     * @return a (governed) {@link PublicKey}, read of type <code>type</code> from file <code>file</code>.
     * 
     * @throws IOException on file input/output failure.
     * @throws InvalidKeyException on failure converting a key.
     * @throws NoSuchAlgorithmException if an algorithm is not available.
     */
    public static PublicKey getPublic(String file, String type) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        byte[] input = FileContents.getContents(file);
        assert input != null;

        PublicKey publicKey;

        // The file is first tried as raw encoded key bytes. Only if that throws is it read as PEM.
        try {
            publicKey = PublicKeyDecodingHelper.toPublicKey(input);
        }
        catch (RuntimeException e) { // we don't know what we have
		    // for more detailed exception
		    byte[][] pems;
		    try {
		        // PEM decoding needs a final newline, which some files lack.
		        pems = Pem.decodeRaw(ensureNewlineTerminated(input));
		    }
		    catch (RuntimeException f) {
		        // The first error is rethrown with this one attached, so the caller sees why both
		        // readings failed.
		        e.addSuppressed(f);
		        throw e;
		    }
		    try {
		        // Only the first PEM block is used. If there is no block, indexing throws a
		        // RuntimeException, which is reported the same way.
		        publicKey = PublicKeyDecodingHelper.toPublicKey(pems[0]);
		    }
		    catch (RuntimeException f) {
		        e.addSuppressed(f);
		        throw e;
		    }
        }

        KeyFactory kf = KeyFactory.getInstance(type, PrimusProvider.findInstalledOrLastOrNewProvider());
        // The decoded key is converted into a key of the provider's own KeyFactory for the given
        // type.
        return (PublicKey) kf.translateKey(publicKey);
    }

    /**
     * @return a {@link SecretKey}, AES, 256-bit, sensitive and extractable,
     * proper wrap, not proper unwrap, no encrypt, no decrypt.
     * 
     * @throws NoSuchAlgorithmException if an algorithm is not available.
     * @throws InvalidAlgorithmParameterException if parameters to a generate operation are invalid.
     */
    public static SecretKey generateAes() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // The key can wrap but cannot unwrap, encrypt or decrypt, so it is only good for producing
        // the BYOK blob.
        return (SecretKey) PrimusName.generate(KeyGenerator.getInstance("AES", PrimusProvider.findInstalledOrLastOrNewProvider()), 256,
                new PrimusKeyAttributes.AccessAttribute(PrimusKeyAttributes.ACCESS_EXTRACTABLE, true),
                new PrimusKeyAttributes.AccessAttribute(PrimusKeyAttributes.ACCESS_SENSITIVE, true),
                new PrimusKeyAttributes.CapabilityAttribute(PrimusKeyAttributes.CAPABILITY_WRAP, true),
                new PrimusKeyAttributes.CapabilityAttribute(PrimusKeyAttributes.CAPABILITY_UNWRAP, false),
                new PrimusKeyAttributes.CapabilityAttribute(PrimusKeyAttributes.CAPABILITY_ENCRYPT, false),
                new PrimusKeyAttributes.CapabilityAttribute(PrimusKeyAttributes.CAPABILITY_DECRYPT, false));
    }

    /**
     * Ensure that a byte array is newline-terminated, so {@link Pem#decodeRaw(byte[])}
     * works.
     * 
     * @param input input bytes.
     * 
     * @return input; or input with a newline added at the end, if it wasn't there
     * already.
     */
    private static byte[] ensureNewlineTerminated(byte[] input) {
        // Null and empty input are returned unchanged, without a newline added.
        if (input == null || input.length == 0)
            return input;
        if (input[input.length - 1] == '\n')
            return input;
        // For example, 3 bytes "abc" become 4 bytes "abc\n"; the input array itself is not
        // modified.
        return Concat.cat(input, new byte[] { '\n' });
    }

    private void printJson(PrintStream out, byte[] wrapped, PrimusDeviceInfo deviceInfo) {
        /*
         * Generator.
         * 
         * This is for a human reader, no robust interpretation should be
         * attempted.
         */
        String deviceName = deviceInfo == null ? null : deviceInfo.getDeviceName();
        String deviceVersion = deviceInfo == null ? null : deviceInfo.getVersionInfo();
        // With no device info, the text "null null" ends up in the generator string.
        String generator = toolName + " " + toolVersion + "; " + deviceName + " " + deviceVersion;

        // the kekIdentifier we actually use for printing
        String kekIdentifier = this.kekIdentifier;
        if (kekIdentifier == null)
            // fallback
            kekIdentifier = KEK_IDENTIFIER_FALLBACK;

        // the string for the wrapped blob
        String wrappedBase64 = Base64.getUrlEncoder().encodeToString(wrapped);

        out.println("{");
        out.println("  \"" + schema_version_field + "\": \"" + schema_version + "\",");
        out.println("  \"" + header_field + "\":");
        out.println("  {");
        out.println("    \"" + kid_field + "\": \"" + kekIdentifier + "\",");
        out.println("    \"" + alg_field + "\": \"" + alg + "\",");
        out.println("    \"" + enc_field + "\": \"" + enc + "\"");
        out.println("  },");
        out.println("  \"" + ciphertext_field + "\":\"" + wrappedBase64 + "\",");
        out.println("  \"" + generator_field + "\": \"" + generator + "\"");
        out.println("}");
        out.flush();
    }

    /**
     * The reader checks against these same names and values, so changing one changes what
     * byokUnwrap expects.
     */
    private static final String schema_version_field = "schema_version";
    private static final String schema_version = "1.0.0";
    private static final String header_field = "header";
    private static final String kid_field = "kid";
    private static final String alg_field = "alg";
    private static final String alg = "dir";
    private static final String enc_field = "enc";
    private static final String enc = "CKM_RSA_AES_KEY_WRAP";
    private static final String ciphertext_field = "ciphertext";
    private static final String generator_field = "generator";

    /**
     * Read the BYOK JSON and unwrap the contained key into the keystore.
     */
    public void byokUnwrap() throws IOException, BufferUnderflowException, ParseException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        PrintStream warnOut = this.warnOut;

        // read & parse JSON
        byte[] input;
        // Without an input file, the JSON is read from standard input.
        if (this.inputFile == null)
            input = FileStreams.transferStream(System.in);
        else
            input = FileContents.getContents(this.inputFile);
        assert input != null;
        Json byok = Json.valueOf(new String(input, StandardCharsets.UTF_8));
        assert byok != null;

        // check schema_version
        String sv = byok.findString(schema_version_field);
        // Unexpected or missing schema_version, alg or enc only warns; parsing goes on.
        if (sv == null) {
            if (warnOut != null)
                warnOut.println("warning: no '" + schema_version_field + "' found");
        }
        else if (!sv.equals(schema_version)) {
            if (warnOut != null)
                warnOut.println("'" + schema_version_field + "' '" + sv + "'; expected '" + schema_version + "'");
        }

        // check alg
        String al = byok.finddeepString(alg_field);
        if (al == null) {
            if (warnOut != null)
                warnOut.println("warning: no '" + alg_field + "' found");
        }
        else if (!al.equals(alg)) {
            if (warnOut != null)
                warnOut.println("'" + alg_field + "' '" + al + "'; expected '" + alg + "'");
        }

        // check enc
        String en = byok.finddeepString(enc_field);
        if (en == null) {
            if (warnOut != null)
                warnOut.println("warning: no '" + enc_field + "' found");
        }
        else if (!en.equals(enc)) {
            if (warnOut != null)
                warnOut.println("'" + enc_field + "' '" + en + "'; expected '" + enc + "'");
        }

        // find kid
        String ki = byok.finddeepString(kid_field);

        String kekName = this.kekName;
        char[] kekPassword = this.kekPassword;
        // Only this local copy is passed on, never the stored array.
        kekPassword = kekPassword == null ? kekPassword : kekPassword.clone();
        // choose kekName
        if (kekName == null && ki == null)
            throw new PrimusProviderException("neither KEK name specified, nor '" + kid_field + "' found in JSON");
        // reject orphan kekPassword
        if (kekName == null && kekPassword != null)
            throw new PrimusProviderException("KEK password specified, but not KEK name specified");
        // defaulting
        if (kekName == null)
            kekName = ki;

        // find wrapped
        String ci = byok.findString(ciphertext_field);
        if (ci == null)
            throw new PrimusProviderException("no '" + ciphertext_field + "' found in JSON");

        // Base64 decode wrapped
        byte[] wrapped = Base64.getUrlDecoder().decode(ci);
        assert wrapped != null;

        // ready for the real work
        putAllWrapped(wrapped, kekName, kekPassword);
    }

    /**
     * @param	wrapped wrapped bytes.
     * @param 	kekName KEK to use.
     * @param	kekPassword password of the KEK.
     * 
     * @throws CertificateException on certificate sanity check failure.
     * @throws NoSuchAlgorithmException if an algorithm is not available.
     * @throws KeyStoreException on error in keystore operations.
     * @throws UnrecoverableKeyException on a key operation failure.
     * @throws IOException on file input/output failure.
     */
    private void putAllWrapped(byte[] wrapped, String kekName, char[] kekPassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        assert wrapped != null;

        assert kekName != null;

        // KeyStore setup
        KeyStore ks = KeyStore.getInstance(PrimusProvider.getKeyStoreTypeName(), PrimusProvider.findInstalledOrLastOrNewProvider());
        ks.load(null);

        // the KEK
        Key k = ks.getKey(kekName, kekPassword);
        if (k == null)
            throw new PrimusProviderException("KEK '" + kekName + "' not found");

        // check
        if (!(k instanceof RSAPrivateKey))
            throw new PrimusProviderException("KEK '" + kekName + "' isn't of type RSAPrivateKey, but a " + k.getClass().getName());

        RSAPrivateKey rsa = (RSAPrivateKey) k;

        // divide into AES-part & rest
        int keklen = rsa.getModulus().bitLength() / 8;
        // For a 2048-bit KEK, bytes 0 to 255 are the RSA part and the rest is the AES-wrapped key.
        // Shorter input is rejected before any copy is made.
        if (wrapped.length < keklen)
            throw new PrimusProviderException("wrapped material too short; expected at least " + keklen + " bytes");
        byte[] aesWrapped = Arrays.copyOf(wrapped, keklen);
        byte[] wrappedRest = Arrays.copyOfRange(wrapped, keklen, wrapped.length);

        // to zeroize at end
        SecretKey aes = null;
        String aesName = null;

        try {
            // The 160 argument must match the one used by rsaWrapOaep in getAllWrapped.
            aes = PrimusWrap.rsaUnwrapOaep(rsa, aesWrapped, 160);
            assert aes != null;

            // to clean up
            aesName = KeyObject.ensureKeyObject(aes).getName();

            // unwrap the key
            Key key = tryUnwrap(aes, wrappedRest);

            // Null means none of the RSA, EC or secret-key unwraps succeeded.
            if (key == null)
                throw new IllegalStateException("that went wrong");
        }
        finally {
            // clean up keys

            if (aesName != null) {
                // Only the temporary AES key is deleted; the unwrapped key stays in the keystore
                // under its name.
                try {
                    ks.deleteEntry(aesName);
                }
                catch (KeyStoreException | RuntimeException e) {
                    // ignore
                }
            }

            // zeroize
            if (aesWrapped != null)
                Arrays.fill(aesWrapped, (byte) 0);
            if (wrappedRest != null)
                Arrays.fill(wrappedRest, (byte) 0);
        }
    }

    /**
     * @param	aes wrapping AES key.
     * @param	wrapped bytes of wrapped key material.
     * 
     * @return the key unwrapped from <code>wrapped</code> with key <code>aes</code>, or <code>null</code>
     * if it doesn't unwrap as {@link RSAPrivateKey}, {@link ECPrivateKey}, or {@link SecretKey}.
     */
    private Key tryUnwrap(SecretKey aes, byte[] wrapped) {
        String keyName = this.keyName;
        char[] keyPassword = this.keyPassword;
        keyPassword = keyPassword == null ? keyPassword : keyPassword.clone();

        // The same rule as for the KEK: a password without a name is rejected.
        if (keyName == null && keyPassword != null)
            throw new PrimusProviderException("key password specified, but not key name specified");

        // default everything
        if (keyName == null) {
            // The generated name goes to System.out rather than warnOut, so the user always learns
            // the name of the new key.
            keyName = UUID.randomUUID().toString();
            System.out.println("generating key '" + keyName + "'");
        }

        try {
            // The name is preset again before each attempt, and the first variant that doesn't
            // throw wins.
            PrimusName.presetName(keyName, keyPassword);
            return PrimusWrap.aesUnwrapPadRsa(aes, wrapped);
        }
        catch (RuntimeException e) {
        }

        try {
            PrimusName.presetName(keyName, keyPassword);
            return PrimusWrap.aesUnwrapPadEc(aes, wrapped);
        }
        catch (RuntimeException e) {
        }

        try {
            PrimusName.presetName(keyName, keyPassword);
            return PrimusWrap.aesUnwrapPad(aes, wrapped);
        }
        catch (RuntimeException e) {
        }

        // A RuntimeException from any variant is swallowed, so a blob that fits none of them ends
        // here without its cause.
        return null;
    }
}
