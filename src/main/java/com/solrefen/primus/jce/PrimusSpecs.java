/*
 * Declares the key interfaces and parameter specs exchanged with the provider. They cover key
 * families such as Ed, Curve25519, BLS, ISS and post-quantum schemes, plus mode, context,
 * auxiliary-data and child key derivation (CKD) parameters. Three boolean properties, read once at
 * class load, fix how negative indexes, hardened index strings and derivation chains are handled.
 * A CKD spec holds a base key plus either an index with a hardened flag or a chain string. A
 * CkdPseudoPrivateKey wraps a spec so it can serve as another spec's base key, and getIndexString
 * walks that nesting into a slash-separated path.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spec.SerializableECGenParameterSpec;
import com.solrefen.primus.jce.spi.PrimusKeyPairGeneratorSpi;

import java.io.Serializable;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

public class PrimusSpecs {

    /**
     * Read once during class initialisation with default true; when set, getIndexString writes a
     * hardened layer as the plain index followed by a quote, e.g. 44', and otherwise as the raw
     * index with the high bit set.
     */
    private static final boolean hardenedIndexQuoteNotation = PrimusJceConfiguration.getBooleanProperty("hardenedIndexQuoteNotation", true);
    /**
     * Default true; when set, the index constructors without an explicit hardened flag treat a
     * negative index as hardened and store its magnitude, so -44 becomes index 44, hardened.
     */
    private static final boolean negativeDerivationIndexMeansHardened = PrimusJceConfiguration.getBooleanProperty("negativeDerivationIndexMeansHardened", true);

    /**
     * Default false; when true, every chain string passed through mtest, in CkdGenParameterSpec
     * and both derived key classes, gains the prefix.
     */
    private static final boolean derivestringmtest = PrimusJceConfiguration.getBooleanProperty("derivestringmtest", false);

    // prefixes the derive chain with "m/" when the derivestringmtest property is set
    private static String mtest(String deriveChain) {
        // A null chain stays null, so index-based specs are unaffected; with the flag set, 0'/1
        // becomes m/0'/1.
        if (deriveChain != null && derivestringmtest)
            return "m/" + deriveChain;
        else
            return deriveChain;
    }

    public static interface EdKey extends Key {
        byte[] getRaw();

        byte[] getOid();
    }

    public static interface EdPrivateKey extends EdKey, PrivateKey {
         byte[] getEncodedShort();
    }

    public static interface EdPublicKey extends EdKey, PublicKey {
    }

    public static interface Curve25519Key extends Key {
        byte[] getRaw();
    }

    public static interface Curve25519PrivateKey extends Curve25519Key, PrivateKey {
    }

    public static interface Curve25519PublicKey extends Curve25519Key, PublicKey {
    }

    public static interface CryptoCurrencyPublicKey extends PublicKey {
        byte[] getCryptoCurrencyAddress();
    }

    public static class CryptoCurrencyHelper {
        /**
         * The chain is handed to the key pair generator SPI exactly as given, without the mtest
         * prefix that the spec and derived key classes apply.
         */
        public static byte[] getCryptoCurrencyAddress(Key key, String derivechain) {
            return PrimusKeyPairGeneratorSpi.createCryptoCurrencyAddress0(key, derivechain);
        }
    }

    /**
     * The security level is validated to the range 1 to 3 in the constructor and determines the
     * key size; an out-of-range level throws IllegalArgumentException.
     */
    public static class IssGenParameterSpec implements AlgorithmParameterSpec, Serializable {
        private static final long serialVersionUID = -3326281260314337251L;

        private static final int minSupportedSecurity = 1;
        private static final int maxSupportedSecurity = 3;
        private final int security;

        public IssGenParameterSpec(int security) {
            this.security = supportedSecurity(security);
        }

        public int getSecurity() {
            return security;
        }

        public int getKeySize() {
            return keySize(getSecurity());
        }

        public static int keySize(int security) throws IllegalArgumentException {
            // Key size grows linearly with security: levels 1, 2 and 3 give 10399, 20798 and
            // 31197, and any other level throws before multiplying.
            return 10399 * supportedSecurity(security);
        }

        private static int supportedSecurity(int security) throws IllegalArgumentException {
            if (security < minSupportedSecurity || security > maxSupportedSecurity) {
                throw new IllegalArgumentException("Iss key: unsupported security " + security);
            }
            return security;
        }

        /**
         * Scans downward from level 2: keySize 20000 fails 20000 > 20798 but passes 20000 > 10399,
         * giving 2; 30000 passes at level 2, giving 3, as does any larger size; sizes up to 10399,
         * including zero and negatives, fall through to level 1.
         */
        public static int security(int keySize) {
            // smallest security whose key size covers keySize, at most the maximum security
            for (int s = maxSupportedSecurity - 1; s >= minSupportedSecurity; --s) {
                if (keySize > keySize(s)) {
                    return supportedSecurity(s + 1);
                }
            }
            return supportedSecurity(minSupportedSecurity);
        }
    }

    /**
     * Holds a security level without range checks, so unlike IssGenParameterSpec it accepts any
     * int; IssImportParameters stores -1 here when no level is given.
     */
    public static class IssParameters implements AlgorithmParameterSpec, Serializable {
        private static final long serialVersionUID = 6673572712011161399L;

        private final int security;

        public IssParameters(int security) {
            this.security = security;
        }

        public int getSecurity() {
            return security;
        }
    }

    public static class IssImportParameters extends IssParameters {
        private static final long serialVersionUID = -4029377647499131414L;
        /**
         * Boxed so the protected constructor can record a missing index; getIndex reports null as
         * -1.
         */
        private final Integer index;
        private final byte[] seed;

        public IssImportParameters(int security, int index, byte[] seed) {
            this(Integer.valueOf(security), Integer.valueOf(index), seed);
        }

        /**
         * Null security becomes -1 in the superclass, and the seed is cloned so later changes to
         * the caller's array do not reach this spec.
         */
        protected IssImportParameters(Integer security, Integer index, byte[] seed) {
            super(security == null ? -1 : security.intValue());
            this.index = index;
            this.seed = (seed == null ? null : seed.clone());
        }

        public int getIndex() {
            return index == null ? -1 : index.intValue();
        }

        public byte[] getSeed() {
            // Returns a fresh copy on each call, so callers cannot alter the stored seed.
            return seed == null ? null : seed.clone();
        }
    }

    public static interface IssKey extends Key {
        IssParameters getParameters();
    }

    public static interface IssPrivateKey extends IssKey, PrivateKey {
        int getIndex();

        byte[] getSeed();

        byte[] getKey();
    }

    public static interface IssPublicKey extends IssKey, PublicKey {
        byte[] getRaw();
    }

    /**
     * Security, index and seed all come from the wrapped import parameters, falling back to -1 or
     * null when none were given, while getFormat, getEncoded and getKey throw
     * UnsupportedOperationException.
     */
    public static class ImportIssPrivateKey implements IssPrivateKey, Serializable {
        private static final long serialVersionUID = 3484782516138428943L;

        private final IssImportParameters issImportParameters;

        public ImportIssPrivateKey(IssImportParameters issImportParameters) {
            this.issImportParameters = issImportParameters;
        }

        public int getSecurity() {
            return issImportParameters == null ? -1 : issImportParameters.getSecurity();
        }

        @Override
        public int getIndex() {
            return issImportParameters == null ? -1 : issImportParameters.getIndex();
        }

        @Override
        public byte[] getSeed() {
            return issImportParameters == null ? null : issImportParameters.getSeed();
        }

        @Override
        public IssParameters getParameters() {
            // Returns the import parameters typed as IssParameters, so callers can downcast to
            // reach index and seed; null when the key was built with null.
            return issImportParameters;
        }

        @Override
        public String getAlgorithm() {
            return "ISS";
        }

        @Override
        public String getFormat() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getEncoded() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void destroy()
        {
        }

        @Override
        public boolean isDestroyed()
        {
            return false;
        }

        @Override
        public byte[] getKey() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Pairs another parameter spec with a derive type; the derive type is the only mutable state
     * and starts as CARDANO until setDeriveType changes it.
     */
    public static class CkdEnabled implements AlgorithmParameterSpec {

        public enum DeriveType {CARDANO, SLIP10}

        private final AlgorithmParameterSpec parameterSpec;
        private DeriveType deriveType = DeriveType.CARDANO;

        public CkdEnabled(AlgorithmParameterSpec parameterSpec) {
            this.parameterSpec = parameterSpec;
        }

        public AlgorithmParameterSpec getParameterSpec() {
            return parameterSpec;
        }

        public DeriveType getDeriveType() {
            return deriveType;
        }

        public void setDeriveType(DeriveType deriveType) {
            this.deriveType = deriveType;
        }
    }

    /**
     * Describes one derivation step from a base key that is either private or public. The step is
     * either an index plus hardened flag, or a whole chain string, in which case index is 0,
     * hardened is false and the index getters throw IllegalArgumentException.
     */
    public static class CkdGenParameterSpec implements AlgorithmParameterSpec, Serializable {
        private static final long serialVersionUID = 6421272835958041042L;

        private final Key baseKey;
        private final boolean exportOnly;
        private final int index;
        private final boolean hardened;
        private final String deriveChain;

        /**
         * Under negativeDerivationIndexMeansHardened a negative index maps to its magnitude, e.g.
         * -7 gives 7. Integer.MIN_VALUE maps to 0 because negating it overflows back to itself.
         * With the flag off the index is returned unchanged, so -7 stays -7.
         */
        private static int realindex(int index) {
            if (negativeDerivationIndexMeansHardened && index < 0) {
                if (index == Integer.MIN_VALUE)
                    return 0;
                else
                    return -index;
            } else
                return index;
        }

        /**
         * True for exactly the inputs realindex negates, so the pair splits -7 into index 7,
         * hardened, and MIN_VALUE into index 0, hardened.
         */
        private static boolean ishardened(int index) {
            if (negativeDerivationIndexMeansHardened && index < 0) {
                return true;
            } else
                return false;
        }

        /**
         * Both helpers see the original signed index, so the three-argument constructor receives
         * the already split values.
         */
        public CkdGenParameterSpec(PrivateKey baseKey, int index) {
            this(baseKey, realindex(index), ishardened(index));
        }

        /**
         * Index and hardened are stored as given, without the negative-index mapping, so -3 passed
         * here stays -3.
         */
        public CkdGenParameterSpec(PrivateKey baseKey, int index, boolean hardened) {
            this.baseKey = baseKey;
            this.index = index;
            this.hardened = hardened;
            this.deriveChain = null;
            this.exportOnly = false;
        }

        /**
         * The chain string is neither parsed nor validated; only mtest may alter it.
         */
        public CkdGenParameterSpec(PrivateKey baseKey, String deriveChain) {
            this.baseKey = baseKey;
            this.deriveChain = mtest(deriveChain);
            this.index = 0;
            this.hardened = false;
            this.exportOnly = false;
        }

        /**
         * Applies the same negative-index mapping as the two-argument constructor while also
         * recording exportOnly.
         */
        public CkdGenParameterSpec(PrivateKey baseKey, boolean exportOnly, int index) {
            this.baseKey = baseKey;
            this.exportOnly = exportOnly;
            this.index = realindex(index);
            this.hardened = ishardened(index);
            this.deriveChain = null;
        }

        public CkdGenParameterSpec(PrivateKey baseKey, boolean exportOnly, String deriveChain) {
            this.baseKey = baseKey;
            this.exportOnly = exportOnly;
            this.deriveChain = mtest(deriveChain);
            this.index = 0;
            this.hardened = false;
        }

        public CkdGenParameterSpec(PublicKey baseKey, int index) {
            this(baseKey, realindex(index), ishardened(index));
        }

        public CkdGenParameterSpec(PublicKey baseKey, int index, boolean hardened) {
            this.baseKey = baseKey;
            this.index = index;
            this.hardened = hardened;
            this.deriveChain = null;
            this.exportOnly = false;
        }

        public CkdGenParameterSpec(PublicKey baseKey, String deriveChain) {
            this.baseKey = baseKey;
            this.deriveChain = mtest(deriveChain);
            this.index = 0;
            this.hardened = false;
            this.exportOnly = false;
        }

        public CkdGenParameterSpec(PublicKey baseKey, boolean exportOnly, int index) {
            this.baseKey = baseKey;
            this.exportOnly = exportOnly;
            this.index = realindex(index);
            this.hardened = ishardened(index);
            this.deriveChain = null;
        }

        public CkdGenParameterSpec(PublicKey baseKey, boolean exportOnly, String deriveChain) {
            this.baseKey = baseKey;
            this.exportOnly = exportOnly;
            this.deriveChain = mtest(deriveChain);
            this.index = 0;
            this.hardened = false;
        }

        /**
         * Null when the base key is public or null; getBasePublicKey mirrors this for public keys,
         * and getABaseKey returns whichever key was given.
         */
        public PrivateKey getBaseKey() {
            return baseKey instanceof PrivateKey ? (PrivateKey) baseKey : null;
        }

        public PublicKey getBasePublicKey() {
            return baseKey instanceof PublicKey ? (PublicKey) baseKey : null;
        }

        public Key getABaseKey() {
            return baseKey;
        }

        public boolean getExportOnly() {
            return exportOnly;
        }

        public int getIndex() {
            if (deriveChain != null) {
                throw new IllegalArgumentException();
            }
            return index;
        }

        public boolean getHardened() {
            if (deriveChain != null) {
                throw new IllegalArgumentException();
            }
            return hardened;
        }

        /**
         * Combines index and hardened flag into one BIP32-style int, e.g. index 44 hardened gives
         * 0x8000002C, which as a Java int is -2147483604.
         */
        public int getRawIndex() {
            if (deriveChain != null) {
                throw new IllegalArgumentException();
            }
            return hardened(hardened, index);
        }

        /**
         * Builds the path for this step and, through CkdPseudoPrivateKey base keys, for all parent
         * steps.
         */
        public String getIndexString() {

            // A chain string already names the whole path, so parents are not consulted.
            if (this.deriveChain != null) return this.deriveChain;

            String thisLayer;
            // With quote notation, index 44 hardened yields 44'; without it, the same step yields
            // -2147483604 via getRawIndex. An unhardened index prints as the plain number either
            // way.
            if (hardenedIndexQuoteNotation) {
                String indexString = String.valueOf(getIndex());
                if (hardened) {
                    thisLayer = indexString + "'";
                } else {
                    thisLayer = indexString;
                }
            } else {
                thisLayer = String.valueOf(getRawIndex());
            }

            // A pseudo key base carries an earlier step, so its spec's string is prepended
            // recursively: a base at 44' and this step at 0' give 44'/0'. Any other base key ends
            // the recursion.
            if (baseKey instanceof PrimusSpecs.CkdPseudoPrivateKey) {
                CkdGenParameterSpec p = ((PrimusSpecs.CkdPseudoPrivateKey) baseKey).getParameters();
                if (p != null) {
                    return p.getIndexString() + "/" + thisLayer;
                }
            }

            return thisLayer;
        }

        // BIP32 hardened derivation uses index with high bit set:
        private static int hardened(boolean hardened, int index) {
            // Uses OR rather than addition, so an index that already has the high bit set is left
            // unchanged.
            return hardened ? 0x80000000 | index : index;
        }

        /**
         * Lets callers build raw hardened indexes directly, e.g. hardened(0) returns
         * Integer.MIN_VALUE.
         */
        public static int hardened(int index) {
            return hardened(true, index);
        }
    }

    /**
     * Presents a CkdGenParameterSpec as a PrivateKey so it can be the base key of another spec.
     * Algorithm, format and encoding come from the spec's private base key, and each is null when
     * the spec is null or its base key is public.
     */
    public static class CkdPseudoPrivateKey implements PrivateKey, Serializable {
        private static final long serialVersionUID = 7343842708414026179L;

        private final CkdGenParameterSpec ckdGenParameterSpec;

        public CkdPseudoPrivateKey(CkdGenParameterSpec ckdGenParameterSpec) {
            this.ckdGenParameterSpec = ckdGenParameterSpec;
        }

        @Override
        public String getAlgorithm() {
            PrivateKey baseKey = ckdGenParameterSpec == null ? null : ckdGenParameterSpec.getBaseKey();
            return baseKey == null ? null : baseKey.getAlgorithm();
        }

        @Override
        public String getFormat() {
            PrivateKey baseKey = ckdGenParameterSpec == null ? null : ckdGenParameterSpec.getBaseKey();
            return baseKey == null ? null : baseKey.getFormat();
        }

        @Override
        public byte[] getEncoded() {
            PrivateKey baseKey = ckdGenParameterSpec == null ? null : ckdGenParameterSpec.getBaseKey();
            return baseKey == null ? null : baseKey.getEncoded();
        }

        @Override
        public void destroy() {
        }

        @Override
        public boolean isDestroyed() {
            return false;
        }

        public CkdGenParameterSpec getParameters() {
            return ckdGenParameterSpec;
        }

        public PrivateKey getBaseKey() {
            return ckdGenParameterSpec == null ? null : ckdGenParameterSpec.getBaseKey();
        }
    }

    /**
     * Pairs a private base key with a chain prefixed by mtest. Every Key method delegates to the
     * base key, so getEncoded returns the base key's encoding, and null when the base is null.
     */
    public static class CkdDerivedPrivateKey implements PrivateKey, Serializable {
        private static final long serialVersionUID = -6676914572358908961L;

        private final PrivateKey baseKey;
        private final String deriveChain;

        public CkdDerivedPrivateKey(PrivateKey baseKey, String deriveChain) {
            this.baseKey = baseKey;
            this.deriveChain = mtest(deriveChain);
        }

        @Override
        public String getAlgorithm() {
            return baseKey == null ? null : baseKey.getAlgorithm();
        }

        @Override
        public String getFormat() {
            return baseKey == null ? null : baseKey.getFormat();
        }

        @Override
        public byte[] getEncoded() {
            return baseKey == null ? null : baseKey.getEncoded();
        }

        public PrivateKey getBaseKey() {
            return baseKey;
        }

        public String getDeriveChain() {
            return deriveChain;
        }
    }

    /**
     * Public counterpart of CkdDerivedPrivateKey, with the same delegation to the base key and the
     * same chain handling.
     */
    public static class CkdDerivedPublicKey implements PublicKey, Serializable {
        private static final long serialVersionUID = 3467184326690486455L;

        private final PublicKey baseKey;
        private final String deriveChain;

        public CkdDerivedPublicKey(PublicKey baseKey, String deriveChain) {
            this.baseKey = baseKey;
            this.deriveChain = mtest(deriveChain);
        }

        @Override
        public String getAlgorithm() {
            return baseKey == null ? null : baseKey.getAlgorithm();
        }

        @Override
        public String getFormat() {
            return baseKey == null ? null : baseKey.getFormat();
        }

        @Override
        public byte[] getEncoded() {
            return baseKey == null ? null : baseKey.getEncoded();
        }

        public PublicKey getBaseKey() {
            return baseKey;
        }

        public String getDeriveChain() {
            return deriveChain;
        }
    }

    /**
     * Adds chain code bytes and a separate EC encoding to an EC key; the two sub-interfaces below
     * combine it with the JDK EC public and private key types.
     */
    public static interface CkdKeyWithChainCode extends ECKey {
        byte[] getChainCode();

        byte[] getEncodedEC();
    }

    public static interface CkdPublicKeyWithChainCode extends ECPublicKey, CkdKeyWithChainCode {}

    public static interface CkdPrivateKeyWithChainCode extends ECPrivateKey, CkdKeyWithChainCode {}

    /**
     * The seed is copied on construction and on every read, and the ECGenParameterSpec is wrapped
     * because the JDK class does not implement Serializable.
     */
    public static class CkdSeedKey implements PrivateKey, Serializable {
        private static final long serialVersionUID = -1880556174440508994L;

        private final byte[] seed;
        private final SerializableECGenParameterSpec ecGenParameterSpec;
        /**
         * Volatile so that a destroy in one thread is seen by isDestroyed in another.
         */
        private volatile boolean destroyed = false;

        public CkdSeedKey(byte[] seed, ECGenParameterSpec ecGenParameterSpec) {
            this.seed = seed == null ? null : seed.clone();
            this.ecGenParameterSpec = new SerializableECGenParameterSpec(ecGenParameterSpec);
        }

        public byte[] getSeed() {
            return seed == null ? null : seed.clone();
        }

        public ECGenParameterSpec getECGenParameterSpec() {
            return ecGenParameterSpec.getECGenParameterSpec();
        }

        @Override
        public byte[] getEncoded() {
            // The encoding is the seed itself, returned as a fresh copy, matching the RAW format
            // reported below.
            return getSeed();
        }

        @Override
        public String getAlgorithm() {
            return "EC";
        }

        @Override
        public String getFormat() {
            return "RAW";
        }

        @Override
        public void destroy() {
            // Zeroes only the stored seed; copies returned earlier by getSeed or getEncoded keep
            // their bytes, while later reads return the zeroed bytes.
            destroyed = true;
            if (seed != null) {
                Arrays.fill(seed, (byte) 0);
            }
        }

        @Override
        public boolean isDestroyed() {
            return destroyed;
        }
    }

    public static interface EdCkdKeyWithChainCode extends EdKey {
        byte[] getChainCode();

        byte[] getEncodedEd();
    }

    public static interface EdCkdPublicKeyWithChainCode extends EdPublicKey, EdCkdKeyWithChainCode {}

    public static interface EdCkdPrivateKeyWithChainCode extends EdPrivateKey, EdCkdKeyWithChainCode {}

    public static interface BlsKey extends Key {
    }

    public static interface BlsPrivateKey extends BlsKey, PrivateKey {
        byte[] getKey();
    }

    public static interface BlsPublicKey extends BlsKey, PublicKey{
        byte[] getRaw();
    }

    public static interface DilithiumKey extends Key {
        byte[] getOid();
    }

    public static interface DilithiumPrivateKey extends DilithiumKey, PrivateKey{
        byte[] getKey();
    }

    public static interface DilithiumPublicKey extends DilithiumKey, PublicKey{
        byte[] getRaw();
    }

    public static interface SphincsPlusKey extends Key {
        byte[] getOid();
    }

    public static interface SphincsPlusPrivateKey extends SphincsPlusKey, PrivateKey{
        byte[] getKey();
    }

    public static interface SphincsPlusPublicKey extends SphincsPlusKey, PublicKey{
        byte[] getRaw();
    }

    public static interface KyberKey extends Key {
        byte[] getOid();
    }

    public static interface KyberPrivateKey extends KyberKey, PrivateKey{
        byte[] getKey();
    }

    public static interface KyberPublicKey extends KyberKey, PublicKey{
        byte[] getRaw();
    }

    public static interface LmsKey extends Key {
        byte[] getOid();
    }

    public static interface LmsPrivateKey extends LmsKey, PrivateKey{
        byte[] getKey();
    }

    public static interface LmsPublicKey extends LmsKey, PublicKey{
        byte[] getRaw();
    }

    public static interface XmssKey extends Key {
        byte[] getOid();
    }

    public static interface XmssPrivateKey extends XmssKey, PrivateKey{
        byte[] getKey();
    }

    public static interface XmssPublicKey extends XmssKey, PublicKey{
        byte[] getRaw();
    }

    /**
     * Holds a mode string, an optional IV copied on entry and on each read, and an optional bit
     * count; the shorter constructors pass null for whatever they omit.
     */
    public static class EcDhParameterSpec implements AlgorithmParameterSpec, Serializable {
        private static final long serialVersionUID = 2631738643491113634L;
        private final String mode;
        private final byte[] iv;
        private final Integer bits;

        public EcDhParameterSpec(String mode) {
            this(mode, (byte[])null);
        }

        public EcDhParameterSpec(String mode, byte[] iv) {
            this(mode, iv, (Integer) null);
        }

        /**
         * Nulls are kept rather than replaced, so getIv and getBits return null when they were not
         * given.
         */
        public EcDhParameterSpec(String mode, byte[] iv, Integer bits) {
            this.mode = mode;
            this.iv = (iv == null ? iv : iv.clone());
            this.bits = bits;
        }

        public String getMode() {
            return mode;
        }

        public byte[] getIv() {
            return iv == null ? iv : iv.clone();
        }

        public Integer getBits() {
            return bits;
        }
    }

    /**
     * The context bytes are copied on entry and on each read; null stays null.
     */
    public static class EdContextParameterSpec implements AlgorithmParameterSpec, Serializable {
        private static final long serialVersionUID = -418443958669904527L;
        private final byte[] context;

        public EdContextParameterSpec(byte[] context) {
            this.context = context == null ? context : context.clone();
        }

        public byte[] getContext() {
            return context == null ? context : context.clone();
        }
    }

    /**
     * The auxiliary data gets the same copy-in, copy-out handling, with null kept as null.
     */
    public static class AuxiliaryRandomDataParameterSpec implements AlgorithmParameterSpec, Serializable {
        private static final long serialVersionUID = 2449323115538760260L;
        private final byte[] auxiliaryRandomData;

        public AuxiliaryRandomDataParameterSpec(byte[] auxiliaryRandomData) {
            this.auxiliaryRandomData = (auxiliaryRandomData == null ? auxiliaryRandomData : auxiliaryRandomData.clone());
        }

        public byte[] getAuxiliaryRandomData() {
            return auxiliaryRandomData == null ? auxiliaryRandomData : auxiliaryRandomData.clone();
        }
    }
}
