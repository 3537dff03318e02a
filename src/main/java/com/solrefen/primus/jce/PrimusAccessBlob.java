package com.solrefen.primus.jce;

import com.solrefen.primus.jce.spi2.Access;

import java.util.Arrays;

/**
 * The access tokens of one part of a PrimusAccess structure. Satisfying any one of the tokens
 * grants the access.
 */
public class PrimusAccessBlob
{
    private final PrimusAccessToken[] tokens;

    /**
     * A null array counts as no tokens.
     */
    public PrimusAccessBlob(PrimusAccessToken... tokens)
    {
        this.tokens = Access.saferCopyOf(tokens, new PrimusAccessToken[0]);
    }

    /**
     * Copies the tokens of another blob; a null blob counts as no tokens.
     */
    public PrimusAccessBlob(PrimusAccessBlob accessBlob)
    {
        this(accessBlob == null ? null : accessBlob.tokens);
    }

    public PrimusAccessToken[] getTokens()
    {
        return Access.safeCopyOf(tokens);
    }

    /**
     * Token order counts.
     */
    @Override
    public boolean equals(Object that)
    {
        if (that == this)
            return true;
        if (that == null)
            return false;
        if (that.getClass() != getClass())
            return false;
        return Arrays.equals(((PrimusAccessBlob)that).tokens, tokens);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(tokens);
    }

    @Override
    public String toString()
    {
        return toString(0);
    }

    /**
     * The tokens are written at the given indentation, one after the other. Null tokens are
     * skipped.
     */
    String toString(int indentation)
    {
        StringBuilder sb = new StringBuilder();
        for (PrimusAccessToken token : tokens)
        {
            if (token != null)
                sb.append(token.toString(indentation));
        }
        return sb.toString();
    }
}
