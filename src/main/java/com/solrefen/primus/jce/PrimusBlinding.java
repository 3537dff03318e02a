package com.solrefen.primus.jce;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.auth.MachineMaterial;
import com.solrefen.primus.jce.auth.PassPhraseBlinding;
import com.solrefen.primus.jce.auth.PassPhraseBlindingP11;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.file.FileContents;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Blinds passwords.
 * Blinds default to AES.
 */
public class PrimusBlinding {

    /**
     * Blinding uses the KDF unless the property PrimusBlinding.blindWithKdf says otherwise.
     */
    private static final boolean blindWithKdfDefault = true;
    private static boolean blindWithKdf() {
        // The property is read on every call, so a change to it affects later blindings.
        return PrimusJceConfiguration.getBooleanProperty(PrimusBlinding.class.getSimpleName() + ".blindWithKdf", blindWithKdfDefault);
    }

    /**
     * Defines the available blinding algorithms.
     */
    public static enum BlindingAlgorithm {
        RSA,

        AES,
    }

    /**
     * This is the blinding algorithm used by default, if a blinding algorithm
     * is not specified.
     */
    public final static BlindingAlgorithm BLINDING_ALGORITHM_DEFAULT = BlindingAlgorithm.AES;

    /**
     * This blinds the password with the blinding algorithm {@link #BLINDING_ALGORITHM_DEFAULT} without blinding key material.
     *
     * @param password the password in cleartext
     * @return the blinded password, or null if password is null
     */
    public static char[] blindChars(final char[] password) {
        return blindChars(password, BLINDING_ALGORITHM_DEFAULT);
    }

    /**
     * This blinds the password with the indicated blinding algorithm without blinding key material.
     *
     * @param password          the password in cleartext
     * @param blindingAlgorithm to use
     * @return the blinded password, or null if password is null
     */
    public static char[] blindChars(char[] password, BlindingAlgorithm blindingAlgorithm) {
        return blindChars(password, blindingAlgorithm, (String) null);
    }

    /**
     * This blinds the password with the indicated blinding algorithm with a
     * key that is specific to this machine.
     *
     * @param password          the password in cleartext
     * @param blindingAlgorithm to use
     * @return the blinded password, or null if password is null
     */
    public static char[] blindMachineChars(char[] password, BlindingAlgorithm blindingAlgorithm) {
        return blindChars(password, blindingAlgorithm, MachineMaterial.machinematerial());
    }

    /**
     * This blinds the password with a key that is specific to this machine.
     *
     * @param password the password in cleartext
     * @return the blinded password, or null if password is null
     */
    public static char[] blindMachineChars(char[] password) {
        return blindMachineChars(password, null);
    }

    /**
     * This blinds the password with the indicated blinding algorithm and material.
     *
     * @param password          the password in cleartext
     * @param blindingAlgorithm to use, or null to choose one
     * @param blindingmaterial  blinding key
     * @return the blinded password, or null if password is null
     */
    public static char[] blindChars(final char[] password, final BlindingAlgorithm blindingAlgorithm, final byte[] blindingmaterial) {
        if (password == null) {
            return null;
        }
        // With no algorithm given, AES is chosen when material is present; without material the
        // default is used, which is also AES at present.
        final BlindingAlgorithm alg = blindingAlgorithm == null ? (blindingmaterial == null ? BLINDING_ALGORITHM_DEFAULT : BlindingAlgorithm.AES) : blindingAlgorithm;
        return PassPhraseBlinding.blindChars(password, alg.name(), blindingmaterial, blindWithKdf());
    }

    /**
     * This blinds the password with the indicated blinding algorithm with the
     * key contents of the file.
     *
     * @param password          the password in cleartext
     * @param blindingAlgorithm to use, or null to choose one
     * @param blindingkeyfile   the blinding key file to read
     * @return the blinded password, or null if password is null
     * @throws IllegalArgumentException if the blinding key file can't be read
     */
    public static char[] blindChars(final char[] password, final BlindingAlgorithm blindingAlgorithm, final String blindingkeyfile) {
        return blindChars(password, blindingAlgorithm, blindingkeyfile, (String) null);
    }

    /**
     * This blinds the password with the indicated blinding algorithm with the
     * concatenated key contents of the files.
     *
     * @param password                 the password in cleartext
     * @param blindingAlgorithm        to use, or null to choose one
     * @param blindingkeyfile          the blinding key file to read
     * @param anotherblindingkeyfile   another blinding key file to read
     * @param moreblindingkeyfiles     even more blinding key files to read
     * @return the blinded password, or null if password is null
     * @throws IllegalArgumentException if a blinding key file can't be read
     */
    public static char[] blindChars(final char[] password, final BlindingAlgorithm blindingAlgorithm, final String blindingkeyfile, final String anotherblindingkeyfile, final String... moreblindingkeyfiles) {
        if (password == null) {
            return null;
        }
        // Null file names are skipped, and the list keeps argument order, which sets the order in
        // which file contents are concatenated.
        final List<String> blindingkeyfiles = new LinkedList<String>();
        if (blindingkeyfile != null) {
            blindingkeyfiles.add(blindingkeyfile);
        }
        if (anotherblindingkeyfile != null) {
            blindingkeyfiles.add(anotherblindingkeyfile);
        }
        if (moreblindingkeyfiles != null) {
            for(final String onemoreblindingkeyfile : moreblindingkeyfiles) {
                if (onemoreblindingkeyfile != null) {
                    blindingkeyfiles.add(onemoreblindingkeyfile);
                }
            }
        }
        // With no algorithm given, the default applies when there are no files and AES applies
        // when there are.
        final BlindingAlgorithm alg = blindingAlgorithm == null ? (blindingkeyfiles.isEmpty() ? BLINDING_ALGORITHM_DEFAULT : BlindingAlgorithm.AES) : blindingAlgorithm;
        byte[] blindingkeymaterial = null;
        // The contents are joined in list order, so the same files given in a different order give
        // different key material.
        for(final String blindingkeyfileName : blindingkeyfiles) {
            assert blindingkeyfileName != null;
            final byte[] contents;
            try {
                contents = FileContents.getContents(blindingkeyfileName);
            } catch (IOException e) {
                // The unreadable file's name goes into the message, because several files may be
                // read in one call.
                throw new IllegalArgumentException(blindingkeyfileName + ": " + e, e);
            }
            blindingkeymaterial = Concat.cat(blindingkeymaterial, contents);
        }
        // With no files, the key material stays null, which gives the same result as blinding
        // without material.
        return PassPhraseBlinding.blindChars(password, alg.name(), blindingkeymaterial, blindWithKdf());
    }

    /**
     * This blinds the password with the blinding algorithm {@link #BLINDING_ALGORITHM_DEFAULT} without blinding key material.
     *
     * @param password the password in cleartext
     * @return the blinded password, or null if password is null
     */
    public static String blindString(final String password) {
        return blindString(password, BLINDING_ALGORITHM_DEFAULT);
    }

    /**
     * This blinds the password with the indicated blinding algorithm without blinding key material.
     *
     * @param password          the password in cleartext
     * @param blindingAlgorithm to use
     * @return the blinded password, or null if password is null
     */
    public static String blindString(final String password, final BlindingAlgorithm blindingAlgorithm) {
        return blindString(password, blindingAlgorithm, (String) null);
    }

    /**
     * This blinds the password with the indicated blinding algorithm with a
     * key that is specific to this machine.
     *
     * @param password          the password in cleartext
     * @param blindingAlgorithm to use
     * @return the blinded password, or null if password is null
     */
    public static String blindMachineString(String password, BlindingAlgorithm blindingAlgorithm) {
        return blindString(password, blindingAlgorithm, MachineMaterial.machinematerial());
    }

    /**
     * This blinds the password with a key that is specific to this machine.
     *
     * @param password the password in cleartext
     * @return the blinded password, or null if password is null
     */
    public static String blindMachineString(String password) {
        return blindMachineString(password, null);
    }

    /**
     * This blinds the password with the indicated blinding algorithm and material.
     *
     * @param password          the password in cleartext
     * @param blindingAlgorithm to use, or null to choose one
     * @param blindingmaterial  blinding key
     * @return the blinded password, or null if password is null
     */
    public static String blindString(final String password, final BlindingAlgorithm blindingAlgorithm, final byte[] blindingmaterial) {
        if (password == null) {
            return null;
        }
        // The char copies are cleared in the finally block; the String arguments and results
        // themselves cannot be cleared.
        final char[] passwordChars = password.toCharArray();
        char[] blindedChars = null;
        try {
            // If blindChars throws, blindedChars is still null when the finally block clears it.
            blindedChars = blindChars(passwordChars, blindingAlgorithm, blindingmaterial);
            return new String(blindedChars);
        } finally {
            Credentials.clear(blindedChars);
            Credentials.clear(passwordChars);
        }
    }
    
    /**
     * This blinds the password with the indicated blinding algorithm with the
     * key contents of the file.
     *
     * @param password          the password in cleartext
     * @param blindingAlgorithm to use, or null to choose one
     * @param blindingkeyfile   the blinding key file to read
     * @return the blinded password, or null if password is null
     * @throws IllegalArgumentException if the blinding key file can't be read
     */
    public static String blindString(final String password, final BlindingAlgorithm blindingAlgorithm, final String blindingkeyfile) {
        return blindString(password, blindingAlgorithm, blindingkeyfile, (String)null);
    }

    /**
     * This blinds the password with the indicated blinding algorithm with the
     * concatenated key contents of the files.
     *
     * @param password                 the password in cleartext
     * @param blindingAlgorithm        to use, or null to choose one
     * @param blindingkeyfile          the blinding key file to read
     * @param anotherblindingkeyfile   another blinding key file to read
     * @param moreblindingkeyfiles     even more blinding key files to read
     * @return the blinded password, or null if password is null
     * @throws IllegalArgumentException if a blinding key file can't be read
     */
    public static String blindString(final String password, final BlindingAlgorithm blindingAlgorithm, final String blindingkeyfile, final String anotherblindingkeyfile, final String... moreblindingkeyfiles) {
        if (password == null) {
            return null;
        }
        final char[] passwordChars = password.toCharArray();
        char[] blindedChars = null;
        try {
            blindedChars = blindChars(passwordChars, blindingAlgorithm, blindingkeyfile, anotherblindingkeyfile, moreblindingkeyfiles);
            return new String(blindedChars);
        } finally {
            Credentials.clear(blindedChars);
            Credentials.clear(passwordChars);
        }
    }

    /**
     * @return the default basename for a blinding key file
     */
    public static String getDefaultBlindingKeyFileName() {
        // Gives "primus.blindingkeyfile".
        return "primus" + "." + "blindingkeyfile";
    }

    /**
     * The main function blinds passwords.
     *
     * @param args options and passwords to blind
     *             <ul>
     *             <li>-rsa - blind with RSA</li>
     *             <li>-aes - blind with AES</li>
     *             <li>-f &lt;blinding key file name&gt; - a blinding key file name</li>
     *             <li>-n - blind with a machine specific key (default)</li>
     *             <li>-nn - blind with the blinding key files</li>
     *             <li>-p11 - blind for PKCS#11</li>
     *             <li>-w &lt;system property name&gt; - the name of a system property to assign the blinded password to instead of printing it</li>
     *             </ul>
     */
    public static void main(final String... args) {
        // With no arguments, only the usage and the list of algorithm names are printed to
        // standard error.
        if (args == null || args.length == 0) {
            System.err.println("usage: java " + PrimusBlinding.class.getName() + " [-f <blindingkeyfile>...] [-<blinding algorithm> (-aes, -rsa)] <passwords to blind>...");
            System.err.print("blinding algorithms:");
            for (final BlindingAlgorithm alg : BlindingAlgorithm.values()) {
                System.err.print(" " + alg.name());
                if (alg == BLINDING_ALGORITHM_DEFAULT) {
                    System.err.print(" (default)");
                }
                // Every name is followed by a comma, including the last one.
                System.err.print(",");
            }
            System.err.println();
        } else {
            BlindingAlgorithm alg = BLINDING_ALGORITHM_DEFAULT;
            final List<String> files = new LinkedList<String>();
            // Machine blinding is on by default, so -f files take effect only after -nn.
            boolean machine = true;
            boolean p11 = false;
            String propertyName = null;
            final String optionprefix = "-";
            // Options are applied in order and affect only the passwords that come after them.
            for (int i = 0; i < args.length; ++i) {
                String arg = args[i];
                if (arg == null) {
                    // null arguments are skipped
                } else if (arg.startsWith("-")) {
                    if (arg.equals("-f")) {
                        ++i;
                        // A -f at the end of the arguments has no file name to take.
                        if (i == args.length) {
                            throw new IllegalArgumentException("no filename provided with -f option");
                        }
                        String file = args[i];
                        if (file == null) {
                            throw new IllegalArgumentException("null filename provided with -f option");
                        }
                        files.add(file);
                    } else if (arg.equals("-n")) {
                        machine = true;
                    } else if (arg.equals("-nn")) {
                        machine = false;
                    } else if (arg.equals("-p11")) {
                        p11 = true;
                    } else if (arg.equals("-w")) {
                        ++i;
                        // A -w at the end sets the name to null, so later output goes to standard
                        // output.
                        propertyName = i < args.length ? args[i] : null;
                    } else {
                        // Any other option is taken as an algorithm name, so "-aes" selects AES;
                        // valueOf throws IllegalArgumentException for an unknown name.
                        final String algName = arg.substring(optionprefix.length()).toUpperCase(Locale.US);
                        alg = BlindingAlgorithm.valueOf(algName);
                    }
                } else {
                    final String blinded;
                    if (p11) {
                        // With -p11, the algorithm, -n, -nn and -f are all ignored.
                        blinded = new String(PassPhraseBlindingP11.blindChars(arg.toCharArray()));
                    } else {
                        if (machine) {
                            blinded = blindMachineString(arg, alg);
                        } else {
                            // The two leading nulls are skipped by blindString, so only the -f
                            // files are used, in the order they were given.
                            blinded = blindString(arg, alg, (String) null, (String) null, files.toArray(new String[0]));
                        }
                    }
                    if (propertyName == null) {
                        System.out.println(blinded);
                    } else {
                        // The property is set only in this JVM and is not printed.
                        System.setProperty(propertyName, blinded);
                    }
                }
            }
        }
    }
}
