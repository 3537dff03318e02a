/*
 * Builds and checks Diffie-Hellman domain parameters as JCE DHParameterSpec objects, plus
 * DHX942ParameterSpec objects that also carry q, computed as (p - 1) / 2 from p. A configuration
 * flag read once at class load decides whether p, and any q passed in or derived, must pass a
 * probabilistic primality test as each spec is built. The same factory methods build the fixed
 * groups held in the public constants, so the flag applies to them during class initialization.
 * Those constants are then placed in a name-keyed map that getDHParameterSpec reads. A separate
 * package-private check method always tests primality and, for X9.42 specs, whether q equals (p -
 * 1) / 2.
 */
package com.solrefen.primus.jce.spec;

import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.spec.DHParameterSpec;

/**
 * Utility methods for {@link DHParameterSpec} and {@link DHX942ParameterSpec}.
 */

public class DHParameterSpecs {

    /**
     * Read once from PrimusJceConfiguration when the class loads, with false as the default, so
     * changing the property later has no effect in a running JVM. It must stay declared above the
     * spec constants: static fields initialize in text order, so a constant built before this line
     * would see the default false. When it is true, every constant below is prime-tested during
     * class initialization, and a failed test becomes an ExceptionInInitializerError for the whole
     * class.
     */
    private final static boolean doPrimalityCheck = PrimusJceConfiguration.getBooleanProperty("DHParameterSpecs.primalityCheck", false);

    /**
     * Calls BigInteger.isProbablePrime with certainty 42, so a composite passes with probability
     * at most 2^-42, and a real prime always passes. A null value yields false rather than a
     * NullPointerException, which lets callers treat a missing value as not prime.
     */
    private static boolean isProbablePrime(BigInteger value) {
        return (value != null) && value.isProbablePrime(42);
    }

    /**
     * Returns value unchanged in two cases: the flag is off, or the value passes isProbablePrime.
     * Otherwise it throws IllegalArgumentException. Because it returns its argument, calls can be
     * nested inside expressions, as in q. With the flag off, even null passes through untested.
     * With the flag on, null counts as not prime and throws.
     */
    private static BigInteger optionalPrimalityCheck(BigInteger value, String what) {
        if (doPrimalityCheck && !isProbablePrime(value)) {
            // A null label gives the generic message. Otherwise the label leads the message, so
            // passing "q" gives "q is not a prime".
            if (what == null) {
                throw new IllegalArgumentException("not a prime");
            }
            else {
                throw new IllegalArgumentException(what + " is not a prime");
            }
        }
        else {
            // The same object comes back, so the check adds no copy and no conversion.
            return value;
        }
    }

    /**
     * Create {@link DHParameterSpec} instance.
     */
    public static DHParameterSpec dhParameterSpec(BigInteger p, BigInteger g) {
        // Only p goes through the optional prime test. g goes into the spec as given, with no
        // range or null check here.
        return new DHParameterSpec(optionalPrimalityCheck(p, "p"), g);
    }

    /**
     * Create {@link DHParameterSpec} instance.
     */
    public static DHParameterSpec dhParameterSpec(String p, String g) {
        // Both arguments are parsed as hexadecimal text by BigIntegerEncoding before the
        // BigInteger overload runs. The prime test therefore applies to the parsed p, and any
        // parse failure surfaces from bigIntegerFromHexString before a spec is built.
        return dhParameterSpec(BigIntegerEncoding.bigIntegerFromHexString(p), BigIntegerEncoding.bigIntegerFromHexString(g));
    }

    /**
     * Create {@link DHX942ParameterSpec} instance.
     */
    public static DHX942ParameterSpec dhx942ParameterSpec(DHParameterSpec dhParameterSpec, BigInteger q) {
        // Only the supplied q is optionally prime-tested. p inside dhParameterSpec is not retested
        // here, and nothing checks that q is related to p; the package-private check method does
        // that.
        return new DHX942ParameterSpec(dhParameterSpec, optionalPrimalityCheck(q, "q"));
    }

    /**
     * Create {@link DHX942ParameterSpec} instance.
     */
    public static DHX942ParameterSpec dhx942ParameterSpec(DHParameterSpec dhParameterSpec) {
        // The incoming spec passes through DHX942ParameterSpec.checkNotNullHard before getP is
        // read. Its p is then handed to q to derive (p - 1) / 2, and the result goes to the
        // two-argument overload. With the flag on, p is tested inside q and the derived q is
        // tested twice: once in q and again in the overload.
        return dhx942ParameterSpec(dhParameterSpec, q(DHX942ParameterSpec.checkNotNullHard(dhParameterSpec).getP()));
    }

    /**
     * Naive calculation of <code>q</code> for given <code>p</code>.
     * @param p the <code>p</code> parameter
     * @return <code>(p - 1)/2</code>
     */
    public static BigInteger q(BigInteger p) {
        // The null test comes first and ignores the flag, so a null p always fails here, even when
        // primality checking is off.
        if (p == null) {
            throw new IllegalArgumentException("p is null");
        }
        else {
            // Only with the flag on is p required to be odd. BigInteger.mod always returns a
            // non-negative result, so a negative odd p such as -3 also gives 1 and passes this
            // test. The parity test runs before the prime test, so an even p gets the more
            // specific "p is even" message.
            if (doPrimalityCheck && !p.mod(BigInteger.valueOf(2)).equals(BigInteger.ONE)) {
                throw new IllegalArgumentException("p is even");
            }
            // p is tested first, then (p - 1) / 2 is computed and tested as q. BigInteger.divide
            // truncates. Example with the flag on: p = 23 gives 22 / 2 = 11, which is prime, so 11
            // is returned. p = 13 gives 6, which throws "q is not a prime". With the flag off, p =
            // 10 gives 9 / 2 = 4 and no test runs.
            return optionalPrimalityCheck(optionalPrimalityCheck(p, "p").subtract(BigInteger.ONE).divide(BigInteger.valueOf(2)), "q");
        }
    }

    /**
     * Returns true for acceptable parameters, and it always runs the primality tests whatever the
     * flag says. Only p and, for X9.42 specs, q are examined; g is never looked at.
     */
    static boolean check(DHParameterSpec dhParameterSpec) {
        if (dhParameterSpec == null) {
            // A null spec counts as acceptable.
            return true;
        }
        else if (dhParameterSpec instanceof DHX942ParameterSpec) {
            // The subclass branch has to come before the plain one, because a DHX942ParameterSpec
            // would otherwise be handled as an ordinary DHParameterSpec and its q would never be
            // checked.
            final DHX942ParameterSpec d = (DHX942ParameterSpec) dhParameterSpec;
            final BigInteger p = d.getP();
            final BigInteger q = d.getQ();
            // Both values must be present. Testing them before isProbablePrime and q also keeps q
            // from throwing on a null p.
            if (p == null || q == null) {
                return false;
            }
            else if (!isProbablePrime(p) || !isProbablePrime(q)) {
                return false;
            }
            else if (!q.equals(q(p))) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            // A plain spec only needs a non-null p that passes the prime test.
            final BigInteger p = dhParameterSpec.getP();
            if (p == null) {
                return false;
            }
            else if (!isProbablePrime(p)) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    /**
     * Hex text for p, written as eight-digit groups separated by spaces and joined with +. The
     * whole string, spaces included, is given to BigIntegerEncoding.bigIntegerFromHexString
     * through the String overload of dhParameterSpec. Editing a digit changes p, and with the flag
     * on such an edit can make class loading fail.
     */
    private static final String DH_RFC_3526_MODP_2048_P =
            "FFFFFFFF FFFFFFFF C90FDAA2 2168C234 C4C6628B 80DC1CD1" +
                    " 29024E08 8A67CC74 020BBEA6 3B139B22 514A0879 8E3404DD" +
                    " EF9519B3 CD3A431B 302B0A6D F25F1437 4FE1356D 6D51C245" +
                    " E485B576 625E7EC6 F44C42E9 A637ED6B 0BFF5CB6 F406B7ED" +
                    " EE386BFB 5A899FA5 AE9F2411 7C4B1FE6 49286651 ECE45B3D" +
                    " C2007CB8 A163BF05 98DA4836 1C55D39A 69163FA8 FD24CF5F" +
                    " 83655D23 DCA3AD96 1C62F356 208552BB 9ED52907 7096966D" +
                    " 670C354E 4ABC9804 F1746C08 CA18217C 32905E46 2E36CE3B" +
                    " E39E772C 180E8603 9B2783A2 EC07A28F B5C55DF0 6F4C52C9" +
                    " DE2BCBF6 95581718 3995497C EA956AE5 15D22618 98FA0510" +
                    " 15728E5A 8AACAA68 FFFFFFFF FFFFFFFF";

    /**
     * The generator is given as hex text too, and it passes through the same parser as p.
     */
    private static final String DH_RFC_3526_MODP_2048_G = "02";

    /**
     * Built during class initialization via the String factory, so the flag read earlier decides
     * whether p is prime-tested right now. No X9.42 form with q is derived for this group.
     */
    public static final DHParameterSpec DH_RFC_3526_MODP_2048_parameters = dhParameterSpec(DH_RFC_3526_MODP_2048_P, DH_RFC_3526_MODP_2048_G);

    /**
     * Longer hex text for p in the same eight-digit grouped format, parsed the same way when the
     * spec below is created.
     */
    private static final String DH_RFC_3526_MODP_3072_P =
            "FFFFFFFF FFFFFFFF C90FDAA2 2168C234 C4C6628B 80DC1CD1" +
                    " 29024E08 8A67CC74 020BBEA6 3B139B22 514A0879 8E3404DD" +
                    " EF9519B3 CD3A431B 302B0A6D F25F1437 4FE1356D 6D51C245" +
                    " E485B576 625E7EC6 F44C42E9 A637ED6B 0BFF5CB6 F406B7ED" +
                    " EE386BFB 5A899FA5 AE9F2411 7C4B1FE6 49286651 ECE45B3D" +
                    " C2007CB8 A163BF05 98DA4836 1C55D39A 69163FA8 FD24CF5F" +
                    " 83655D23 DCA3AD96 1C62F356 208552BB 9ED52907 7096966D" +
                    " 670C354E 4ABC9804 F1746C08 CA18217C 32905E46 2E36CE3B" +
                    " E39E772C 180E8603 9B2783A2 EC07A28F B5C55DF0 6F4C52C9" +
                    " DE2BCBF6 95581718 3995497C EA956AE5 15D22618 98FA0510" +
                    " 15728E5A 8AAAC42D AD33170D 04507A33 A85521AB DF1CBA64" +
                    " ECFB8504 58DBEF0A 8AEA7157 5D060C7D B3970F85 A6E1E4C7" +
                    " ABF5AE8C DB0933D7 1E8C94E0 4A25619D CEE3D226 1AD2EE6B" +
                    " F12FFA06 D98A0864 D8760273 3EC86A64 521F2B18 177B200C" +
                    " BBE11757 7A615D6C 770988C0 BAD946E2 08E24FA0 74E5AB31" +
                    " 43DB5BFC E0FD108E 4B82D120 A93AD2CA FFFFFFFF FFFFFFFF";

    private static final String DH_RFC_3526_MODP_3072_G = "02";

    /**
     * Created at class load, like the other group constants. Only p is subject to the optional
     * prime test.
     */
    public static final DHParameterSpec DH_RFC_3526_MODP_3072_parameters = dhParameterSpec(DH_RFC_3526_MODP_3072_P, DH_RFC_3526_MODP_3072_G);

    /**
     * p as grouped hex text, parsed by the String factory below.
     */
    private static final String DH_RFC_3526_MODP_4096_P =
            "FFFFFFFF FFFFFFFF C90FDAA2 2168C234 C4C6628B 80DC1CD1" +
                    " 29024E08 8A67CC74 020BBEA6 3B139B22 514A0879 8E3404DD" +
                    " EF9519B3 CD3A431B 302B0A6D F25F1437 4FE1356D 6D51C245" +
                    " E485B576 625E7EC6 F44C42E9 A637ED6B 0BFF5CB6 F406B7ED" +
                    " EE386BFB 5A899FA5 AE9F2411 7C4B1FE6 49286651 ECE45B3D" +
                    " C2007CB8 A163BF05 98DA4836 1C55D39A 69163FA8 FD24CF5F" +
                    " 83655D23 DCA3AD96 1C62F356 208552BB 9ED52907 7096966D" +
                    " 670C354E 4ABC9804 F1746C08 CA18217C 32905E46 2E36CE3B" +
                    " E39E772C 180E8603 9B2783A2 EC07A28F B5C55DF0 6F4C52C9" +
                    " DE2BCBF6 95581718 3995497C EA956AE5 15D22618 98FA0510" +
                    " 15728E5A 8AAAC42D AD33170D 04507A33 A85521AB DF1CBA64" +
                    " ECFB8504 58DBEF0A 8AEA7157 5D060C7D B3970F85 A6E1E4C7" +
                    " ABF5AE8C DB0933D7 1E8C94E0 4A25619D CEE3D226 1AD2EE6B" +
                    " F12FFA06 D98A0864 D8760273 3EC86A64 521F2B18 177B200C" +
                    " BBE11757 7A615D6C 770988C0 BAD946E2 08E24FA0 74E5AB31" +
                    " 43DB5BFC E0FD108E 4B82D120 A9210801 1A723C12 A787E6D7" +
                    " 88719A10 BDBA5B26 99C32718 6AF4E23C 1A946834 B6150BDA" +
                    " 2583E9CA 2AD44CE8 DBBBC2DB 04DE8EF9 2E8EFC14 1FBECAA6" +
                    " 287C5947 4E6BC05D 99B2964F A090C3A2 233BA186 515BE7ED" +
                    " 1F612970 CEE2D7AF B81BDD76 2170481C D0069127 D5B05AA9" +
                    " 93B4EA98 8D8FDDC1 86FFB7DC 90A6C08F 4DF435C9 34063199" +
                    " FFFFFFFF FFFFFFFF";

    private static final String DH_RFC_3526_MODP_4096_G = "02";

    /**
     * Plain spec with p and g only, prime-tested at load only when the flag is on.
     */
    public static final DHParameterSpec DH_RFC_3526_MODP_4096_parameters = dhParameterSpec(DH_RFC_3526_MODP_4096_P, DH_RFC_3526_MODP_4096_G);

    /**
     * p as grouped hex text, parsed by the String factory below.
     */
    private static final String DH_RFC_3526_MODP_6144_P =
            "FFFFFFFF FFFFFFFF C90FDAA2 2168C234 C4C6628B 80DC1CD1" +
                    " 29024E08 8A67CC74 020BBEA6 3B139B22 514A0879 8E3404DD" +
                    " EF9519B3 CD3A431B 302B0A6D F25F1437 4FE1356D 6D51C245" +
                    " E485B576 625E7EC6 F44C42E9 A637ED6B 0BFF5CB6 F406B7ED" +
                    " EE386BFB 5A899FA5 AE9F2411 7C4B1FE6 49286651 ECE45B3D" +
                    " C2007CB8 A163BF05 98DA4836 1C55D39A 69163FA8 FD24CF5F" +
                    " 83655D23 DCA3AD96 1C62F356 208552BB 9ED52907 7096966D" +
                    " 670C354E 4ABC9804 F1746C08 CA18217C 32905E46 2E36CE3B" +
                    " E39E772C 180E8603 9B2783A2 EC07A28F B5C55DF0 6F4C52C9" +
                    " DE2BCBF6 95581718 3995497C EA956AE5 15D22618 98FA0510" +
                    " 15728E5A 8AAAC42D AD33170D 04507A33 A85521AB DF1CBA64" +
                    " ECFB8504 58DBEF0A 8AEA7157 5D060C7D B3970F85 A6E1E4C7" +
                    " ABF5AE8C DB0933D7 1E8C94E0 4A25619D CEE3D226 1AD2EE6B" +
                    " F12FFA06 D98A0864 D8760273 3EC86A64 521F2B18 177B200C" +
                    " BBE11757 7A615D6C 770988C0 BAD946E2 08E24FA0 74E5AB31" +
                    " 43DB5BFC E0FD108E 4B82D120 A9210801 1A723C12 A787E6D7" +
                    " 88719A10 BDBA5B26 99C32718 6AF4E23C 1A946834 B6150BDA" +
                    " 2583E9CA 2AD44CE8 DBBBC2DB 04DE8EF9 2E8EFC14 1FBECAA6" +
                    " 287C5947 4E6BC05D 99B2964F A090C3A2 233BA186 515BE7ED" +
                    " 1F612970 CEE2D7AF B81BDD76 2170481C D0069127 D5B05AA9" +
                    " 93B4EA98 8D8FDDC1 86FFB7DC 90A6C08F 4DF435C9 34028492" +
                    " 36C3FAB4 D27C7026 C1D4DCB2 602646DE C9751E76 3DBA37BD" +
                    " F8FF9406 AD9E530E E5DB382F 413001AE B06A53ED 9027D831" +
                    " 179727B0 865A8918 DA3EDBEB CF9B14ED 44CE6CBA CED4BB1B" +
                    " DB7F1447 E6CC254B 33205151 2BD7AF42 6FB8F401 378CD2BF" +
                    " 5983CA01 C64B92EC F032EA15 D1721D03 F482D7CE 6E74FEF6" +
                    " D55E702F 46980C82 B5A84031 900B1C9E 59E7C97F BEC7E8F3" +
                    " 23A97A7E 36CC88BE 0F1D45B7 FF585AC5 4BD407B2 2B4154AA" +
                    " CC8F6D7E BF48E1D8 14CC5ED2 0F8037E0 A79715EE F29BE328" +
                    " 06A1D58B B7C5DA76 F550AA3D 8A1FBFF0 EB19CCB1 A313D55C" +
                    " DA56C9EC 2EF29632 387FE8D7 6E3C0468 043E8F66 3F4860EE" +
                    " 12BF2D5B 0B7474D6 E694F91E 6DCC4024 FFFFFFFF FFFFFFFF";

    private static final String DH_RFC_3526_MODP_6144_G = "02";

    /**
     * Plain spec created at class initialization. A larger p makes the optional prime test at load
     * take longer.
     */
    public static final DHParameterSpec DH_RFC_3526_MODP_6144_parameters = dhParameterSpec(DH_RFC_3526_MODP_6144_P, DH_RFC_3526_MODP_6144_G);

    /**
     * The longest p text in this group family, in the same grouped hex format.
     */
    private static final String DH_RFC_3526_MODP_8192_P =
            "FFFFFFFF FFFFFFFF C90FDAA2 2168C234 C4C6628B 80DC1CD1" +
                    " 29024E08 8A67CC74 020BBEA6 3B139B22 514A0879 8E3404DD" +
                    " EF9519B3 CD3A431B 302B0A6D F25F1437 4FE1356D 6D51C245" +
                    " E485B576 625E7EC6 F44C42E9 A637ED6B 0BFF5CB6 F406B7ED" +
                    " EE386BFB 5A899FA5 AE9F2411 7C4B1FE6 49286651 ECE45B3D" +
                    " C2007CB8 A163BF05 98DA4836 1C55D39A 69163FA8 FD24CF5F" +
                    " 83655D23 DCA3AD96 1C62F356 208552BB 9ED52907 7096966D" +
                    " 670C354E 4ABC9804 F1746C08 CA18217C 32905E46 2E36CE3B" +
                    " E39E772C 180E8603 9B2783A2 EC07A28F B5C55DF0 6F4C52C9" +
                    " DE2BCBF6 95581718 3995497C EA956AE5 15D22618 98FA0510" +
                    " 15728E5A 8AAAC42D AD33170D 04507A33 A85521AB DF1CBA64" +
                    " ECFB8504 58DBEF0A 8AEA7157 5D060C7D B3970F85 A6E1E4C7" +
                    " ABF5AE8C DB0933D7 1E8C94E0 4A25619D CEE3D226 1AD2EE6B" +
                    " F12FFA06 D98A0864 D8760273 3EC86A64 521F2B18 177B200C" +
                    " BBE11757 7A615D6C 770988C0 BAD946E2 08E24FA0 74E5AB31" +
                    " 43DB5BFC E0FD108E 4B82D120 A9210801 1A723C12 A787E6D7" +
                    " 88719A10 BDBA5B26 99C32718 6AF4E23C 1A946834 B6150BDA" +
                    " 2583E9CA 2AD44CE8 DBBBC2DB 04DE8EF9 2E8EFC14 1FBECAA6" +
                    " 287C5947 4E6BC05D 99B2964F A090C3A2 233BA186 515BE7ED" +
                    " 1F612970 CEE2D7AF B81BDD76 2170481C D0069127 D5B05AA9" +
                    " 93B4EA98 8D8FDDC1 86FFB7DC 90A6C08F 4DF435C9 34028492" +
                    " 36C3FAB4 D27C7026 C1D4DCB2 602646DE C9751E76 3DBA37BD" +
                    " F8FF9406 AD9E530E E5DB382F 413001AE B06A53ED 9027D831" +
                    " 179727B0 865A8918 DA3EDBEB CF9B14ED 44CE6CBA CED4BB1B" +
                    " DB7F1447 E6CC254B 33205151 2BD7AF42 6FB8F401 378CD2BF" +
                    " 5983CA01 C64B92EC F032EA15 D1721D03 F482D7CE 6E74FEF6" +
                    " D55E702F 46980C82 B5A84031 900B1C9E 59E7C97F BEC7E8F3" +
                    " 23A97A7E 36CC88BE 0F1D45B7 FF585AC5 4BD407B2 2B4154AA" +
                    " CC8F6D7E BF48E1D8 14CC5ED2 0F8037E0 A79715EE F29BE328" +
                    " 06A1D58B B7C5DA76 F550AA3D 8A1FBFF0 EB19CCB1 A313D55C" +
                    " DA56C9EC 2EF29632 387FE8D7 6E3C0468 043E8F66 3F4860EE" +
                    " 12BF2D5B 0B7474D6 E694F91E 6DBE1159 74A3926F 12FEE5E4" +
                    " 38777CB6 A932DF8C D8BEC4D0 73B931BA 3BC832B6 8D9DD300" +
                    " 741FA7BF 8AFC47ED 2576F693 6BA42466 3AAB639C 5AE4F568" +
                    " 3423B474 2BF1C978 238F16CB E39D652D E3FDB8BE FC848AD9" +
                    " 22222E04 A4037C07 13EB57A8 1A23F0C7 3473FC64 6CEA306B" +
                    " 4BCBC886 2F8385DD FA9D4B7F A2C087E8 79683303 ED5BDD3A" +
                    " 062B3CF5 B3A278A6 6D2A13F8 3F44F82D DF310EE0 74AB6A36" +
                    " 4597E899 A0255DC1 64F31CC5 0846851D F9AB4819 5DED7EA1" +
                    " B1D510BD 7EE74D73 FAF36BC3 1ECFA268 359046F4 EB879F92" +
                    " 4009438B 481C6CD7 889A002E D5EE382B C9190DA6 FC026E47" +
                    " 9558E447 5677E9AA 9E3050E2 765694DF C81F56E8 80B96E71" +
                    " 60C980DD 98EDD3DF FFFFFFFF FFFFFFFF";

    private static final String DH_RFC_3526_MODP_8192_G = "02";

    /**
     * Last of the plain-only constants in this family. Like the others, it has no q.
     */
    public static final DHParameterSpec DH_RFC_3526_MODP_8192_parameters = dhParameterSpec(DH_RFC_3526_MODP_8192_P, DH_RFC_3526_MODP_8192_G);

    /**
     * p for the next family, written in the same grouped hex format and parsed through
     * dhParameterSpec(String, String).
     */
    private static final String DH_RFC_7919_FFDHE_2048_P =
            "FFFFFFFF FFFFFFFF ADF85458 A2BB4A9A AFDC5620 273D3CF1" +
                    " D8B9C583 CE2D3695 A9E13641 146433FB CC939DCE 249B3EF9" +
                    " 7D2FE363 630C75D8 F681B202 AEC4617A D3DF1ED5 D5FD6561" +
                    " 2433F51F 5F066ED0 85636555 3DED1AF3 B557135E 7F57C935" +
                    " 984F0C70 E0E68B77 E2A689DA F3EFE872 1DF158A1 36ADE735" +
                    " 30ACCA4F 483A797A BC0AB182 B324FB61 D108A94B B2C8E3FB" +
                    " B96ADAB7 60D7F468 1D4F42A3 DE394DF4 AE56EDE7 6372BB19" +
                    " 0B07A7C8 EE0A6D70 9E02FCE1 CDF7E2EC C03404CD 28342F61" +
                    " 9172FE9C E98583FF 8E4F1232 EEF28183 C3FE3B1B 4C6FAD73" +
                    " 3BB5FCBC 2EC22005 C58EF183 7D1683B2 C6F34A26 C1B2EFFA" +
                    " 886B4238 61285C97 FFFFFFFF FFFFFFFF";

    private static final String DH_RFC_7919_FFDHE_2048_G = "02";

    /**
     * Plain spec built from the hex p and g, with the optional prime test on p.
     */
    public static final DHParameterSpec DH_RFC_7919_FFDHE_2048_parameters = dhParameterSpec(DH_RFC_7919_FFDHE_2048_P, DH_RFC_7919_FFDHE_2048_G);

    /**
     * Derived from the plain spec just above: q is computed as (p - 1) / 2, and with the flag on q
     * is tested for primality. This must come after the plain spec is assigned; otherwise getP
     * would be read from a null reference during initialization.
     */
    public static final DHX942ParameterSpec DH_RFC_7919_FFDHE_2048_parametersX = dhx942ParameterSpec(DH_RFC_7919_FFDHE_2048_parameters);

    /**
     * p as grouped hex text for the 3072-named group.
     */
    private static final String DH_RFC_7919_FFDHE_3072_P =
            "FFFFFFFF FFFFFFFF ADF85458 A2BB4A9A AFDC5620 273D3CF1" +
                    " D8B9C583 CE2D3695 A9E13641 146433FB CC939DCE 249B3EF9" +
                    " 7D2FE363 630C75D8 F681B202 AEC4617A D3DF1ED5 D5FD6561" +
                    " 2433F51F 5F066ED0 85636555 3DED1AF3 B557135E 7F57C935" +
                    " 984F0C70 E0E68B77 E2A689DA F3EFE872 1DF158A1 36ADE735" +
                    " 30ACCA4F 483A797A BC0AB182 B324FB61 D108A94B B2C8E3FB" +
                    " B96ADAB7 60D7F468 1D4F42A3 DE394DF4 AE56EDE7 6372BB19" +
                    " 0B07A7C8 EE0A6D70 9E02FCE1 CDF7E2EC C03404CD 28342F61" +
                    " 9172FE9C E98583FF 8E4F1232 EEF28183 C3FE3B1B 4C6FAD73" +
                    " 3BB5FCBC 2EC22005 C58EF183 7D1683B2 C6F34A26 C1B2EFFA" +
                    " 886B4238 611FCFDC DE355B3B 6519035B BC34F4DE F99C0238" +
                    " 61B46FC9 D6E6C907 7AD91D26 91F7F7EE 598CB0FA C186D91C" +
                    " AEFE1309 85139270 B4130C93 BC437944 F4FD4452 E2D74DD3" +
                    " 64F2E21E 71F54BFF 5CAE82AB 9C9DF69E E86D2BC5 22363A0D" +
                    " ABC52197 9B0DEADA 1DBF9A42 D5C4484E 0ABCD06B FA53DDEF" +
                    " 3C1B20EE 3FD59D7C 25E41D2B 66C62E37 FFFFFFFF FFFFFFFF";

    private static final String DH_RFC_7919_FFDHE_3072_G = "02";

    /**
     * Plain spec from the hex text, built at class load.
     */
    public static final DHParameterSpec DH_RFC_7919_FFDHE_3072_parameters = dhParameterSpec(DH_RFC_7919_FFDHE_3072_P, DH_RFC_7919_FFDHE_3072_G);

    /**
     * X9.42 form carrying q = (p - 1) / 2, derived from the spec just above.
     */
    public static final DHX942ParameterSpec DH_RFC_7919_FFDHE_3072_parametersX = dhx942ParameterSpec(DH_RFC_7919_FFDHE_3072_parameters);

    /**
     * p as grouped hex text for the 4096-named group.
     */
    private static final String DH_RFC_7919_FFDHE_4096_P =
            "FFFFFFFF FFFFFFFF ADF85458 A2BB4A9A AFDC5620 273D3CF1" +
                    " D8B9C583 CE2D3695 A9E13641 146433FB CC939DCE 249B3EF9" +
                    " 7D2FE363 630C75D8 F681B202 AEC4617A D3DF1ED5 D5FD6561" +
                    " 2433F51F 5F066ED0 85636555 3DED1AF3 B557135E 7F57C935" +
                    " 984F0C70 E0E68B77 E2A689DA F3EFE872 1DF158A1 36ADE735" +
                    " 30ACCA4F 483A797A BC0AB182 B324FB61 D108A94B B2C8E3FB" +
                    " B96ADAB7 60D7F468 1D4F42A3 DE394DF4 AE56EDE7 6372BB19" +
                    " 0B07A7C8 EE0A6D70 9E02FCE1 CDF7E2EC C03404CD 28342F61" +
                    " 9172FE9C E98583FF 8E4F1232 EEF28183 C3FE3B1B 4C6FAD73" +
                    " 3BB5FCBC 2EC22005 C58EF183 7D1683B2 C6F34A26 C1B2EFFA" +
                    " 886B4238 611FCFDC DE355B3B 6519035B BC34F4DE F99C0238" +
                    " 61B46FC9 D6E6C907 7AD91D26 91F7F7EE 598CB0FA C186D91C" +
                    " AEFE1309 85139270 B4130C93 BC437944 F4FD4452 E2D74DD3" +
                    " 64F2E21E 71F54BFF 5CAE82AB 9C9DF69E E86D2BC5 22363A0D" +
                    " ABC52197 9B0DEADA 1DBF9A42 D5C4484E 0ABCD06B FA53DDEF" +
                    " 3C1B20EE 3FD59D7C 25E41D2B 669E1EF1 6E6F52C3 164DF4FB" +
                    " 7930E9E4 E58857B6 AC7D5F42 D69F6D18 7763CF1D 55034004" +
                    " 87F55BA5 7E31CC7A 7135C886 EFB4318A ED6A1E01 2D9E6832" +
                    " A907600A 918130C4 6DC778F9 71AD0038 092999A3 33CB8B7A" +
                    " 1A1DB93D 7140003C 2A4ECEA9 F98D0ACC 0A8291CD CEC97DCF" +
                    " 8EC9B55A 7F88A46B 4DB5A851 F44182E1 C68A007E 5E655F6A" +
                    " FFFFFFFF FFFFFFFF";

    private static final String DH_RFC_7919_FFDHE_4096_G = "02";

    /**
     * Plain spec from the hex text, built at class load.
     */
    public static final DHParameterSpec DH_RFC_7919_FFDHE_4096_parameters = dhParameterSpec(DH_RFC_7919_FFDHE_4096_P, DH_RFC_7919_FFDHE_4096_G);

    /**
     * X9.42 form derived from the plain spec above, following the same order rule as the 2048
     * pair.
     */
    public static final DHX942ParameterSpec DH_RFC_7919_FFDHE_4096_parametersX = dhx942ParameterSpec(DH_RFC_7919_FFDHE_4096_parameters);

    /**
     * p as grouped hex text for the 6144-named group.
     */
    private static final String DH_RFC_7919_FFDHE_6144_P =
            "FFFFFFFF FFFFFFFF ADF85458 A2BB4A9A AFDC5620 273D3CF1" +
                    " D8B9C583 CE2D3695 A9E13641 146433FB CC939DCE 249B3EF9" +
                    " 7D2FE363 630C75D8 F681B202 AEC4617A D3DF1ED5 D5FD6561" +
                    " 2433F51F 5F066ED0 85636555 3DED1AF3 B557135E 7F57C935" +
                    " 984F0C70 E0E68B77 E2A689DA F3EFE872 1DF158A1 36ADE735" +
                    " 30ACCA4F 483A797A BC0AB182 B324FB61 D108A94B B2C8E3FB" +
                    " B96ADAB7 60D7F468 1D4F42A3 DE394DF4 AE56EDE7 6372BB19" +
                    " 0B07A7C8 EE0A6D70 9E02FCE1 CDF7E2EC C03404CD 28342F61" +
                    " 9172FE9C E98583FF 8E4F1232 EEF28183 C3FE3B1B 4C6FAD73" +
                    " 3BB5FCBC 2EC22005 C58EF183 7D1683B2 C6F34A26 C1B2EFFA" +
                    " 886B4238 611FCFDC DE355B3B 6519035B BC34F4DE F99C0238" +
                    " 61B46FC9 D6E6C907 7AD91D26 91F7F7EE 598CB0FA C186D91C" +
                    " AEFE1309 85139270 B4130C93 BC437944 F4FD4452 E2D74DD3" +
                    " 64F2E21E 71F54BFF 5CAE82AB 9C9DF69E E86D2BC5 22363A0D" +
                    " ABC52197 9B0DEADA 1DBF9A42 D5C4484E 0ABCD06B FA53DDEF" +
                    " 3C1B20EE 3FD59D7C 25E41D2B 669E1EF1 6E6F52C3 164DF4FB" +
                    " 7930E9E4 E58857B6 AC7D5F42 D69F6D18 7763CF1D 55034004" +
                    " 87F55BA5 7E31CC7A 7135C886 EFB4318A ED6A1E01 2D9E6832" +
                    " A907600A 918130C4 6DC778F9 71AD0038 092999A3 33CB8B7A" +
                    " 1A1DB93D 7140003C 2A4ECEA9 F98D0ACC 0A8291CD CEC97DCF" +
                    " 8EC9B55A 7F88A46B 4DB5A851 F44182E1 C68A007E 5E0DD902" +
                    " 0BFD64B6 45036C7A 4E677D2C 38532A3A 23BA4442 CAF53EA6" +
                    " 3BB45432 9B7624C8 917BDD64 B1C0FD4C B38E8C33 4C701C3A" +
                    " CDAD0657 FCCFEC71 9B1F5C3E 4E46041F 388147FB 4CFDB477" +
                    " A52471F7 A9A96910 B855322E DB6340D8 A00EF092 350511E3" +
                    " 0ABEC1FF F9E3A26E 7FB29F8C 183023C3 587E38DA 0077D9B4" +
                    " 763E4E4B 94B2BBC1 94C6651E 77CAF992 EEAAC023 2A281BF6" +
                    " B3A739C1 22611682 0AE8DB58 47A67CBE F9C9091B 462D538C" +
                    " D72B0374 6AE77F5E 62292C31 1562A846 505DC82D B854338A" +
                    " E49F5235 C95B9117 8CCF2DD5 CACEF403 EC9D1810 C6272B04" +
                    " 5B3B71F9 DC6B80D6 3FDD4A8E 9ADB1E69 62A69526 D43161C1" +
                    " A41D570D 7938DAD4 A40E329C D0E40E65 FFFFFFFF FFFFFFFF";

    private static final String DH_RFC_7919_FFDHE_6144_G = "02";

    /**
     * Plain spec from the hex text, built at class load.
     */
    public static final DHParameterSpec DH_RFC_7919_FFDHE_6144_parameters = dhParameterSpec(DH_RFC_7919_FFDHE_6144_P, DH_RFC_7919_FFDHE_6144_G);

    /**
     * X9.42 form with the derived q. With the flag on, both p and q are prime-tested here.
     */
    public static final DHX942ParameterSpec DH_RFC_7919_FFDHE_6144_parametersX = dhx942ParameterSpec(DH_RFC_7919_FFDHE_6144_parameters);

    /**
     * p as grouped hex text for the 8192-named group, the longest in this family.
     */
    private static final String DH_RFC_7919_FFDHE_8192_P =
            "FFFFFFFF FFFFFFFF ADF85458 A2BB4A9A AFDC5620 273D3CF1" +
                    " D8B9C583 CE2D3695 A9E13641 146433FB CC939DCE 249B3EF9" +
                    " 7D2FE363 630C75D8 F681B202 AEC4617A D3DF1ED5 D5FD6561" +
                    " 2433F51F 5F066ED0 85636555 3DED1AF3 B557135E 7F57C935" +
                    " 984F0C70 E0E68B77 E2A689DA F3EFE872 1DF158A1 36ADE735" +
                    " 30ACCA4F 483A797A BC0AB182 B324FB61 D108A94B B2C8E3FB" +
                    " B96ADAB7 60D7F468 1D4F42A3 DE394DF4 AE56EDE7 6372BB19" +
                    " 0B07A7C8 EE0A6D70 9E02FCE1 CDF7E2EC C03404CD 28342F61" +
                    " 9172FE9C E98583FF 8E4F1232 EEF28183 C3FE3B1B 4C6FAD73" +
                    " 3BB5FCBC 2EC22005 C58EF183 7D1683B2 C6F34A26 C1B2EFFA" +
                    " 886B4238 611FCFDC DE355B3B 6519035B BC34F4DE F99C0238" +
                    " 61B46FC9 D6E6C907 7AD91D26 91F7F7EE 598CB0FA C186D91C" +
                    " AEFE1309 85139270 B4130C93 BC437944 F4FD4452 E2D74DD3" +
                    " 64F2E21E 71F54BFF 5CAE82AB 9C9DF69E E86D2BC5 22363A0D" +
                    " ABC52197 9B0DEADA 1DBF9A42 D5C4484E 0ABCD06B FA53DDEF" +
                    " 3C1B20EE 3FD59D7C 25E41D2B 669E1EF1 6E6F52C3 164DF4FB" +
                    " 7930E9E4 E58857B6 AC7D5F42 D69F6D18 7763CF1D 55034004" +
                    " 87F55BA5 7E31CC7A 7135C886 EFB4318A ED6A1E01 2D9E6832" +
                    " A907600A 918130C4 6DC778F9 71AD0038 092999A3 33CB8B7A" +
                    " 1A1DB93D 7140003C 2A4ECEA9 F98D0ACC 0A8291CD CEC97DCF" +
                    " 8EC9B55A 7F88A46B 4DB5A851 F44182E1 C68A007E 5E0DD902" +
                    " 0BFD64B6 45036C7A 4E677D2C 38532A3A 23BA4442 CAF53EA6" +
                    " 3BB45432 9B7624C8 917BDD64 B1C0FD4C B38E8C33 4C701C3A" +
                    " CDAD0657 FCCFEC71 9B1F5C3E 4E46041F 388147FB 4CFDB477" +
                    " A52471F7 A9A96910 B855322E DB6340D8 A00EF092 350511E3" +
                    " 0ABEC1FF F9E3A26E 7FB29F8C 183023C3 587E38DA 0077D9B4" +
                    " 763E4E4B 94B2BBC1 94C6651E 77CAF992 EEAAC023 2A281BF6" +
                    " B3A739C1 22611682 0AE8DB58 47A67CBE F9C9091B 462D538C" +
                    " D72B0374 6AE77F5E 62292C31 1562A846 505DC82D B854338A" +
                    " E49F5235 C95B9117 8CCF2DD5 CACEF403 EC9D1810 C6272B04" +
                    " 5B3B71F9 DC6B80D6 3FDD4A8E 9ADB1E69 62A69526 D43161C1" +
                    " A41D570D 7938DAD4 A40E329C CFF46AAA 36AD004C F600C838" +
                    " 1E425A31 D951AE64 FDB23FCE C9509D43 687FEB69 EDD1CC5E" +
                    " 0B8CC3BD F64B10EF 86B63142 A3AB8829 555B2F74 7C932665" +
                    " CB2C0F1C C01BD702 29388839 D2AF05E4 54504AC7 8B758282" +
                    " 2846C0BA 35C35F5C 59160CC0 46FD8251 541FC68C 9C86B022" +
                    " BB709987 6A460E74 51A8A931 09703FEE 1C217E6C 3826E52C" +
                    " 51AA691E 0E423CFC 99E9E316 50C1217B 624816CD AD9A95F9" +
                    " D5B80194 88D9C0A0 A1FE3075 A577E231 83F81D4A 3F2FA457" +
                    " 1EFC8CE0 BA8A4FE8 B6855DFE 72B0A66E DED2FBAB FBE58A30" +
                    " FAFABE1C 5D71A87E 2F741EF8 C1FE86FE A6BBFDE5 30677F0D" +
                    " 97D11D49 F7A8443D 0822E506 A9F4614E 011E2A94 838FF88C" +
                    " D68C8BB7 C5C6424C FFFFFFFF FFFFFFFF";

    private static final String DH_RFC_7919_FFDHE_8192_G = "02";

    /**
     * Plain spec from the hex text, built at class load.
     */
    public static final DHParameterSpec DH_RFC_7919_FFDHE_8192_parameters = dhParameterSpec(DH_RFC_7919_FFDHE_8192_P, DH_RFC_7919_FFDHE_8192_G);

    /**
     * X9.42 form with q derived from p. It is the last spec built before the aliases.
     */
    public static final DHX942ParameterSpec DH_RFC_7919_FFDHE_8192_parametersX = dhx942ParameterSpec(DH_RFC_7919_FFDHE_8192_parameters);

    /**
     * These short names are the same object references as the longer-named constants, not new
     * specs, so == holds between each pair.
     */
    public static final DHParameterSpec MODP_2048 = DH_RFC_3526_MODP_2048_parameters;
    public static final DHParameterSpec MODP_3072 = DH_RFC_3526_MODP_3072_parameters;
    public static final DHParameterSpec MODP_4096 = DH_RFC_3526_MODP_4096_parameters;
    public static final DHParameterSpec MODP_6144 = DH_RFC_3526_MODP_6144_parameters;
    public static final DHParameterSpec MODP_8192 = DH_RFC_3526_MODP_8192_parameters;

    /**
     * These aliases point at the X9.42 variants, so code that reads them gets a spec carrying q,
     * while the MODP aliases above carry only p and g.
     */
    public static final DHX942ParameterSpec FFDHE_2048 = DH_RFC_7919_FFDHE_2048_parametersX;
    public static final DHX942ParameterSpec FFDHE_3072 = DH_RFC_7919_FFDHE_3072_parametersX;
    public static final DHX942ParameterSpec FFDHE_4096 = DH_RFC_7919_FFDHE_4096_parametersX;
    public static final DHX942ParameterSpec FFDHE_6144 = DH_RFC_7919_FFDHE_6144_parametersX;
    public static final DHX942ParameterSpec FFDHE_8192 = DH_RFC_7919_FFDHE_8192_parametersX;

    /**
     * Lookup table from group name to spec. It is filled only in the static block below and then
     * only read through getDHParameterSpec.
     */
    private final static Map<String, DHParameterSpec> map;

    static {
        // LinkedHashMap keeps insertion order, so any iteration over the map visits the MODP
        // entries first, then the ffdhe entries, in ascending size.
        map = new LinkedHashMap<>();

        // Keys use uppercase with a hyphen. Lookups are exact and case-sensitive, so "modp-2048"
        // or "MODP2048" finds nothing.
        map.put("MODP-2048", MODP_2048);
        map.put("MODP-3072", MODP_3072);
        map.put("MODP-4096", MODP_4096);
        map.put("MODP-6144", MODP_6144);
        map.put("MODP-8192", MODP_8192);

        // These keys use lowercase with no hyphen, and each value is the X9.42 spec with q, stored
        // under the DHParameterSpec value type.
        map.put("ffdhe2048", FFDHE_2048);
        map.put("ffdhe3072", FFDHE_3072);
        map.put("ffdhe4096", FFDHE_4096);
        map.put("ffdhe6144", FFDHE_6144);
        map.put("ffdhe8192", FFDHE_8192);
    }

    /**
     * Plain Map.get: an unknown name, or one with different case or punctuation, returns null
     * rather than throwing. A null name also returns null, because LinkedHashMap accepts null
     * keys. The caller receives the shared constant instance, not a new spec.
     */
    public static DHParameterSpec getDHParameterSpec(String name) {
        return map.get(name);
    }

}
