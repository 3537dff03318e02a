package com.solrefen.primus.jce.monitoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Last-resort host facts from the Windows registry, read with the system's reg tool. Anywhere
 * else, and whenever the value can't be read, the answer is null.
 */
public class PreferencesRegistry
{
    private static final String COMPUTER_NAME_KEY = "HKLM\\SYSTEM\\CurrentControlSet\\Control\\ComputerName\\ComputerName";
    private static final String COMPUTER_NAME_VALUE = "ComputerName";
    private static final String MACHINE_GUID_KEY = "HKLM\\SOFTWARE\\Microsoft\\Cryptography";
    private static final String MACHINE_GUID_VALUE = "MachineGuid";

    private PreferencesRegistry()
    {
    }

    public static String getPreferencesRegistryComputerName()
    {
        return getRegistryString(COMPUTER_NAME_KEY, COMPUTER_NAME_VALUE);
    }

    public static String getPreferencesRegistryMachineGuid()
    {
        return getRegistryString(MACHINE_GUID_KEY, MACHINE_GUID_VALUE);
    }

    private static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * Reads a REG_SZ value. reg prints it as a line "    name    REG_SZ    data"; the data is what
     * follows the type.
     */
    private static String getRegistryString(String key, String value)
    {
        if (!isWindows()) return null;
        try {
            Process p = new ProcessBuilder("reg", "query", key, "/v", value).redirectErrorStream(true).start();
            try (InputStream ps = p.getInputStream();
                 BufferedReader br = new BufferedReader(PrintStreamFactory.inputStreamReaderFor(ps))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String t = line.trim();
                    if (!t.startsWith(value)) continue;
                    int i = t.indexOf("REG_SZ");
                    if (i == -1) continue;
                    String data = t.substring(i + "REG_SZ".length()).trim();
                    return data.isEmpty() ? null : data;
                }
                return null;
            } finally {
                p.waitFor();
            }
        } catch (IOException|InterruptedException|RuntimeException e) {
            UnixTools.printException(e);
            return null;
        }
    }
}
