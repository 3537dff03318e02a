/*
 * Gathers identifying facts about the running host and process (node name, machine id, program
 * name, process id, IP addresses and MAC addresses) for monitoring. Each public getter tries a
 * chain of sources in a fixed order and returns the first non-null answer, or null when every
 * source fails. The sources are the JVM runtime name, external commands, files under /etc and
 * /proc, the network interface list, and PreferencesRegistry. Failures are caught at each step and
 * passed to printException, which prints them only when the UnixTools.printExceptions
 * configuration flag is set. Nothing is cached, so every call redoes its lookups, and main prints
 * each result for a quick check on a machine.
 */
package com.solrefen.primus.jce.monitoring;

import com.solrefen.primus.jce.file.FileStreams;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.tcp.IpAddr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;

public class UnixTools
{
    /**
     * Read once when the class is initialised, so changing the property afterwards has no effect;
     * it defaults to false, which keeps lookup failures silent.
     */
    static final boolean printExceptions=PrimusJceConfiguration.getBooleanProperty("UnixTools.printExceptions",
            false);
    static void printException(Throwable t)
    {
        // Null throwables are ignored, and output goes to standard out rather than standard error.
        if (printExceptions && t!=null) {
            System.out.println(t);
            t.printStackTrace(System.out);
        }
    }

    /**
     * Sources run from cheapest to most external: the host part of the JVM runtime name, `uname
     * -n`, `hostname`, the first line of /etc/hostname, then PreferencesRegistry. For a runtime
     * name of "4321@build01" the first step already returns "build01", so no process is started.
     */
    public static String getLocalNodeName()
    {
        String vmid = getMXBeanInfo()[0];
        if (vmid != null) return vmid;
        String nodename = getNodeName();
        if (nodename != null) return nodename;
        String hostname = getHostName();
        if (hostname != null) return hostname;
        String etchostname = getEtcHostName();
        if (etchostname != null) return etchostname;
        String preferencesregistrycomputername
                = PreferencesRegistry.getPreferencesRegistryComputerName();
        if (preferencesregistrycomputername != null) return preferencesregistrycomputername;
        return null;
    }

    /**
     * Both run an external command and keep only its first output line, giving null if the command
     * cannot start or prints nothing.
     */
    public static String getNodeName() { return getToolsOneLineOutput("/bin/uname -n"); }
    public static String getHostName() { return getToolsOneLineOutput("/bin/hostname"); }
    /**
     * Only the first line of the file is returned, untrimmed; a missing or unreadable file yields
     * null rather than an exception.
     */
    public static String getEtcHostName()
    {
        try {
            try (InputStream is = FileStreams.inputStream("/etc/hostname")) {
                return getOneLine(is);
            }
        } catch (IOException|RuntimeException e) {
            printException(e);
            return null;
        }
    }
    /**
     * Prefers /etc/machine-id and falls back to PreferencesRegistry; the result is null when
     * neither gives a value.
     */
    public static String getMachineId()
    {
        String etcmachineid = getEtcMachineId();
        if (etcmachineid != null) return etcmachineid;
        String preferencesregistrymachineguid = PreferencesRegistry.getPreferencesRegistryMachineGuid();
        if (preferencesregistrymachineguid != null) return preferencesregistrymachineguid;
        return null;
    }
    public static String getEtcMachineId()
    {
        try {
            try (InputStream is = FileStreams.inputStream("/etc/machine-id")) {
                return getOneLine(is);
            }
        } catch (IOException|RuntimeException e) {
            printException(e);
            return null;
        }
    }

    /**
     * Index 0 feeds getLocalNodeName and index 1 feeds getPid. A name without '@', or a runtime
     * failure, gives {null, null}, so both indexes stay valid for callers. An '@' at the very end
     * gives an empty host string, which callers accept because it is not null.
     */
    private static String[] getMXBeanInfo()
    {
        try {
            String s = ManagementFactory.getRuntimeMXBean().getName();
            // typically pid@hostname; returns {hostname, pid}
            int at = s.indexOf('@');
            if (at!=-1) return  new String[]{ s.substring(at+1), s.substring(0,at)};
        } catch (RuntimeException e) {
            printException(e);
        }
        return new String[]{null, null};
    }

    /**
     * Runtime.exec(String) splits the command on whitespace, so "/bin/uname -n" runs uname with
     * one argument. The first line is read before waitFor runs in the finally block, so the
     * process is waited for even if reading fails. The exit status is not consulted, so any
     * printed first line is returned.
     */
    private static String getToolsOneLineOutput(String tool)
    {
        try {
            Process p = Runtime.getRuntime().exec(tool);
            try (InputStream ps = p.getInputStream()) {
                return getOneLine(ps);
            } finally {
                p.waitFor();
            }
        } catch (IOException|InterruptedException|RuntimeException e) {
            printException(e);
            return null;
        }
    }

    /**
     * Closing the reader closes the given stream as well. readLine gives the line without its
     * terminator, or null for empty input.
     */
    private static String getOneLine(InputStream is)
    {
        try {
            try (BufferedReader br = new BufferedReader(PrintStreamFactory.inputStreamReaderFor(is))) {
                return br.readLine();
            }
        } catch (IOException|RuntimeException e) {
            printException(e);
            return null;
        }
    }

    /**
     * /proc/self/exe resolves to this process's executable, so the result is its file name, e.g.
     * "/opt/jdk/bin/java" gives "java"; it is null where /proc is absent.
     */
    public static String getProgramName()
    {
        return getLastPart(getLinkedEntry("/proc/self/exe"));
    }

    /**
     * The fallback resolves /proc/self, which links to /proc/<pid>, so the last path part is the
     * pid as text.
     */
    public static String getPid()
    {
        String vmpid = getMXBeanInfo()[1];
        if (vmpid != null) return vmpid;
        String pidfile = getLastPart(getLinkedEntry("/proc/self"));
        if (pidfile != null) return pidfile;
        return null;
    }

    /**
     * toRealPath follows symbolic links to the final target; a nonexistent entry raises an
     * exception, which is mapped to null.
     */
    private static String getLinkedEntry(String entry)
    {
        try {
            return Paths.get(entry).toRealPath().toString();
        } catch (IOException|RuntimeException e) {
            printException(e);
            return null;
        }
    }

    /**
     * Null passes through as null, and a string without '/' is returned whole; for example,
     * "/proc/4321" gives "4321".
     */
    private static String getLastPart(String s)
    {
        int slash = s==null ? -1 : s.lastIndexOf('/');
        return slash==-1 ? s : s.substring(slash+1);
    }

    /**
     * Joins addresses with commas and no spaces, in the order gathered; an empty address array
     * yields an empty string.
     */
    public static String getIpAddresses()
    {
        StringBuilder sb = new StringBuilder();
        for (InetAddress a : getIpAddresses0()) {
            if (sb.length() > 0) sb.append(",");
            sb.append(a.getHostAddress());
        }
        return sb.toString();
    }

    /**
     * Only an exception moves on to the next source: the interface scan, then resolving the local
     * node name through IpAddr, then InetAddress.getLocalHost, and finally the loopback address,
     * so the result is never null. A scan that succeeds but finds no usable address returns an
     * empty array without trying the fallbacks.
     */
    private static InetAddress[] getIpAddresses0()
    {
        try {
            return getIpAddressesByNetworkInterfaces();
        } catch (SocketException|RuntimeException e) {
            printException(e);
            try {
                return IpAddr.getAllByName(getLocalNodeName());
            } catch (UnknownHostException|RuntimeException ee) {
                printException(ee);
                try {
                    return new InetAddress[]{ InetAddress.getLocalHost() };
                } catch (UnknownHostException|RuntimeException eee) {
                    printException(eee);
                    return new InetAddress[]{ InetAddress.getLoopbackAddress() };
                }
            }
        }
    }

    /**
     * Index 0 of the shared scan result holds the InetAddress array.
     */
    private static InetAddress[] getIpAddressesByNetworkInterfaces() throws SocketException
    {
        return (InetAddress[])getByNetworkInterfaces()[0];
    }

    /**
     * One pass over the interfaces fills both sets, and the result pairs them as {InetAddress[],
     * Mac[]} so that address and MAC callers share the same filtering. Each caller runs its own
     * scan.
     */
    private static Object[] getByNetworkInterfaces() throws SocketException
    {
        LinkedHashSet<InetAddress> adds = new LinkedHashSet<>();
        LinkedHashSet<Mac> macs = new LinkedHashSet<>();
        Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
        while (nifs.hasMoreElements()) {
            NetworkInterface nif = nifs.nextElement();
            // Loopback and down interfaces contribute neither addresses nor MACs.
            if (nif.isLoopback() || !nif.isUp()) continue;
            boolean didadd = false;
            Enumeration<InetAddress> nifadds = nif.getInetAddresses();
            while (nifadds.hasMoreElements()) {
                InetAddress nifaddr = nifadds.nextElement();
                // Wildcard, link-local and loopback addresses are dropped, so an interface holding
                // only those counts as not contributing.
                if (nifaddr.isAnyLocalAddress() ||
                        nifaddr.isLinkLocalAddress() ||
                        nifaddr.isLoopbackAddress()) continue;
                adds.add(nifaddr);
                didadd = true;
            }
            // A MAC is recorded only for an interface that contributed at least one address and
            // has a hardware address. The set keeps first-seen order and drops repeated hardware
            // addresses.
            if (didadd) {
                byte[] hw = nif.getHardwareAddress();
                if (hw != null) macs.add(new Mac(hw));
            }
        }
        return new Object[]{adds.toArray(new InetAddress[0]), macs.toArray(new Mac[0])};
    }

    /**
     * Wraps a hardware address so the LinkedHashSet compares contents rather than array identity.
     * The constructor clones the array, so later changes to the caller's array cannot alter set
     * membership.
     */
    private static class Mac
    {
        private final byte[] mac;
        Mac(byte[] mac) { this.mac = mac==null ? null : mac.clone(); }
        @Override public boolean equals(Object that)
        {
            if (that==this) return true;
            if (that==null) return false;
            // Requiring the exact same class keeps equals symmetric if a subclass ever appears.
            if (that.getClass() != getClass()) return false;
            return Arrays.equals(mac, ((Mac)that).mac);
        }
        @Override public int hashCode()
        {
            return Arrays.hashCode(mac);
        }
        /**
         * Prints lowercase two-digit hex bytes joined by colons, e.g. {0x0A, (byte)0xFF} becomes
         * "0a:ff".
         */
        @Override public String toString()
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) sb.append(":");
                // Masking with 0xff stops sign extension: (byte)0xFF alone is -1 and would print
                // as "ffffffff".
                String h = Integer.toHexString(b&0xff);
                // Pads single-digit values so that 0x0A prints "0a" rather than "a".
                if (h.length() == 1) sb.append("0");
                sb.append(h);
            }
            return sb.toString();
        }
    }

    /**
     * Returns null when the interface scan throws, and an empty string when it succeeds but finds
     * no MAC, so callers can tell the two cases apart.
     */
    public static String getMacs()
    {
        try {
            return getMacs0();
        } catch (SocketException|RuntimeException e) {
            printException(e);
            return null;
        }
    }

    private static String getMacs0() throws SocketException
    {
        StringBuilder sb = new StringBuilder();
        for (Mac m : getMacsByNetworkInterfaces()) {
            if (sb.length() > 0) sb.append(",");
            sb.append(m);
        }
        return sb.toString();
    }

    private static Mac[] getMacsByNetworkInterfaces() throws SocketException
    {
        // Index 1 of the shared scan result holds the Mac array.
        return (Mac[])getByNetworkInterfaces()[1];
    }

    /**
     * Each line triggers a fresh lookup, so the sources behind getLocalNodeName run again in the
     * individual lines that follow.
     */
    public static void main(String ... args )
    {
        System.out.print("getLocalNodeName: ");              System.out.println(getLocalNodeName());
        System.out.print("getNodeName: ");                   System.out.println(getNodeName());
        System.out.print("getHostName: ");                   System.out.println(getHostName());
        System.out.print("getEtcHostName: ");                System.out.println(getEtcHostName());
        System.out.print("getMachineId: ");                  System.out.println(getMachineId());
        System.out.print("getEtcMachineId: ");               System.out.println(getEtcMachineId());
        System.out.print("getProgramName: ");                System.out.println(getProgramName());
        System.out.print("getPid: ");                        System.out.println(getPid());
        System.out.print("getIpAddresses: ");                System.out.println(getIpAddresses());
        System.out.print("getMacs: ");                       System.out.println(getMacs());
    }
}
