/*
 * Converts elliptic-curve domain parameters (ECParameterSpec) to and from raw byte components,
 * curve names, DER and PEM, and converts curve points to and from the uncompressed 0x04 form.
 * Curve names are resolved through a platform EC KeyPairGenerator, with a built-in fallback for
 * "secp256k1", and the results are cached in a concurrent map that uses a sentinel for names that
 * could not be resolved. Static flags, read once from PrimusJceConfiguration, decide whether keys
 * whose order bit length differs from the field size are rejected or logged, and how far encode
 * trims leading zero bytes. derOf and derToEcParameterSpec write and read the same six-element
 * SEQUENCE, and the public-key derOf wraps that SEQUENCE and an encoded point under the key OID.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.DEREncodingException;
import com.solrefen.primus.jce.encoding.DERHelper;
import com.solrefen.primus.jce.encoding.DERObject;
import com.solrefen.primus.jce.encoding.DERTypes;
import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.Pem;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.spec.SerializableECGenParameterSpec;
import com.solrefen.primus.jce.spi.PrimusKeyPairGeneratorSpi;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ECHelper {

    /**
     * When true, checkForProblematicEcCurve throws for keys whose order bit length differs from
     * their field size; when false, logProblematicEcCurves decides whether such keys are only
     * logged.
     */
    private final static boolean rejectProblematicEcCurves;
    private final static boolean logProblematicEcCurves;
    /**
     * Both flags steer the zero-trimming loop in encode: the first trims only down to the byte
     * length of a known curve size, and the second trims every shared leading zero byte.
     */
    private final static boolean cutPointEncodingPaddingToRecommended;
    private final static boolean cutPointEncodingPaddingAnyhow;

    static {
        // The defaults leave rejection and logging off and trimming to recommended sizes on; being
        // static finals, the values are fixed once the class is initialised.
        rejectProblematicEcCurves = PrimusJceConfiguration.getBooleanProperty("rejectProblematicEcCurves", false);
        logProblematicEcCurves = PrimusJceConfiguration.getBooleanProperty("logProblematicEcCurves", false);

        cutPointEncodingPaddingToRecommended = PrimusJceConfiguration.getBooleanProperty("cutPointEncodingPaddingToRecommended", true);
        cutPointEncodingPaddingAnyhow = PrimusJceConfiguration.getBooleanProperty("cutPointEncodingPaddingAnyhow", false);
    }

    /**
     * These overloads only delegate to Equality.equals, so null handling and the comparison rules
     * are those of that class.
     */
    public static boolean equals(ECParameterSpec params1, ECParameterSpec params2) {
        return Equality.equals(params1, params2);
    }

    public static boolean equals(EllipticCurve curve1, EllipticCurve curve2) {
        return Equality.equals(curve1, curve2);
    }

    public static boolean equals(ECPoint point1, ECPoint point2) {
        return Equality.equals(point1, point2);
    }

    public static boolean equals(BigInteger i1, BigInteger i2) {
        return Equality.equals(i1, i2);
    }

    /**
     * The x and y arrays are ignored; only the curve components are passed on.
     */
    @Deprecated
    public static ECParameterSpec toEcParameterSpec(byte[] x, byte[] y, byte[] p, byte[] a, byte[] b, byte[] curvex, byte[] curvey, byte[] order, byte[] cofactor) {
        return toEcParameterSpec(p, a, b, curvex, curvey, order, cofactor);
    }

    /**
     * Each array is decoded with BigIntegerEncoding; the cofactor is read as a big integer or as a
     * single byte, depending on PrimusKeyPairGeneratorSpi.cofactorIsEncodedAsBigint. Any
     * RuntimeException, including an out-of-range cofactor or an empty cofactor array, makes the
     * method return null.
     */
    public static ECParameterSpec toEcParameterSpec(byte[] p, byte[] a, byte[] b, byte[] curvex, byte[] curvey, byte[] order, byte[] cofactor) {
        try {
            final int h;
            if (PrimusKeyPairGeneratorSpi.cofactorIsEncodedAsBigint) {
                BigInteger bh = BigIntegerEncoding.decode(cofactor);
                h = bh.intValue();
                // intValue truncates silently, so the value is rebuilt and compared. For example,
                // a cofactor of 2^32+1 gives h = 1, valueOf(1) differs from bh, and the resulting
                // exception ends in a null return.
                if (!BigInteger.valueOf(h).equals(bh)) {
                    throw new ArithmeticException("cofactor is out of integer range");
                }
            } else {
                // The byte is signed, so 0xFF gives a cofactor of -1, and an empty array throws an
                // index exception that becomes null.
                h = cofactor[0];
            }
            return toEcParameterSpec(BigIntegerEncoding.decode(p), BigIntegerEncoding.decode(a), BigIntegerEncoding.decode(b), BigIntegerEncoding.decode(curvex), BigIntegerEncoding.decode(curvey), BigIntegerEncoding.decode(order), h);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * This always builds a prime-field curve and performs no checks; checkEcParams can validate
     * the result.
     */
    public static ECParameterSpec toEcParameterSpec(BigInteger p, BigInteger a, BigInteger b, BigInteger curvex, BigInteger curvey, BigInteger order, int cofactor) {
        return new ECParameterSpec(new EllipticCurve(new ECFieldFp(p), a, b), new ECPoint(curvex, curvey), order, cofactor);
    }

    /**
     * Returns null for an unknown name. The result, including a failed lookup, is cached, so later
     * calls for the same name skip key generation.
     */
    public static ECParameterSpec toEcParameterSpec(ECGenParameterSpec parameterSpec) {
        if (parameterSpec == null) {
            return null;
        }
        Object ps;
        final SerializableECGenParameterSpec parameterSpec2 = new SerializableECGenParameterSpec(parameterSpec);
        // Loop until the map holds a value. A thread that finds no entry computes one and offers
        // it with putIfAbsent, and the next get returns whichever value was stored first.
        // Concurrent callers may each compute a value, but all of them return the same stored
        // object. Null is masked because ConcurrentHashMap does not accept null values.
        while ((ps = parameterspecs.get(parameterSpec2)) == null) {
            parameterspecs.putIfAbsent(parameterSpec2, maskNull(toEcParameterSpecUncached(parameterSpec)));
        }
        return (ECParameterSpec) unmaskNull(ps);
    }

    // Cache of resolved parameter specs; unresolvable ones are stored as NULLOBJECT
    private static final ConcurrentMap<SerializableECGenParameterSpec, Object> parameterspecs = new ConcurrentHashMap<>();

    /**
     * maskNull and unmaskNull translate between null and the NULLOBJECT sentinel at the map
     * boundary only.
     */
    private static Object maskNull(final Object o) {
        return o == null ? NULLOBJECT : o;
    }

    private static Object unmaskNull(final Object o) {
        return o == NULLOBJECT ? null : o;
    }

    /**
     * A private instance compared by identity, so no real parameter object can be mistaken for it.
     */
    private static final Object NULLOBJECT = new Object();

    /**
     * The platform key pair generator is tried first; the built-in table is used only when that
     * yields null.
     */
    public static ECParameterSpec toEcParameterSpecUncached(ECGenParameterSpec parameterSpec) {
        ECParameterSpec p;
        p = toEcParameterSpecUncached0(parameterSpec);
        if (p == null) {
            p = toEcParameterSpecUncached2(parameterSpec);
        }
        return p;
    }

    /**
     * Swallows both checked and runtime failures as null so that the caller can fall through to
     * the built-in table.
     */
    public static ECParameterSpec toEcParameterSpecUncached0(ECGenParameterSpec parameterSpec) {
        try {
            return toEcParameterSpecUncachedUnCaught(parameterSpec);
        } catch (InvalidAlgorithmParameterException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Obtains the parameters by generating a whole key pair and reading them from its public key.
     * Returns null when the generator comes from the provider named by
     * PrimusProvider.getProviderName().
     */
    public static ECParameterSpec toEcParameterSpecUncachedUnCaught(ECGenParameterSpec parameterSpec) throws InvalidAlgorithmParameterException {
        KeyPairGenerator kpg = SunObjects.getKeyPairGeneratorInstanceHard("EC");
        if (Equality.equals(kpg.getProvider().getName(), PrimusProvider.getProviderName())) {
            return null;
        }
        kpg.initialize(parameterSpec);
        // A public key that is not an ECPublicKey gives a ClassCastException, which
        // toEcParameterSpecUncached0 turns into null.
        return ((ECPublicKey) kpg.generateKeyPair().getPublic()).getParams();
    }

    /**
     * Cached and exception-free; unknown names give null.
     */
    public static ECParameterSpec toEcParameterSpec(String curve) {
        return toEcParameterSpec(new ECGenParameterSpec(curve));
    }

    /**
     * Uncached, and unlike toEcParameterSpec it throws. The platform exception is kept and
     * rethrown if the fallback also fails; otherwise a generic "not known" exception is thrown.
     * Runtime exceptions from the platform path are not caught here.
     */
    public static ECParameterSpec toEcParameterSpecHard(String curve) throws InvalidAlgorithmParameterException {
        final ECGenParameterSpec gp = new ECGenParameterSpec(curve);
        ECParameterSpec p = null;
        InvalidAlgorithmParameterException f = null;
        try {
            p = toEcParameterSpecUncachedUnCaught(gp);
        } catch (InvalidAlgorithmParameterException e) {
            f = e;
        }
        if (p == null) {
            p = toEcParameterSpecUncached2(gp);
        }
        if (p == null) {
            if (f != null) {
                throw f;
            } else {
                throw new InvalidAlgorithmParameterException("ECParameterSpec for curve " + curve + " not known");
            }
        }
        return p;
    }

    /**
     * Only the exact, case-sensitive name "secp256k1" is known: a prime field, coefficients a = 0
     * and b = 7, a fixed generator and order, and cofactor 1. A new object is built on every call,
     * and any other name or a null spec gives null.
     */
    public static ECParameterSpec toEcParameterSpecUncached2(ECGenParameterSpec parameterSpec) {
        if (parameterSpec != null) {
            String curve = parameterSpec.getName();
            if (curve != null) {
                if (curve.equals("secp256k1")) {
                    ECParameterSpec secp256k1 = new ECParameterSpec(
                            new EllipticCurve(
                                    new ECFieldFp(new BigInteger("115792089237316195423570985008687907853269984665640564039457584007908834671663")),
                                    new BigInteger("0"),
                                    new BigInteger("7")
                            ),
                            new ECPoint(
                                    new BigInteger("55066263022277343669578718895168534326250603453777594175500187360389116729240"),
                                    new BigInteger("32670510020758816978083085130507043184471273380659243275938904335757337482424")
                            ),
                            new BigInteger("115792089237316195423570985008687907852837564279074904382605163141518161494337"),
                            1
                    );
                    return secp256k1;
                }
            }

        }
        return null;
    }

    /**
     * Names match if Equality.same accepts them, if they are equal strings, or if EccCurves maps
     * both to the same constant. A constant of -1 means an unknown name, so two different unknown
     * names never match.
     */
    public static boolean isCurveEquivalent(String curve1, String curve2) {
        if (Equality.same(curve1, curve2)) return true;
        if (curve1 == null || curve2 == null) return false;
        if (curve1.equals(curve2)) return true;
        final int id1 = EccCurves.getConstant(curve1);
        final int id2 = EccCurves.getConstant(curve2);
        if (id1 == -1 || id2 == -1) return false;
        if (id1 == id2) return true;
        return false;
    }

    /**
     * Checks only that every component derOf reads is present, and accepts only prime fields;
     * binary fields get their own message before the generic type check. Values are not checked,
     * so a generator off the curve passes.
     */
    public static void checkEcParams(ECParameterSpec ecps) throws InvalidAlgorithmParameterException {
        if (ecps == null) {
            throw new InvalidAlgorithmParameterException("no ECParameterSpec");
        }
        final EllipticCurve c = ecps.getCurve();
        if (c == null) {
            throw new InvalidAlgorithmParameterException("no curve in ECParameterSpec");
        }
        final ECField f = c.getField();
        if (f == null) {
            throw new InvalidAlgorithmParameterException("no field in curve in ECParameterSpec");
        }
        if (f instanceof ECFieldF2m) {
            throw new InvalidAlgorithmParameterException("ECFieldF2m EC curves not supported");
        }
        if (!(f instanceof ECFieldFp)) {
            throw new InvalidAlgorithmParameterException("ECParameterSpec field is not a ECFieldFp, but a " + f.getClass().getName());
        }
        if (((ECFieldFp) f).getP() == null) {
            throw new InvalidAlgorithmParameterException("no p in field in curve in ECParameterSpec");
        }
        if (c.getA() == null) {
            throw new InvalidAlgorithmParameterException("no a in curve in ECParameterSpec");
        }
        if (c.getB() == null) {
            throw new InvalidAlgorithmParameterException("no b in curve in ECParameterSpec");
        }
        final ECPoint g = ecps.getGenerator();
        if (g == null) {
            throw new InvalidAlgorithmParameterException("no generator in ECParameterSpec");
        }
        if (g.getAffineX() == null) {
            throw new InvalidAlgorithmParameterException("no x in generator in ECParameterSpec");
        }
        if (g.getAffineY() == null) {
            throw new InvalidAlgorithmParameterException("no y in generator in ECParameterSpec");
        }
        if (ecps.getOrder() == null) {
            throw new InvalidAlgorithmParameterException("no order in ECParameterSpec");
        }
    }

    /**
     * Null keys, non-EC keys and keys without parameters are let through unchecked. For example, a
     * 256-bit field with a 256-bit order passes, while a 255-bit order on that field is flagged. A
     * RuntimeException while reading sizes, such as a null order, leaves bad at 0, so the key
     * passes.
     */
    public static void checkForProblematicEcCurve(final Key key) throws InvalidKeyException {
        if (key == null) return;
        if (!(key instanceof ECKey)) {
            return;
        }
        final ECParameterSpec ps = ((ECKey) key).getParams();
        if (ps == null) {
            return;
        }
        int bad = 0;
        try {
            int ordersize = ps.getOrder().bitLength();
            int primesize = ps.getCurve().getField().getFieldSize();
            bad += ordersize == primesize ? 0 : 1;
        } catch (RuntimeException e) {
        }
        if (bad > 0) {
            if (rejectProblematicEcCurves) {
                throw new InvalidKeyException("unsupported key with differing EC order size and prime size");
            } else if (logProblematicEcCurves) {
                Loggers.WARN_LOG.log("key with differing EC order size and prime size");
            }
        }
    }

    /** 1.2.840.10045.1.1 */
    private final static byte[] id_primeField = HexBytesEncoding.decodeCompact("2a8648ce3d0101");
    /**
     * A null input gives null; DEREncodingException from parsing is rethrown as
     * IllegalArgumentException.
     */
    public static ECParameterSpec derToEcParameterSpec(byte[] in) {
        if (in == null) return null;
        try {
            return derToEcParameterSpec(DERObject.valueOf(in));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (DEREncodingException e) {
            throw new IllegalArgumentException("bad ECParameterSpec data: " + e, e);
        }
    }
    /**
     * Expects the layout that derOf writes: [0] version 1, [1] a SEQUENCE of the field OID and the
     * prime, [2] a SEQUENCE of two octet strings a and b, [3] the generator as an octet string,
     * [4] the order, [5] the cofactor.
     */
    public static ECParameterSpec derToEcParameterSpec(DERObject in) {
        try {
            final DERObject c = in;
            final BigInteger v = c.getNested(0).getInteger();
            if (!v.equals(BigInteger.valueOf(1l))) {
                throw new IllegalArgumentException("unsupported ECParameterSpec version: " + v);
            }
            final DERObject f = c.getNested(1);
            byte[] o = f.getNested(0).getData();
            if (!Arrays.equals(o, id_primeField)) {
                throw new IllegalArgumentException("unsupported ECParameterSpec field oid: " + HexBytesEncoding.encodeCompact(o));
            }
            final BigInteger p = f.getNested(1).getInteger();
            final DERObject ab = c.getNested(2);
            // a and b are read as unsigned magnitudes, so the leading zero sign byte that
            // toByteArray may add in derOf does not change the value.
            final BigInteger a = new BigInteger(1, ab.getNested(0).getData());
            final BigInteger b = new BigInteger(1, ab.getNested(1).getData());
            final byte[] xy = c.getNested(3).getData();
            if (xy.length < 1) {
                throw new IllegalArgumentException("bad ECParameterSpec data: ECPoint empty");
            }
            if (xy[0] != 0x04) {
                throw new IllegalArgumentException("unsupported ECParameterSpec ECPoint format: " + HexBytesEncoding.encodeCompact(Arrays.copyOf(xy, 1)));
            }
            // The length must be odd: one prefix byte plus two equal halves. For example, 65 bytes
            // gives x from bytes 1 to 32 and y from bytes 33 to 64.
            if ((xy.length % 2) != 1) {
                throw new IllegalArgumentException("unsupported ECParameterSpec ECPoint format: uneven length: " + (xy.length - 1));
            }
            final BigInteger x = new BigInteger(1, Arrays.copyOfRange(xy, (1), (1 + (xy.length - 1) / 2)));
            final BigInteger y = new BigInteger(1, Arrays.copyOfRange(xy, (1 + (xy.length - 1) / 2), xy.length));
            final BigInteger n = c.getNested(4).getInteger();
            final BigInteger h = c.getNested(5).getInteger();

            // The cofactor must fit in an int; the same round-trip comparison as in the byte-array
            // factory detects truncation.
            final int i = h.intValue();
            if (!BigInteger.valueOf(i).equals(h)) {
                throw new IllegalArgumentException("bad ECParameterSpec data: cofactor too large: " + h);
            }

            return new ECParameterSpec(new EllipticCurve(new ECFieldFp(p), a, b), new ECPoint(x, y), n, i);
        } catch (DEREncodingException e) {
            throw new IllegalArgumentException("bad ECParameterSpec data: " + e, e);
        }
    }

    /**
     * A null input gives null. Incomplete parameters fail checkEcParams, and that exception is
     * rethrown as IllegalArgumentException.
     */
    public static byte[] derOf(ECParameterSpec in) {
        if (in == null) return null;
        try {
            checkEcParams(in);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalArgumentException(e);
        }
        final EllipticCurve c = in.getCurve();
        ECField f = c.getField();
        if (!(f instanceof ECFieldFp)) {
            throw new IllegalArgumentException("unsupported ECParameterSpec field type: " + f.getClass().getName());
        }
        ECFieldFp fp = (ECFieldFp) f;
        final BigInteger p = fp.getP();
        final BigInteger a = c.getA();
        final BigInteger b = c.getB();
        final ECPoint g = in.getGenerator();
        final BigInteger x = g.getAffineX();
        final BigInteger y = g.getAffineY();
        final BigInteger n = in.getOrder();
        final int h = in.getCofactor();

        // toByteArray is minimal two's complement, so a coordinate whose top bit is set gains a
        // leading zero byte; for example, a 32-byte magnitude becomes 33 bytes. The shorter
        // coordinate is left-padded so that a reader can split the point in half. Unlike encode,
        // this path never trims.
        byte[] xb = x.toByteArray();
        byte[] yb = y.toByteArray();

        // pad the shorter coordinate so both have the same length
        if (xb.length < yb.length) {
            byte[] xb2 = new byte[yb.length];
            System.arraycopy(xb, 0, xb2, xb2.length - xb.length, xb.length);
            xb = xb2;
        } else if (yb.length < xb.length) {
            byte[] yb2 = new byte[xb.length];
            System.arraycopy(yb, 0, yb2, yb2.length - yb.length, yb.length);
            yb = yb2;
        }
        // Version 1, field, coefficients, uncompressed generator, order and cofactor, in the order
        // derToEcParameterSpec reads them.
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE,
                DERHelper.derify(DERTypes.TYPE_INTEGER, BigInteger.valueOf(1l).toByteArray()),
                DERHelper.derify(DERTypes.TYPE_SEQUENCE, DERHelper.derify(DERTypes.TYPE_OID, id_primeField), DERHelper.derify(DERTypes.TYPE_INTEGER, p.toByteArray())),
                DERHelper.derify(DERTypes.TYPE_SEQUENCE, DERHelper.derify(DERTypes.TYPE_OCTET, a.toByteArray()), DERHelper.derify(DERTypes.TYPE_OCTET, b.toByteArray())),
                DERHelper.derify(DERTypes.TYPE_OCTET, new byte[]{0x04}, xb, yb),
                DERHelper.derify(DERTypes.TYPE_INTEGER, n.toByteArray()),
                DERHelper.derify(DERTypes.TYPE_INTEGER, BigInteger.valueOf(h).toByteArray())
        );
    }

    /**
     * A null or empty string gives null. Exactly one decoded PEM block is required: none gives
     * "nothing" and several give "ambivalent".
     */
    public static ECParameterSpec pemToEcParameterSpec(String pem) {
        if (pem == null || pem.length() == 0) return null;
        final byte[][] dd = Pem.decodeRaw(pem);
        if (dd == null || dd.length == 0) throw new IllegalArgumentException("nothing");
        if (dd.length != 1) throw new IllegalArgumentException("ambivalent");
        return derToEcParameterSpec(dd[0]);
    }

    /**
     * Produces 0x04 followed by X and Y of equal length; the zero-trimming flags decide how much
     * leading padding is kept.
     */
    public static byte[] encode(ECPoint in) {
        if (in == null) return null;
        BigInteger x = in.getAffineX();
        BigInteger y = in.getAffineY();

        byte[] xb = x.toByteArray();
        byte[] yb = y.toByteArray();
        // Left-pad the shorter coordinate so that both halves have the same length, which decode
        // relies on.
        if (xb.length < yb.length) {
            byte[] xb2 = new byte[yb.length];
            System.arraycopy(xb, 0, xb2, xb2.length - xb.length, xb.length);
            xb = xb2;
        } else if (yb.length < xb.length) {
            byte[] yb2 = new byte[xb.length];
            System.arraycopy(yb, 0, yb2, yb2.length - yb.length, yb.length);
            yb = yb2;
        }
        // Strips one zero byte from both coordinates while both start with zero and are longer
        // than one byte. In recommended mode it stops at a known curve byte length. For example, a
        // 33-byte x with a sign byte and a y padded to 33 are cut to 32, and 32 = (256+7)/8 stops
        // the loop. In anyhow mode, coordinates that both have leading zero bytes shrink below the
        // curve size.
        if (cutPointEncodingPaddingToRecommended || cutPointEncodingPaddingAnyhow) {
            assert xb.length == yb.length;
            four:
            while (xb.length > 1 && xb[0] == 0 && yb.length > 1 && yb[0] == 0) {
                assert xb.length == yb.length;
                if (!cutPointEncodingPaddingAnyhow) {
                    // The labelled break leaves the outer while loop, not just this for loop.
                    for (int s : knownCurveSizes) {
                        final int b = (s + 7) / 8;
                        if (xb.length == b) {
                            break four;
                        }
                    }
                }
                xb = Arrays.copyOfRange(xb, 1, xb.length); // cut the initial padding
                yb = Arrays.copyOfRange(yb, 1, yb.length);
            }
        }
        return Concat.cat(new byte[]{0x04}, xb, yb);
    }

    /**
     * Curve sizes in bits; through (s+7)/8 they give the byte lengths 28, 32, 48 and 66.
     */
    private static final int[] knownCurveSizes = new int[]{224, 256, 384, 521};

    /**
     * Reverses encode: a null input gives null, and the input must start with 0x04 and have an odd
     * length, so compressed points are rejected. Each half is read as an unsigned magnitude, so
     * padding of any length is accepted.
     */
    public static ECPoint decode(byte[] in) {
        if (in == null) {
            return null;
        }
        if (in.length == 0) throw new IllegalArgumentException("nothing");
        if (in[0] != 0x04) throw new IllegalArgumentException("not uncompressed");
        if ((in.length % 2) != 1) throw new IllegalArgumentException("uneven");
        byte[] xb = new byte[(in.length - 1) / 2];
        byte[] yb = new byte[xb.length];
        System.arraycopy(in, 1, xb, 0, xb.length);
        System.arraycopy(in, 1 + xb.length, yb, 0, yb.length);
        BigInteger x = new BigInteger(1, xb);
        BigInteger y = new BigInteger(1, yb);
        return new ECPoint(x, y);
    }

    /** 1.2.840.10045.2.1 */
    private final static byte[] id_ecPublicKey = HexBytesEncoding.decodeCompact("2a8648ce3d0201");

    /**
     * Builds a SEQUENCE of an algorithm SEQUENCE (the key OID plus the parameter DER from derOf)
     * and a BIT STRING. The leading 0 in the BIT STRING is the DER count of unused bits, and
     * encode supplies the point.
     */
    public static byte[] derOf(ECPublicKeySpec in) {
        if (in == null) return null;
        return DERHelper.derify(DERTypes.TYPE_SEQUENCE,
                DERHelper.derify(DERTypes.TYPE_SEQUENCE, DERHelper.derify(DERTypes.TYPE_OID, id_ecPublicKey), derOf(in.getParams())),
                DERHelper.derify(DERTypes.TYPE_BITSTRING, new byte[] {0}, encode(in.getW()))
        );
    }
}
