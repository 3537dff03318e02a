/*
 * Checks the main methods of the command and status tables: C-style header dumps, name
 * translation, enumerations, and status lookup by number or by name, with PKCS#11 and errno names
 * as fallbacks. Each check compares captured output against fixed lines, so the spacing of the
 * dumps matters.
 */
package com.solrefen.primus.jce.spi0;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.MainOutput;

import org.junit.jupiter.api.Test;

class LocalTablesTest {

    @Test
    void commandTableDumpsAndTranslatesBothWays() throws Exception {
        final String header = MainOutput.of(JceCommands::main);
        assertTrue(header.startsWith("// part of unixCommands.hpp"), header);
        // Each enum line pads the name to a fixed column and ends with the numeric code as a
        // comment.
        assertTrue(header.contains("   CommandAsymmetricSignInit,                      //1\n"));
        // Protocol commands start at 0x1000 and continue by implicit increment.
        assertTrue(header.contains("   ProtocolCommand = 0x1000,\n   CommandLoginRequest,"));
        // jcecode(4) is unused, so the enum gets a filler to keep its implicit numbering
        assertTrue(header.contains("   CommandCurrentlyUnused_4,                       //4\n   CommandHello,"));

        // translate works in both directions: Status and CommandGetDeviceInfo each print the
        // other, and an unknown name prints itself.
        assertEquals("CommandGetDeviceInfo\nStatus\nNoSuchCommand\n",
                MainOutput.of(JceCommands::main, "translate", "Status", "CommandGetDeviceInfo", "NoSuchCommand"));

        // enumerate prints one name per line, and enumeratecc prints one comma-separated line per
        // command. Both list the same 246 entries.
        final String[] names = MainOutput.of(JceCommands::main, "enumerate").split("\n");
        final String[] csv = MainOutput.of(JceCommands::main, "enumeratecc").split("\n");
        assertEquals(246, names.length);
        assertEquals(names.length, csv.length);
        assertEquals("SignatureInitSign", names[0]);
        // The CSV line pairs CommandGetDeviceInfo with the code of STATUS, so the two names share
        // one number.
        assertTrue(java.util.Arrays.asList(csv).contains("CommandGetDeviceInfo," + JceCommands.STATUS + ",Status"));
    }

    @Test
    void statusCodesAreLookedUpByNumberAndByName() throws Exception {
        final int loginFailed = StatusIds.LOGIN_FAILED;
        // The int is negative because its top bit is set, so main prints the signed decimal form
        // followed by the hex.
        assertEquals(0x8000000b, loginFailed);
        final String line = "LoginFailed: " + loginFailed + " 0x8000000b LoginFailed\n";
        assertEquals(line, MainOutput.of(StatusIds::main, "LoginFailed"));
        // A numeric argument gives the same line as the name, with the number as the label before
        // the colon.
        assertEquals(line.replace("LoginFailed:", loginFailed + ":"), MainOutput.of(StatusIds::main, String.valueOf(loginFailed)));
        // PKCS#11 codes and errno names are the fallbacks; unknown names print only the argument
        assertEquals("CANCEL: 1 0x1 PKCS#11: CANCEL\n", MainOutput.of(StatusIds::main, "CANCEL"));
        // ENOENT maps to 0xc0000002, printed in decimal as -1073741822, followed by errno 2 and
        // its text.
        assertEquals("ENOENT: -1073741822 0xc0000002 errno: system#2 ENOENT (No such file or directory)\n",
                MainOutput.of(StatusIds::main, "ENOENT"));
        assertEquals("bogus:\n", MainOutput.of(StatusIds::main, "bogus"));

        // Without arguments, main prints the status table as C defines, with the error codes given
        // relative to SOLREFEN_ERROR_BASE.
        final String defines = MainOutput.of(StatusIds::main);
        assertTrue(defines.startsWith("#define ERR_OK                            0 //No error\n"), defines);
        assertTrue(defines.contains("#define ERR_LOGIN_FAILED                  (SOLREFEN_ERROR_BASE + 0x0000000B)\n"));

        // Each PKCS#11 code prints in decimal and hex, followed by its text and name.
        final String p11 = MainOutput.of(Pkcs11StatusIds::main);
        assertTrue(p11.startsWith("0 (0x0): Ok (OK)\n1 (0x1): PKCS#11: CANCEL (CANCEL)\n"), p11);
    }

    @Test
    void sunObjectsListsTheJdkProvidersUsed() throws Exception {
        // The output is Java source for an array of the JDK provider names, from SUN through
        // SunJCE.
        final String out = MainOutput.of(SunObjects::main);
        assertTrue(out.contains("private final static String[] SUN_PROVIDER_NAMES = {\n\t\"SUN\",\n"), out);
        assertTrue(out.contains("\t\"SunJCE\",\n};"), out);
    }
}
