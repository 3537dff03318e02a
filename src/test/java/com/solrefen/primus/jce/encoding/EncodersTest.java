/*
 * Exercises the encoding utilities in two ways: as filters, with MainOutput.withInput feeding
 * bytes to standard input and flags choosing the direction, and as static methods. Hex, Base58 and
 * Base58Check round trips are checked against fixed strings, followed by DER parsing, PEM
 * wrapping, JSON lookup, key check values, OID forms and xpub dumps.
 * HexBytesEncoding.decodeCompact turns hex strings into bytes throughout, so most expected values
 * are written in hex.
 */
package com.solrefen.primus.jce.encoding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrefen.primus.jce.MainOutput;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class EncodersTest {

    /**
     * Test input is plain ASCII, so each character becomes exactly one byte.
     */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Bitcoin address of the well-known hash160 010966...3bee with version 0. */
    private static final String ADDRESS = "16UwLL9Risc3QfPqBUvKofHmBQ7wMtjvM";
    private static final String HASH160 = "010966776006953d5567439e5e39f86a0d273bee";

    @Test
    void filtersEncodeAndDecodeStandardInput() throws Exception {
        // "-e" encodes with a space between bytes and a final newline, "-c" drops the spaces, and
        // "-d" decodes the spaced form back without adding a newline.
        assertEquals("68 69\n", MainOutput.withInput(HexBytesEncoding::main, ascii("hi"), "-e"));
        assertEquals("6869\n", MainOutput.withInput(HexBytesEncoding::main, ascii("hi"), "-e", "-c"));
        assertEquals("hi", MainOutput.withInput(HexBytesEncoding::main, ascii("68 69\n"), "-d"));

        assertEquals("Cn8eVZg\n", MainOutput.withInput(Base58::main, ascii("hello"), "-e"));
        assertEquals("hello", MainOutput.withInput(Base58::main, ascii("Cn8eVZg\n"), "-d"));

        // "-h" makes the Base58Check filter read and write hex text, so the 20-byte hash and the
        // address convert in both directions.
        assertEquals(ADDRESS + "\n", MainOutput.withInput(Base58Check::main, ascii(HASH160 + "\n"), "-e", "-h"));
        assertEquals(HASH160 + "\n", MainOutput.withInput(Base58Check::main, ascii(ADDRESS + "\n"), "-d", "-h"));
        // "-v5" picks version 5 instead of the version 0 the address above uses. Without "-h" the
        // raw input bytes are encoded.
        assertEquals("Jd3uZANDUBu3E\n", MainOutput.withInput(Base58Check::main, ascii("hello"), "-e", "-v5"));

        // Each size flag reverses the byte order within groups of that many bytes. So 01020304 in
        // two-byte groups gives 02010403, and as one four-byte group gives 04030201.
        assertEquals("02010403\n04030201\n", MainOutput.of(EndianessInverter::main, "-2", "-4", "01020304"));
    }

    @Test
    void base58CheckRefusesAChangedCharacterAndAnotherVersion() {
        assertArrayEquals(HexBytesEncoding.decodeCompact(HASH160), Base58Check.decode(ADDRESS));
        // The 'c' at index 10 becomes 'T'. The result is still valid Base58, so the checksum
        // comparison is what rejects it.
        final String changed = ADDRESS.substring(0, 10) + 'T' + ADDRESS.substring(11);
        assertEquals("bad fingerprint", assertThrows(IllegalArgumentException.class, () -> Base58Check.decode(changed)).getMessage());
        // The second argument demands version 5, which the version 0 address does not carry.
        assertEquals("bad version", assertThrows(IllegalArgumentException.class, () -> Base58Check.decode(ADDRESS, 5)).getMessage());
    }

    @Test
    void derObjectParsesAKnownDer() throws Exception {
        // SEQUENCE { INTEGER 1, INTEGER 255, NULL }
        final String der = "3009020101020200ff0500";
        // Compact output lists the elements of a sequence between brackets, each as its type name
        // and hex content, with "-" for the empty NULL content.
        assertEquals("[ INTEGER 01 INTEGER 00ff NULL - ]\n", MainOutput.of(DERObject::main, der));
        // Main accepts the DER as hex or as Base64 and prints the same tree either way.
        assertEquals(MainOutput.of(DERObject::main, der),
                MainOutput.of(DERObject::main, Base64.getEncoder().encodeToString(HexBytesEncoding.decodeCompact(der))));
        // "-n" switches to one element per line, tab-indented, with a blank line after the tree.
        assertEquals("[\n\tINTEGER 01\n\tINTEGER 00ff\n\tNULL -\n]\n\n", MainOutput.of(DERObject::main, "-n", der));
        // Tag 06 with length 08 is an OBJECT IDENTIFIER. getOid returns only the eight content
        // bytes, without the tag and length.
        assertArrayEquals(HexBytesEncoding.decodeCompact("2a8648ce3d030107"), DERObject.valueOf(HexBytesEncoding.decodeCompact("06082a8648ce3d030107")).getOid());
        // The header claims nine content bytes but only four follow, so parsing must fail rather
        // than read past the end.
        assertThrows(DEREncodingException.class, () -> DERObject.valueOf(HexBytesEncoding.decodeCompact("300902010102")));
    }

    @Test
    void pemTextGoesThroughDerObject() throws Exception {
        // The single DER block 3003020107, a sequence holding INTEGER 7, is Base64-encoded as
        // MAMCAQc= between BEGIN and END lines that carry the given label.
        final String pem = Pem.encode(new byte[][] {HexBytesEncoding.decodeCompact("3003020107")}, "TEST");
        assertEquals("-----BEGIN TEST-----\nMAMCAQc=\n-----END TEST-----\n", pem);
        // as the shell passes "$(cat file)": no newline after the END line
        assertEquals("[ INTEGER 07 ]\n", MainOutput.of(Pem::main, pem.trim()));
        // With "-", main reads PEM text from standard input and parses every block it finds, here
        // two in a row.
        assertEquals("[\n\tINTEGER 07\n]\n\n".repeat(2), MainOutput.withInput(Pem::main, ascii(pem + pem), "-n", "-"));
    }

    @Test
    void pemAndJsonTextKeepEveryPartAndEndCleanly() throws Exception {
        final String pem = Pem.encode(new byte[][] {HexBytesEncoding.decodeCompact("3003020107")}, "TEST");
        // reduce drops the leading note and the unmatched END line, and keeps both complete blocks
        // unchanged.
        assertEquals(pem + pem, Pem2.reduce("note\n-----END OLD-----\n" + pem + pem));

        // Keys and values need no quotes in this JSON. findXchain finds the object holding k:v,
        // and findStringX then finds "mid" one level above it, so the chain reaches enclosing
        // objects.
        final JsonX json = new JsonX(Json.valueOf("{top:1,a:{mid:2,b:{k:v}}}"));
        assertEquals("2", json.findXchain("k", "v").findStringX("mid"));
        // Input that ends before an object closes, or before a value, must raise ParseException.
        assertThrows(ParseException.class, () -> Json.valueOf("{a:{k:v}"));
        assertThrows(ParseException.class, () -> Json.valueOf("{a:"));
    }

    @Test
    void checkValuesAndIdsTakeEveryForm() throws Exception {
        // Sixteen bytes form a two-key triple DES key, so all three algorithm names below must
        // give the same check value.
        final byte[] two = HexBytesEncoding.decodeCompact("0123456789abcdeffedcba9876543210");
        final String kcv = Kcv.kcv(new SecretKeySpec(two, "DESede"));
        assertEquals(kcv, Kcv.kcv(new SecretKeySpec(two, "DDEA")));
        assertEquals(kcv, Kcv.kcvtdeacbc(new SecretKeySpec(two, "TDEA"), Kcv.DEFAULT_KCV_LENGTH, null));
        assertFalse(ExternalKeysIdEncoding.looksLike("01234567-"));
    }

    @Test
    void oidsConvertBetweenDottedHexAndCommaForms() throws Exception {
        // Called with no arguments, main runs its built-in checks.
        OidEnc.main(); // the self-test
        // Each argument converts to the other form: dotted to DER hex, and hex to dotted. The
        // brace form lists decimal bytes, so 43, 101, 111 becomes 2b656f.
        assertEquals("2a8648ce3d030107\n1.3.132.0.10\n2b656f\n",
                MainOutput.of(OidEnc::main, "1.2.840.10045.3.1.7", "2b8104000a", "{43, 101, 111}"));
    }

    @Test
    void xpubShowsTheBip32Fields() throws Exception {
        // BIP-32 test vector 1, chain m/0H
        final String xpub = "xpub68Gmy5EdvgibQVfPdqkBBCHxA5htiqg55crXYuXoQRKfDBFA1WEjWgP6LHhwBZeNK1VTsfTFUHCdrfp1bgwQ9xv5ski8PX9rL2dZXvgGDnw";
        // Without "-dump", only the magic name and the depth are printed.
        assertEquals("magic xpub depth 1\n", MainOutput.of(Xpub::main, xpub));
        // childnumber is printed as a signed int, so the hardened index 0H, 0x80000000, shows as
        // -2147483648.
        assertEquals("magic: 0488b21e\ndepth: 1\nparentfingerprint: 3442193e\nchildnumber: -2147483648\n"
                + "chaincode: 47fdacbd0f1097043b78c63c20c34ef4ed9a111d980047ad16282c7ae6236141\n"
                + "keydata: 035a784662a4a20a65bf6aab9ae98a6c068a81c52e4b032c0fb5400c706cfccc56\n\n",
                MainOutput.of(Xpub::main, "-dump", xpub));
    }
}
