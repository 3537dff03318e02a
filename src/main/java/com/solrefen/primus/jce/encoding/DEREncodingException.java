package com.solrefen.primus.jce.encoding;

import com.solrefen.primus.jce.PrimusProviderException;

/**
 * Class for all kinds of encoding problems causing problems in the {@code com.solrefen.primus.jce} package.
 *
 */
public class DEREncodingException extends PrimusProviderException {

    private static final long serialVersionUID = 8698136667562784563L;

    /**
     * Offset in the byte stream where the failure occured, or negative number if unknown.
     */
    private final int offset;

    /**
     * Constructs a {@code DEREncodingException} with a detail message.
     * 
     * @param msg the detail message (which is saved for later retrieval
     *        by the {@link #getMessage()} method).
     */
    public DEREncodingException(String msg) {
        super(msg);
        // -1 marks an unknown offset, which getOffset reports.
        this.offset = -1;
    }

    /**
     * Constructs a {@code DEREncodingException} with a detail message,
     * reporting an offset.
     * 
     * @param msg the detail message (which is saved for later retrieval
     *        by the {@link #getMessage()} method).
     * @param offset where the failure occured.
     */
    public DEREncodingException(String msg, int offset) {
        // For example, msg "bad length" and offset 12 give "bad length, at offset 12".
        super(offsetMessage(msg, offset));
        this.offset = offset;
    }

    /**
     * Constructs a {@code DEREncodingException} with a detail message
     * describing the bad input source.
     * 
     * @param src offending input; may be {@code null}.
     */
    public DEREncodingException(byte[] src) {
        // The message follows how much input there is: 0 bytes means no type byte, 1 byte means no
        // length, and more means the length itself is bad.
        this(badInputSourceMessage(src));
    }

    /**
     * Constructs a {@code DEREncodingException} with a cause.
     * 
     * @param t cause.
     * 
     * @throws DEREncodingException if {@code t == null}.
     */
    public DEREncodingException(Throwable t) {
        // checkNotNull runs before the superclass constructor, so a null cause throws
        // DEREncodingException("complete failure") instead of a NullPointerException.
        super(checkNotNull(t).getMessage(), t);
        this.offset = -1;
    }

    /**
     * Constructs a {@code DEREncodingException} with a cause,
     * reporting an offset.
     * 
     * @param t cause.
     * @param offset where the failure occured.
     * 
     * @throws DEREncodingException if {@code t == null}.
     */
    public DEREncodingException(Throwable t, int offset) {
        // A cause without a message produces "null, at offset N".
        super(offsetMessage(checkNotNull(t).getMessage(), offset), t);
        this.offset = offset;
    }

    /**
     * @return offset where the failure occured, if known, or -1 if not known.
     */
    public int getOffset() {
        return offset;
    }

    private static String badInputSourceMessage(byte[] src) {
        if (src == null)
            return "bad input source: null";
        if (src.length == 0)
            return "bad input source: no type";
        if (src.length == 1)
            return "bad input source: no length";
        return "bad input source: bad length";
    }

    private static String offsetMessage(String msg, int offset) {
        return msg + ", at offset " + offset;
    }

    /**
     * This is package-private and throws this exception type so that callers in this package keep
     * a single exception type.
     */
    static <T> T checkNotNull(T t) {
        if (t == null)
            throw new DEREncodingException("complete failure");
        return t;
    }
}
