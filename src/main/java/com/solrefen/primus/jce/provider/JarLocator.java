/*
 * Finds the filesystem path of the jar a class was loaded from. It asks the class's loader for the
 * .class resource URL and takes the text between "file:" and the last "!". URL paths keep percent
 * escapes, so locateJarFileFor decodes them with unMime one level at a time, until the path exists
 * or decoding changes nothing. CodeSigningCheck calls unMime the same way when opening the jar
 * fails.
 */
package com.solrefen.primus.jce.provider;

import com.solrefen.primus.jce.encoding.HexBytesEncoding;
import com.solrefen.primus.jce.encoding.StringEncoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

public class JarLocator {

    public static String locateJarFileFor(Class<?> clazz) {
        String file = locateJarFileForInternal(clazz);
        for (;;) {
            // The undecoded path is tried first, so a file whose real name contains "%20" is still
            // found.
            if (new File(file).exists()) {
                break;
            }
            String unMimed = unMime(file);
            if (unMimed.equals(file)) {
                break;
            }
            file = unMimed;
        }
        return file;
    }
    
    public static String locateJarDirectoryFor(Class<?> clazz) {
        String file = locateJarFileFor(clazz);
        char pathdelim = File.separatorChar;
        // Either separator counts, because URL-derived paths use '/'. A bare file name yields ".".
        int d = Math.max(file.lastIndexOf(pathdelim), file.lastIndexOf('/'));
        return d == -1 ? "." : file.substring(0, d);
    }
    
    private static String locateJarFileForInternal(Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("null class");
        }
        String url;
        try {
            // A bootstrap class has a null class loader, and getCanonicalName is null for local or
            // anonymous classes. The resulting NullPointerException is caught and reported as an
            // IllegalArgumentException.
            url = clazz.getClassLoader().getResource(clazz.getCanonicalName().replace('.', '/') + ".class").getFile();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("unable to find location of class " + clazz + ": " + e, e);
        }
        // For a jar resource, getFile looks like "file:/opt/lib/x.jar!/a/B.class". The last "!"
        // ends the jar path, giving "/opt/lib/x.jar".
        int i = url.lastIndexOf("!");
        if (i == -1) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not in a jar (only jars can be signed): " + url);
        }
        String protocol = "file:";
        if (!url.startsWith(protocol)) {
            throw new IllegalArgumentException("unexpected URL protocol for " + clazz.getSimpleName() + ": " + url);
        }
        return url.substring(protocol.length(), i);
    }
    
    /**
     * Decodes %XX escapes at the byte level and only then turns the bytes back into a string. A
     * '%' that is not followed by two hex digits is kept as is, and any decoding failure returns
     * the input unchanged.
     */
    public static String unMime(String s) {
        // Input with nothing to decode comes back as the same object, so callers can detect "no
        // change" with equals.
        if (s == null || s.length() == 0 || s.indexOf('%') == -1) {
            return s;
        }
        byte[] bytes = StringEncoding.encode(s);
        ByteArrayOutputStream output = new ByteArrayOutputStream(bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            byte current = bytes[i];
            if (current == '%') {
                if (i + 2 < bytes.length) {
                    if ("0123456789ABCDEFabcdef".indexOf((char)bytes[i + 1]) != -1) {
                        if ("0123456789ABCDEFabcdef".indexOf((char)bytes[i + 2]) != -1) {
                            try {
                                current = HexBytesEncoding.decodeCompact(StringEncoding.decode(Arrays.copyOfRange(bytes, i + 1, i + 3)))[0];
                                // Skips the two hex digits just consumed, so "a%20b" writes the
                                // bytes for a, 0x20 and b.
                                i += 2;
                            } catch (RuntimeException e) {
                                // we cannot unmime this, return as is
                                return s;
                            }
                        }
                    }
                }
            }
            output.write(current);
        }
        try {
            return StringEncoding.decode(output.toByteArray());
        } catch (RuntimeException e) {
            return s;
        }
    }

}
