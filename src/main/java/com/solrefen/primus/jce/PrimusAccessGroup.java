/*
 * Describes a signer group: a quorum count and a list of public keys, optionally under a group
 * name, built either from keys directly or from certificates turned into keys. Certificate
 * conversion can attach a name taken from a NamedCertificate or from the subject's CN. Depending
 * on the Access feature flags, it returns a named certificate wrapper, a named key or the plain
 * key. All constructors funnel into one that checks the quorum against the key count before
 * storing the keys. A flag decides whether the name takes part in equality.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.spec.NamedCertificate;
import com.solrefen.primus.jce.spec.NamedPublicKey;
import com.solrefen.primus.jce.spi2.Access;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

public class PrimusAccessGroup
{
    private final String name;
    private final PublicKey[] publicKeys;
    private final int quorum;

    public PrimusAccessGroup(String name, PublicKey[] publicKeys, int quorum)
    {
        // A null key array counts as empty, so the quorum check below sees a length of zero.
        if (publicKeys == null)
            publicKeys = new PublicKey[0];
        // Unless Access suppresses the check, the quorum must lie between 0 and the key count; for
        // example, 3 keys with quorum 4 throw "quorum larger than possible: 4 vs. 3".
        if (!Access.suppressQuorumCheck)
        {
            if (quorum < 0)
                throw new IllegalArgumentException("negative quorum");
            if (quorum > publicKeys.length)
                throw new IllegalArgumentException("quorum larger than possible: " + quorum + " vs. " + publicKeys.length);
        }
        this.name = name;
        this.publicKeys = Access.saferCopyOf(publicKeys, new PublicKey[0]);
        this.quorum = quorum;
    }

    public PrimusAccessGroup(PublicKey[] publicKeys, int quorum)
    {
        this((String)null, publicKeys, quorum);
    }

    public PrimusAccessGroup(String name, Certificate[] certificates, int quorum)
    {
        this(name, certificates, (PublicKey[])null, quorum);
    }

    public PrimusAccessGroup(Certificate[] certificates, int quorum)
    {
        this((String)null, certificates, quorum);
    }

    public PrimusAccessGroup(String name, Certificate[] certificates, PublicKey[] publicKeys, int quorum)
    {
        // Keys from certificates come first and explicit keys after them, so 2 certificates and 1
        // key give 3 keys, with the explicit key at index 2.
        this(name, cat(certificatesToPublicKeys(certificates), publicKeys), quorum);
    }

    public PrimusAccessGroup(Certificate[] certificates, PublicKey[] publicKeys, int quorum)
    {
        this((String)null, certificates, publicKeys, quorum);
    }

    /**
     * Keeps positions and length, so a certificate that yields no key leaves a null entry at its
     * index.
     */
    static PublicKey[] certificatesToPublicKeys(Certificate[] certificates)
    {
        if (certificates == null)
            return null;
        PublicKey[] publicKeys = new PublicKey[certificates.length];
        for (int i = 0; i < certificates.length; i++)
            publicKeys[i] = certificateToPublicKey(certificates[i]);
        return publicKeys;
    }

    static PublicKey certificateToPublicKey(Certificate certificate)
    {
        return certificateToPublicKey(certificate, true);
    }

    /**
     * Returns null for a null certificate or one without a public key. A name is looked for only
     * when naming support is on: first from a NamedCertificate, then from the subject CN when
     * allowed. Failures while reading the CN are logged and leave the name null.
     */
    static PublicKey certificateToPublicKey(Certificate certificate, boolean certificateSupport)
    {
        // With certificate support on, an object that is both certificate and key is taken as is,
        // with no naming applied.
        if (Access.certSupport && certificate instanceof PublicKey)
            return (PublicKey)certificate;
        else if (certificate == null)
            return null;
        PublicKey pub = certificate.getPublicKey();
        if (pub == null)
            return null;
        PublicKey namedPublicKey = null;
        String name = null;
        if (Access.namingSupport)
        {
            if (certificate instanceof NamedCertificate)
                name = ((NamedCertificate)certificate).getName();
            if (name == null && Access.namingSupportWithCerts)
            {
                try
                {
                    name = shortNameOf(certificate);
                }
                catch (RuntimeException e)
                {
                    Loggers.WARN_LOG.log("PrimusAccessGroup.certificateToPublicKey:", e);
                }
            }
            if (name != null)
                namedPublicKey = getNamedPublicKey(name, pub);
        }
        // The wrapper is returned only if it is itself a PublicKey; otherwise the named key, or
        // else the plain key, is used.
        if (certificateSupport && Access.certSupport)
        {
            Certificate namedCertificate = getNamedCertificate(name, certificate);
            if (namedCertificate instanceof PublicKey)
                return (PublicKey)namedCertificate;
        }
        if (namedPublicKey != null)
            return namedPublicKey;
        return pub;
    }

    /**
     * Splits the subject name on commas and returns the value of the first token that starts with
     * CN= in any letter case, e.g. "CN=Signer A,O=Org" gives "Signer A". Returns null for
     * non-X.509 certificates or when no CN is present.
     */
    static String shortNameOf(Certificate certificate)
    {
        if (certificate instanceof X509Certificate)
        {
            X509Certificate xc = (X509Certificate)certificate;
            X500Principal xp = xc.getSubjectX500Principal();
            if (xp != null)
            {
                String name = xp.getName();
                if (name != null)
                {
                    StringTokenizer tk = new StringTokenizer(name, ",");
                    while (tk.hasMoreTokens())
                    {
                        String t = tk.nextToken().trim();
                        if (t.length() > 2 && t.charAt(2) == '=' && (t.charAt(0) == 'C' || t.charAt(0) == 'c') && (t.charAt(1) == 'N' || t.charAt(1) == 'n'))
                            return t.substring(3);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns one input unchanged when the other is null or empty, and null only when both are
     * null; otherwise returns a new array with the certificate keys first.
     */
    static PublicKey[] cat(PublicKey[] certificates, PublicKey[] publicKeys)
    {
        if (publicKeys == null)
            return certificates;
        else if (certificates == null)
            return publicKeys;
        else if (publicKeys.length == 0)
            return certificates;
        else if (certificates.length == 0)
            return publicKeys;
        PublicKey[] cat = new PublicKey[certificates.length + publicKeys.length];
        System.arraycopy(certificates, 0, cat, 0, certificates.length);
        System.arraycopy(publicKeys, 0, cat, certificates.length, publicKeys.length);
        return cat;
    }
        
    public String getName()
    {
        return name;
    }

    public PublicKey[] getPublicKeys()
    {
        return Access.safeCopyOf(publicKeys);
    }

    public int getQuorum()
    {
        return quorum;
    }

    public int getKeyCount()
    {
        return Access.safeLengthOf(publicKeys);
    }

    /**
     * Quorum and keys are always compared, keys in order; the name counts only when
     * Access.nameMattersInEqualsMethod is set.
     */
    public boolean equals(Object that)
    {
        if (that == this)
            return true;
        if (that == null)
            return false;
        if (that.getClass() != getClass())
            return false;
        PrimusAccessGroup thatt = (PrimusAccessGroup)that;
        if (Access.nameMattersInEqualsMethod && !Equality.equals(thatt.name, name))
            return false;
        if (thatt.quorum != quorum)
            return false;
        return Arrays.equals(thatt.publicKeys, publicKeys);
    }

    /**
     * Leaves out the name, so equal groups hash the same whether or not the name takes part in
     * equals.
     */
    public int hashCode()
    {
        return quorum*31 + Arrays.hashCode(publicKeys);
    }

    public String toString()
    {
        return toString(0);
    }

    /**
     * Prints the group line, then the quorum and each key one level deeper.
     */
    String toString(int indentation)
    {
        StringBuilder sb = new StringBuilder();
        PrimusAccess.indent(sb, indentation).append("group: ").append(PrimusAccessToken.unnamedFilter(getName())).append("\n");
        PrimusAccess.indent(sb, PrimusAccess.nextindentation(indentation)).append("quorum: ").append(getQuorum()).append("\n");
        for (PublicKey publickey : getPublicKeys())
            sb.append(toString(publickey, PrimusAccess.nextindentation(indentation)));
        return sb.toString();
    }

    String toString(PublicKey publickey)
    {
        return toString(publickey, 0);
    }

    /**
     * A null key prints as "null"; otherwise a name line is followed by the algorithm, format and
     * Base64 of the encoding one level deeper.
     */
    String toString(PublicKey publickey, int indentation)
    {
        StringBuilder sb = new StringBuilder();
        if (publickey == null)
            PrimusAccess.indent(sb, indentation).append(String.valueOf(publickey)).append("\n");
        else
        {
            String publickeyName = publickey instanceof NamedPublicKey ? ((NamedPublicKey)publickey).getName() : null;
            PrimusAccess.indent(sb, indentation).append("publickey: ").append(PrimusAccessToken.unnamedFilter(publickeyName)).append("\n");
            PrimusAccess.indent(sb, PrimusAccess.nextindentation(indentation)).append("key: ").append(publickey.getAlgorithm()).append(" ").append(publickey.getFormat()).append(" ").append(PrimusEncoding.base64Encode(publickey.getEncoded())).append("\n");
        }
        return sb.toString();
    }

    /**
     * Builds a new wrapper on every call.
     */
    public static PublicKey getNamedPublicKey(String name, PublicKey publicKey)
    {
        return new NamedPublicKey(name, publicKey);
    }

    public static Certificate getNamedCertificate(String name, Certificate certificate)
    {
        return new NamedCertificate(name, certificate);
    }
}
