package com.solrefen.primus.jce.conf;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.file.FileExistence;
import com.solrefen.primus.jce.provider.JarLocator;

/**
 * Finds configuration files by checking a fixed list of root directories in order. The first
 * existing file wins.
 */
public class ConfFileLocator {

    /**
     * Locates a configuration file.
     *
     * @param fileName a name of a file relative to a configuration root directory (e.g.
     *                 com/solrefen/<../etc.>). A configuration root directory is one of:<br>
     *                 - current working directory<br>
     *                 - the directory of the jar holding the provider classes<br>
     *                 - user's home directory
     * @return a full path to a found file or null if no required file is found.
     */
    public static String locateConfigurationFile(final String fileName) {
        for (final String dir : optionalConfigurationFileLocations()) {
            // The "/" separator is always used, whatever the platform.
            final String filePath = dir + "/" + fileName;
            if (FileExistence.exists(filePath)) {
                return filePath;
            }
        }
        return null;
    }

    private static String[] optionalConfigurationFileLocations() {
        final String cwd = ".";
        String jarDirectory;
        try {
            // If the jar directory cannot be located, that root is dropped instead of failing the
            // whole lookup.
            jarDirectory = JarLocator.locateJarDirectoryFor(PrimusProvider.class);
        } catch (final RuntimeException ex) {
            // ignore
            jarDirectory = null;
        }
        String home;
        try {
            // System.getProperty may throw SecurityException. In that case the home root is
            // dropped as well.
            home = System.getProperty("user.home");
        } catch (final RuntimeException ex) {
            // ignore
            home = null;
        }
        // The order is working directory, then jar directory, then home, so an earlier root
        // shadows later ones. Duplicates are removed so no directory is checked twice.
        return reduce(new String[]{cwd, jarDirectory, home});
    }

    /*
     * Drops null entries and duplicates, keeping the first occurrence in order.
     */
    private static String[] reduce(final String[] in) {
        // The first pass counts the distinct non-null entries, so the second pass can fill an
        // array of exactly that size.
        int n = 0;
        for (int i = 0; i < ((in == null) ? 0 : in.length); i++) {
            if (in[i] == null) {
                continue;
            }
            // look for an equal entry before this one
            int j = 0;
            // j reaches i only when no earlier entry is equal. For example, {".", null, "."}
            // becomes {"."}.
            while (j < i && !equals(in[i], in[j])) {
                j++;
            }
            if (j == i) {
                n++;
            }
        }
        final String[] out = new String[n];
        n = 0;
        for (int i = 0; i < ((in == null) ? 0 : in.length); i++) {
            if (in[i] == null) {
                continue;
            }
            // look for an equal entry before this one
            int j = 0;
            while (j < i && !equals(in[i], in[j])) {
                j++;
            }
            if (j == i) {
                out[n] = in[i];
                n++;
            }
        }
        return out;
    }

    private static boolean equals(final Object a, final Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

}
