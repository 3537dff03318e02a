/*
 * Adds an optional name to an access blob, which is how PrimusAccess tells blobs apart. The name
 * takes part in equality, hashing and printing.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.encoding.Equality;

public class PrimusAccessNamedBlob extends PrimusAccessBlob
{
    private final String name;
    
    public PrimusAccessNamedBlob(String name, PrimusAccessToken... tokens)
    {
        super(tokens);
        this.name = name;
    }
        
    public PrimusAccessNamedBlob(String name, PrimusAccessBlob accessBlob)
    {
        super(accessBlob);
        this.name = name;
    }
        
    public String getName()
    {
        return name;
    }
        
    @Override public boolean equals(Object that)
    {
        if (that == this)
            return true;
        if (that == null)
            return false;
        if (that.getClass() != getClass())
            return false;
        // Names are compared null-safely before the blobs' tokens are compared in the superclass.
        if (!Equality.equals(((PrimusAccessNamedBlob)that).name, name))
            return false;
        return super.equals(that);
    }

    @Override public int hashCode()
    {
        int hash = name == null ? 0 : name.hashCode();
        return hash*31 + super.hashCode();
    }

    public String toString()
    {
        return toString(0);
    }

    @Override String toString(int indentation)
    {
        String name = getName();
        String superToString = super.toString(indentation);
        // An unnamed blob prints exactly as its superclass does; a named one gets a "blob:" header
        // line first.
        if (name == null)
            return superToString;
        else
        {
            StringBuilder sb = new StringBuilder();
            PrimusAccess.indent(sb, indentation).append("blob: ").append(PrimusAccessToken.unnamedFilter(name)).append("\n");
            sb.append(superToString);
            return sb.toString();
        }
    }
}
