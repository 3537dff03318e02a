/*
 * Compares the C header text printed by the HSM-side enum and flag classes with fixed fragments.
 * It also checks the three output forms of the EC curve list and the two Edwards curve lists.
 * assertContains reports a missing fragment together with the whole output.
 */
package com.solrefen.primus.jce.spi2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.MainOutput;

import org.junit.jupiter.api.Test;

class EnumDumpsTest {

    /**
     * The loop stops at the first missing part and prints it with the full output, so the
     * difference is visible.
     */
    private static void assertContains(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + " not in:\n" + out);
        }
    }

    @Test
    void headerDumpsPrintTheirEnumsAndFlags() throws Exception {
        // The enum header starts with its source file name, gives the first member an explicit 0,
        // and lets the members after it increment implicitly.
        assertContains(MainOutput.of(HsmMethods::main), "// crypto_enums.h\nenum e_method : uint32_t {\n   metRsaNoneSha2Pss224 = 0,\n   metRsaNoneSha2Pss256,\n", "\n};\n");
        assertContains(MainOutput.of(KeyTypes::main), "enum e_objType : uint32_t {\n   typeNotSpecified = 0,\n   typePrivateKey,\n");
        assertContains(MainOutput.of(KeyFields::main), "enum e_fieldId : uint32_t {\n   fieldInvalid = 0x0,\n   fieldId = 0x1,\n");
        // algNotSpecified closes the list with an explicit -2.
        assertContains(MainOutput.of(KeyAlgorithmTypes::main), "enum e_algorithms : uint32_t {\n   algRsa = 0,\n   algDsa,\n", "   algNotSpecified = -2,\n};");
        assertContains(MainOutput.of(CryptoCurrencies::main), "enum e_currency : uint32_t {\n   cryptoCurrencyNotSpecified = 0,\n   cryptoCurrencyBitcoin,\n", "   cryptoCurrencyCardano,\n};");
        // Attribute flags print as hex defines under crypto_flags.h, from 0x1 up to 0x800.
        assertContains(MainOutput.of(KeyAttributes::main), "// crypto_flags.h\n", "#define ACCESS_SENSITIVE   (0x1)\n", "#define CAPABILITY_SIGN_RECOVER (0x800)\n");
        assertContains(MainOutput.of(UserFlags::main), "#define USER_INFO_FLAG_IMPORT                  (0x00001)\n", "#define USER_INFO_FLAG_XMSS                    (0x1000000)\n");
    }

    @Test
    void curveListsInTheirThreeForms() throws Exception {
        final String names = MainOutput.of(EccCurves::main);
        // "-n" is the default form, one curve name per line, sixteen in all.
        assertEquals(names, MainOutput.of(EccCurves::main, "-n"));
        assertEquals(16, names.split("\n").length);
        assertTrue(names.startsWith("secp224k1\nsecp224r1\nsecp256k1\n"), names);
        // consecutive values use the implicit increment, a gap gets an explicit value
        assertContains(MainOutput.of(EccCurves::main, "-c"), "enum e_ecCurve : uint32_t {\n   curveSecp224k1 = 0,\n   curveSecp224r1,\n", "   ecCurveUserDefined = 65\n};\n");
        // the OIDs come from the JDK's EC parameters; curves it lacks become comment lines
        assertContains(MainOutput.of(EccCurves::main, "-o"),
                "private static byte[] OID_EC_SECP256R1 = HexBytesEncoding.decodeCompact(\"2a8648ce3d030107\"); // secp256r1\n",
                "private static byte[] OID_EC_SECP256K1 = HexBytesEncoding.decodeCompact(\"2b8104000a\"); // secp256k1\n",
                "// CurveUserDefinedCustom: ");
        // The two Edwards lists differ in names and order, so each is compared whole.
        assertEquals("ed25519\ncurve25519\ned25519sha3\ned448\ncurve448\n", MainOutput.of(EdCurves::main));
        assertEquals("ed25519sha2\ned25519sha3\nx25519\ned448\nx448\n", MainOutput.of(EdCurves2::main));
    }
}
