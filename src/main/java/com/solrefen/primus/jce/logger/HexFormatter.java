package com.solrefen.primus.jce.logger;

import com.solrefen.primus.jce.encoding.HexBytesEncoding;

/**
 * For lazy formatting (hex).
 *
 */
public class HexFormatter {

    private byte[][] inputs;
    private String [] stringinputs;

    /**
     * -1 means no truncation. Otherwise length counts bytes, and each byte takes two hex
     * characters.
     */
    private int length=-1;

    private String [] lengthcorrectedstringinputs;

    private String output;

    /* Lazy inits for a byte-based input array or for an existing string-based array. */

    public HexFormatter(final byte[]...inputs) {
        this.inputs=inputs;
    }


    public HexFormatter(final String...inputs) {
        stringinputs=inputs;
    }

    /* Lazy inits for a byte-based input array - with length - and for an existing string-based input with length. */

    public HexFormatter(final byte[] input, final int length) {
        this(new byte[][]{ input });
        this.length=length;
    }


    public HexFormatter(final String input, final int length) {
        // This calls the String varargs constructor with a single element.
        this(input);
        this.length=length;
    }


    /**
     * Conversions run at most once, on the first toString, and their results are kept.
     */
    private void dostringinputs() {
        if (stringinputs!=null) return; // init done(!)
        if (inputs==null) return; // (formal) empty(!)

        // else: do conversions into/for stringinputs (!)
        stringinputs = new String[inputs.length];

        int i=0;
        for (final byte[] s : inputs) {
            stringinputs[i++] = s==null?null:HexBytesEncoding.encodeCompact(s);
        }
    }

    private void dolengthcorrectedstringinputs() {
        if (lengthcorrectedstringinputs!=null) return; // init done(!)
        dostringinputs();
        if (stringinputs==null) return; // (formal) empty(!)

        // else: do conversions into/for lengthcorrectedstringinputs (!)
        lengthcorrectedstringinputs = new String[stringinputs.length];

        int i=0;
        for (final String s : stringinputs) {
            lengthcorrectedstringinputs[i++] = lengthcorrect(s, this.length);
        }
    }


    private static String lengthcorrect(final String input, final int length) {

        // len is in hex characters, twice the byte length.
        final int len=length*2;

        if (input==null) return input;
        if (len<0) return input;
        if (input.length()<=len) return input;
        // A length of zero shortens any non-empty input to "".
        if (len==0) return ""; // formal result
        if (len==1) return input.substring(0,len)+"..."; // formal result

        // Keeps the head and tail around "..". For example, length 4 turns "00112233445566" into
        // "0011..5566".
        final int atend=len/2;
        assert atend>0;

        final int atbeg = len-atend;
        assert atbeg>0;
        assert atbeg>=atend;
        assert atbeg+atend == len;

        return input.substring(0,atbeg)+".."+input.substring(input.length()-atend, input.length());
    }


    private void dooutput() {
        if (output!=null) return; // init done(!)

        dolengthcorrectedstringinputs();
        // With no inputs at all, the output is "".
        if (lengthcorrectedstringinputs==null) {
            output="";
            return;
        }

        final StringBuilder sb=new StringBuilder(); // accumulate separated array entries!
        for (final String lengthcorrectedstringinput : lengthcorrectedstringinputs) {
            if (sb.length()>0) sb.append(" ");
            // Null or empty entries print as "-", so that positions in the output stay countable.
            if ((lengthcorrectedstringinput==null)||(lengthcorrectedstringinput.length()==0))
                sb.append("-"); // undefined / (nonexistent) entry case!
            else
                sb.append(lengthcorrectedstringinput);
        }
        output = sb.toString();
    }

    @Override
    public String toString() {
        dooutput();
        return output;
    }

}
