/*
 * Parses byte arrays holding back-to-back DER type-length-value elements into a tree of
 * immutable-looking objects and prints or re-encodes that tree. fromBytes walks a byte range one
 * element at a time: it reads a type byte, decodes the length through DERHelper.lengthDecoding and
 * copies the content. For SEQUENCE and SET it also recurses into the same range to build the child
 * list. toData rebuilds bytes from the children when present, else from the stored content.
 * toString renders the tree, optionally re-parsing leaf content as DER, and main drives parsing
 * and printing from command-line arguments.
 */
package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.PrimusEncoding;
import com.solrefen.primus.jce.file.FileContents;
import com.solrefen.primus.jce.file.FileExistence;
import com.solrefen.primus.jce.file.FileStreams;
import com.solrefen.primus.jce.logger.AddSuppressed;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DERObject {

    /**
     * Only these two types count as containers: fromBytes recurses only for them, and
     * getNestedSize and getNested reject every other type.
     */
    public static boolean isSequenceType(final int type) {
        return type == DERTypes.TYPE_SEQUENCE
                || type == DERTypes.TYPE_SET;
    }



    /**
     * Both bitstring type codes are accepted, so getBitstring, getBitstringRaw and the
     * interpretation in toString treat them alike.
     */
    public static boolean isBitstringType(final int type) {
        return type == DERTypes.TYPE_BITSTRING
                || type == DERTypes.TYPE_BITSTRING2;
    }



    private final int type;

    private final byte[] data;

    /**
     * The list is stored as passed in. fromBytes fills it only for sequence and set types, and
     * toData and toString switch behaviour on whether it is null.
     */
    private final List<DERObject> nested; // can be null



    protected DERObject(final int type, final byte[] data) {
        this(type, data, (List<DERObject>) null);
    }



    protected DERObject(final int type, final byte[] data, final List<DERObject> nested) {
        this.type = type;
        // The content is cloned so a caller who later changes its array cannot alter this object.
        this.data = safeClone(data);
        this.nested = nested;
    }



    public int getType() {
        return type;
    }



    /**
     * Returns a clone so callers cannot change the stored content through the result.
     */
    public byte[] getData() {
        return safeClone(data);
    }



    /**
     * Throws for non-container types and also for a container type built without a child list.
     */
    public int getNestedSize() {
        if (! isSequenceType(type) || nested == null)
            throw new DEREncodingException("not a sequence");
        return nested.size();
    }



    public DERObject getNested(int n) {
        if (! isSequenceType(type) || nested == null)
            throw new DEREncodingException("not a sequence");
        try {
            // An index past the end becomes a DEREncodingException; DERHelper.deepDumpThrow counts
            // on this RuntimeException to end its loop over children.
            return nested.get(n);
        } catch (IndexOutOfBoundsException e) {
            throw new DEREncodingException(e);
        }
    }



    /**
     * The first content byte of a bitstring is the count of unused trailing bits. Only 0 is
     * accepted and then stripped, so content 00 AB CD yields AB CD.
     */
    public byte[] getBitstring() {
        if (! isBitstringType(type))
            throw new DEREncodingException("not a bitstring");
        if (data == null || data.length == 0)
            throw new DEREncodingException("no bitstring data");
        if (data[0] != 0)
            throw new DEREncodingException("uneven unsupported bitstring");
        return Arrays.copyOfRange(data, 1, data.length);
    }



    /**
     * Unlike getBitstring, this keeps the leading unused-bits byte and accepts any value in it.
     */
    public byte[] getBitstringRaw() {
        if (! isBitstringType(type))
            throw new DEREncodingException("not a bitstring");
        if (data == null || data.length == 0)
            throw new DEREncodingException("no bitstring data");
        return safeClone(data);
    }



    public BigInteger getInteger() {
        if (type != DERTypes.TYPE_INTEGER)
            throw new DEREncodingException("not an integer");
        if (data == null || data.length == 0)
            throw new DEREncodingException("no integer data");
        return BigIntegerEncoding.decode(data);
    }



    public byte[] getOid() {
        if (type != DERTypes.TYPE_OID)
            throw new DEREncodingException("not an oid");
        if (data == null || data.length == 0)
            throw new DEREncodingException("no oid data");
        return safeClone(data);
    }



    /**
     * Requires exactly one top-level element. Empty or null input gives zero elements and throws,
     * and two concatenated elements also throw.
     */
    public static DERObject valueOf(final byte[] src) {
        final DERObject[] values = valuesOf(src);
        final int size = values.length;
        if (size == 0)
            throw new DEREncodingException("zero der objects");
        if (size > 1)
            throw new DEREncodingException("more than one der object");
        return values[0];
    }



    public static DERObject[] valuesOf(final byte[] src) {
        return valuesOf(src, false);
    }



    public static DERObject[] valuesOfIgnoreParseErrors(final byte[] src) {
        return valuesOf(src, true);
    }



    /**
     * Non-DER runtime failures are wrapped, so callers only need to catch DEREncodingException.
     */
    private static DERObject[] valuesOf(final byte[] src, final boolean ignoreParseErrors) {
        try {
            return fromBytes(src, ignoreParseErrors).toArray(new DERObject[0]);
        } catch (DEREncodingException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new DEREncodingException(e);
        }
    }



    private static List<DERObject> fromBytes(final byte[] src, final boolean ignoreParseErrors) {
        return fromBytes(src, 0, safeLengthOf(src), ignoreParseErrors);
    }



    private static List<DERObject> fromBytes(final byte[] src, int off, int len, final boolean ignoreParseErrors) {
        final List<DERObject> list = new LinkedList<DERObject>();
        try {
            // A zero length is accepted before any other check, so null or empty input returns an
            // empty list.
            if (len == 0) {
                // no input is valid input
            } else if (len < 0)
                throw new DEREncodingException("negative length", off);
            else if (off < 0)
                throw new DEREncodingException("negative offset", off);
            else if (off + len < 0)
                throw new DEREncodingException("too much", off);
            else if (src == null)
                throw new DEREncodingException("source null");
            else if (off + len > src.length)
                throw new DEREncodingException("out of bounds", off);
            // Worked example for 30 03 02 01 05. The type is 0x30, and the length byte 03 gives
            // lengthLength 1 and elementLength 3, leaving 02 01 05 as content. Because 0x30 is a
            // sequence, that range is parsed again as one INTEGER whose content is 05. The loop
            // then ends with len 0.
            while (len > 0) {
                final int type = src[off] & 0xFF;
                off++;
                len--;
                final int[] length = new int[1];
                // Decoding is limited to the bytes left in this range, so a multi-byte length
                // running past the range fails here. When DERHelper supports the unspecified form,
                // a 0x80 length byte takes every byte left in the range as content.
                final int lengthLength = lengthDecoding(src, off, len, length);
                if (lengthLength > len)
                    throw new DEREncodingException("length length too big", off);
                off += lengthLength;
                len -= lengthLength;
                final int elementLength = length[0];
                if (elementLength < 0)
                    throw new DEREncodingException("negative element length", off);
                // The content must fit inside the bytes left in the current range; an element
                // claiming more than its parent holds is rejected here.
                if (elementLength > len)
                    throw new DEREncodingException("element length too big", off);
                final byte[] data = new byte[elementLength];
                System.arraycopy(src, off, data, 0, data.length);
                // The children are parsed from the source range itself, not from the copied
                // content, using the same error mode. In ignore mode a failure inside a child
                // leaves a partial child list while the outer loop carries on.
                if (isSequenceType(type))
                    list.add(new DERObject(type, data, fromBytes(src, off, elementLength, ignoreParseErrors)));
                else
                    list.add(new DERObject(type, data));
                off += elementLength;
                len -= elementLength;
            }
        } catch (DEREncodingException e) {
            // In ignore mode the error is printed to stderr and the elements parsed so far are
            // returned; the rest of this range is dropped.
            if (ignoreParseErrors) {
                System.err.println(e);
            } else
                throw e;
        }
        return list;
    }


    // reports decoding failures as DEREncodingException carrying the offset
    public static int lengthDecoding(final byte[] src, final int off, final int len, final int[] length) {
        try {
            return DERHelper.lengthDecoding(src, off, len, length);
        } catch (RuntimeException e) {
            throw new DEREncodingException(e, off);
        }
    }



    public static int safeLengthOf(final byte[] b) {
        return b == null ? 0 : b.length;
    }



    /**
     * Null stays null, so objects built with no content keep null rather than an empty array.
     */
    public static byte[] safeClone(final byte[] b) {
        return b == null ? null : b.clone();
    }



    /**
     * Containers are rebuilt from their children with fresh definite lengths, so output can differ
     * from the parsed input. For example, 30 80 02 01 05 parsed with the unspecified-length form
     * is re-encoded as 30 03 02 01 05.
     */
    public byte[] toData() {
        final byte[] out;
        if (nested == null)
            out = DERHelper.derify(type, data);
        else {
            final DERObject[] d = nested.toArray(new DERObject[0]);
            final byte[][] datas = new byte[d.length][];
            for (int i = 0; i < d.length; i++) {
                datas[i] = d[i].toData();
            }
            out = DERHelper.derify(type, datas);
        }
        return out;
    }



    /**
     * Uses the stored content bytes even for containers and ignores the child list.
     */
    protected byte[] toDataShallow() {
        return DERHelper.derify(type, data);
    }



    /**
     * Keeps types and nesting but drops all content, so every leaf prints its data as "-".
     */
    public DERObject toTypeStructure() {
        if (nested == null)
            return new DERObject(type, (byte[]) null);
        else {
            final List<DERObject> n = new LinkedList<DERObject>();
            for (DERObject d : nested) {
                n.add(d.toTypeStructure());
            }
            return new DERObject(type, (byte[]) null, n);
        }
    }



    @Override
    public String toString() {
        return toString(false, false, false);
    }

    private static final String space = " ";

    private static final String indent = "\t";

    private static final String lineend = "\n";

    private static final String[] quote = { "'", "'" };

    private static final String[] sequence = { "[", "]" };

    private static final String[] set = { "{", "}" };

    private static final String[] concat = { "(", ")" };



    /**
     * newline gives one element per line, indented with a tab per depth. tryinterpret re-parses
     * leaf content as DER, and trystring adds an ASCII rendering of printable content.
     */
    public String toString(boolean newline, final boolean tryinterpret, final boolean trystring) {
        return toString(newline, tryinterpret, trystring, 0);
    }



    protected String toString(final boolean newline, final boolean tryinterpret, final boolean trystring, final int level) {
        final StringBuilder sb = new StringBuilder();
        if (nested == null) {
            if (newline) {
                level(sb, level);
            }
            sb.append(DERHelper.typeName(type))
                    .append(space)
                    .append(DERHelper.dumpPlainData(data));
            // Applies only when every content byte is printable ASCII, checked by prinableascii.
            if (trystring && prinableascii(data)) {
                sb.append(space)
                        .append(quote[0])
                        .append(new String(data, StandardCharsets.US_ASCII))
                        .append(quote[1]);
            }
            if (newline)
                newline(sb);
            // Leaf content that happens to form valid DER is shown in parentheses. For bitstrings
            // whose content fails to parse, the bytes after the unused-bits byte are tried
            // instead. Empty content yields no values and prints nothing extra.
            if (tryinterpret) {
                DERObject[] values;
                try {
                    values = valuesOf(data);
                } catch (DEREncodingException e) {
                    if (isBitstringType(type)) {
                        try {
                            values = valuesOf(getBitstring());
                        } catch (DEREncodingException f) {
                            values = null;
                        }
                    } else {
                        values = null;
                    }
                }
                if (values == null || values.length == 0) {
                    // do nothing
                } else {
                    if (newline)
                        level(sb, level);
                    else
                        sb.append(space);
                    sb.append(concat[0]);
                    if (newline)
                        newline(sb);
                    for (DERObject v : values) {
                        if (! newline)
                            sb.append(space);
                        sb.append(v.toString(newline, tryinterpret, trystring, level + 1));
                    }
                    if (newline)
                        level(sb, level);
                    else
                        sb.append(space);
                    sb.append(concat[1]);
                    if (newline)
                        newline(sb);
                }
            }
        } else {
            // SET is wrapped in braces and SEQUENCE in brackets.
            final String[] nester = type == DERTypes.TYPE_SET ? set : sequence;
            if (newline)
                level(sb, level);
            sb.append(nester[0]);
            if (newline)
                newline(sb);
            for (DERObject o : nested) {
                if (! newline)
                    sb.append(space);
                // A null child is printed as the text null instead of failing.
                if (o == null) {
                    if (newline)
                        level(sb, level + 1);
                    sb.append(String.valueOf(o));
                    if (newline)
                        newline(sb);
                } else
                    sb.append(o.toString(newline, tryinterpret, trystring, level + 1));
            }
            if (newline)
                level(sb, level);
            else
                sb.append(space);
            sb.append(nester[1]);
            if (newline)
                newline(sb);
        }
        return sb.toString();
    }



    private static boolean prinableascii(final byte[] data) {
        if (data == null || data.length == 0)
            return false;
        for (byte d : data) {
            // Java bytes are signed, so every byte from 0x80 up is negative and fails the lower
            // bound.
            if (d < 0x20 || d > 0x7E)
                return false;
        }
        return true;
    }



    private static void level(final StringBuilder sb, int level) {
        while (level-- > 0)
            sb.append(indent);
    }



    private static void newline(final StringBuilder sb) {
        sb.append(lineend);
    }



    public static void main(final String... args) throws Exception {
        // With no arguments only the usage line is printed.
        if (args == null || args.length == 0) {
            System.err.println("usage: java " + DERObject.class.getName() + " [-n[ewline]] [-i[nterpretdata]] [-s[tringprint]] [-c[ontinue]] {<compact hex bytes encoding>|< file name>|-}...");
            return;
        }
        boolean newline = false;
        boolean interpretdata = false;
        boolean stringprint = false;
        boolean docontinue = false;
        // The first pass collects flags from any position, so a flag applies to every input,
        // including inputs listed before it.
        for (String arg: args) {
            if (arg == null) {
                // ignore
            } else if (arg.startsWith("-n")) {
                newline = true;
            } else if (arg.startsWith("-i")) {
                interpretdata = true;
            } else if (arg.startsWith("-s")) {
                stringprint = true;
            } else if (arg.startsWith("-c")) {
                docontinue = true;
            } else {
                // ignore
            }
        }
        // The second pass treats every argument that is not a flag as one input and prints each of
        // its top-level elements.
        for (String arg: args) {
            final byte[] input;
            if (arg == null) {
                input = null;
            } else if (arg.equals("-")) {
                input = FileStreams.transferStream(System.in);
            } else if (arg.startsWith("-")) {
                input = null;
            } else if (FileExistence.exists(arg)) {
                input = FileContents.getContents(arg);
            } else {
                byte[] i;
                // Hex is tried before base64, so a string valid as both is read as hex. If both
                // fail, both errors are attached to the thrown exception.
                try {
                    i = HexBytesEncoding.decodeCompact(arg);
                } catch (NumberFormatException e) {
                    try {
                        i = PrimusEncoding.base64Decode(arg);
                    } catch (IllegalArgumentException f) {
                        final IllegalArgumentException g = new IllegalArgumentException("input is neither hexadecimal nor base64");
                        AddSuppressed.addCausingOrSuppressed(g, f, e);
                        throw g;
                    }
                }
                input = i;
            }
            if (input != null) {
                // With -c, parse errors are printed and the elements read before the error are
                // still shown; otherwise the first error ends the program.
                final DERObject[] vv = docontinue ? valuesOfIgnoreParseErrors(input) : valuesOf(input);
                for (DERObject v : vv) {
                    System.out.println(v.toString(newline, interpretdata, stringprint));
                }
            }
        }
    }

}
