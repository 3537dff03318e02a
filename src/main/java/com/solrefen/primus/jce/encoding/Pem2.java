package com.solrefen.primus.jce.encoding;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * Improved tolerance to PEM encodings.
 */
public class Pem2 {

    private final static String BEGIN_PREFIX = "-----BEGIN ";
    private final static String END_PREFIX = "-----END ";
    private final static String NL = "\n";

    /**
     * The leading newline makes BEGIN and END markers match only at the start of a line.
     */
    private final static String REAL_BEGIN_PREFIX = NL + BEGIN_PREFIX;
    private final static String REAL_END_PREFIX = NL + END_PREFIX;

    static {
        // These checks run only with assertions enabled. reduce relies on each real prefix
        // starting with exactly one newline character, which it skips with a single increment.
        assert BEGIN_PREFIX.startsWith("-");
        assert BEGIN_PREFIX.endsWith(" ");
        assert END_PREFIX.startsWith("-");
        assert END_PREFIX.endsWith(" ");
        assert NL.length() == 1;
        assert REAL_BEGIN_PREFIX.startsWith(NL);
        assert REAL_END_PREFIX.startsWith(NL);
    }

    /**
     * No chain verification is done here. Text around the PEM blocks is removed first.
     */
    public static Certificate[] decodeCertificates(String in) {
        return Pem.decode(reduce(in));
    }

    public static PublicKey[] decodePublicKeys(String in) {
        byte[][] bs = Pem.decodeRaw(reduce(in));
        if (bs == null)
            return null;
        if (bs.length == 0)
            return new PublicKey[0];
        PublicKey[] pubs = new PublicKey[bs.length];
        int i = 0;
        try {
            for (; i < bs.length; i++)
                pubs[i] = PublicKeyDecodingHelper.toPublicKey(bs[i]);
        } catch (RuntimeException e) {
            // i still holds the index of the failing block, and the message counts blocks from 1.
            throw new IllegalArgumentException("problem with pem #" + (i + 1) + ": " + e, e);
        }
        return pubs;
    }

    public static PrivateKey[] decodePrivateKeys(String in) {
        byte[][] bs = Pem.decodeRaw(reduce(in));
        if (bs == null)
            return null;
        if (bs.length == 0)
            return new PrivateKey[0];
        PrivateKey[] privs = new PrivateKey[bs.length];
        int i = 0;
        try {
            for (; i < bs.length; i++)
                privs[i] = PrivateKeyDecodingHelper.toPrivateKey(bs[i]);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("problem with pem #" + (i + 1) + ": " + e, e);
        }
        return privs;
    }

    /**
     * Removes non-PEM content from <i>in</i>.
     * Specifically, textual content, not starting with a rightly terminated
     * BEGIN item, and not followed by a matching END item.
     *
     * @return not null if <i>in</i> is not null.  Throws an
     * IllegalArgumentException if a BEGIN item has no matching END line.
     */
    public static String reduce(String in) {
        // Null and empty input come back unchanged.
        if (in == null || in.length() == 0)
            return in;
        // A prepended newline lets a BEGIN marker on the very first line match REAL_BEGIN_PREFIX.
        // When nothing is removed, the original instance is returned.
        if (!in.startsWith(NL)) {
            // theoretically, the BEGIN item might follow a non-PEM
            // first line
            String out = reduce(NL + in);
            return in.equals(out) ? in : out;
        }
        // An appended newline lets the last END line be found as terminated.
        if (!in.endsWith(NL))
            return reduce(in + NL);
        // in = NL + ..., out ends with NL
        StringBuilder sb = new StringBuilder();
        // For example, "junk\n-----BEGIN X-----\nQUJD\n-----END X-----\ntail" reduces to
        // "-----BEGIN X-----\nQUJD\n-----END X-----\n". Text before, between and after blocks is
        // dropped.
        for (int o = 0; ; ) {
            int i = in.indexOf(REAL_BEGIN_PREFIX, o);
            if (i == -1)
                break;
            i++;
            // so in = o + NL + i
            int j = in.indexOf(REAL_END_PREFIX, i);
            if (j == -1)
                throw new IllegalArgumentException("unbalanced BEGIN/END");
            // so in = o + NL + i + ... + j
            j++;
            // now j points at the END line, find its NL
            j = in.indexOf(NL, j);
            if (j == -1)
                throw new IllegalArgumentException("END line not ending");
            j++;
            // so in = o + NL + i + ... + j + NL | end
            String part = in.substring(i, j);
            // Scanning resumes at the END line's newline, so a BEGIN line directly after it is
            // found.
            o = j - 1;
            sb.append(part);
        }
        return sb.toString();
    }

}
