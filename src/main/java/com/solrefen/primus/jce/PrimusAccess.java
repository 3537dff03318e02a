/*
 * Holds a set of named access blobs, each authorizing one kind of key operation, and manages a
 * current access that is either bound to the calling thread or shared by all threads. Accesses are
 * read back from a key's attributes: the getAccess overloads reduce a key, integrity key,
 * passwords and signature algorithm to one raw attribute byte array. That array is parsed into
 * blobs, paired with the signature PrimusSignature holds at that moment, and kept in raw form.
 * modifyAccess goes the other way, serializing a new access into an EKA authorization payload and
 * sending it as a modify request through the shared request broker.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.auth.PasswordHash;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.SerializationBase;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi.PrimusSignatureSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.Access;
import com.solrefen.primus.jce.spi2.Eka;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.nio.ByteBuffer;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**     
 *  <p>
 *  A PrimusAccess consists of named access blobs. The standard ones are:
 *  </p>
 *  <ul>
 *  <li>Signing          (authorization to sign using key)</li>
 *  <li>Block            (authorization to block key)</li>
 *  <li>Unblock          (authorization to unblock key)</li>
 *  <li>ChangeAttributes (authorization to change key attributes)</li>
 *  </ul>
 */

public class PrimusAccess
{
    /**
     * Read once at class load from the "ThreadLocalAccess" configuration property, with true
     * passed as the fallback; it only seeds the switch below.
     */
    private static final boolean haveThreadLocalAccessDefault = PrimusJceConfiguration.getBooleanProperty("ThreadLocalAccess", true);
    /**
     * Mode switch read on every setAccess and getAccess call, so flipping it hides whatever was
     * stored under the other mode until it is flipped back; the stored values themselves stay
     * where they are.
     */
    private static final AtomicBoolean haveThreadLocalAccess = new AtomicBoolean(haveThreadLocalAccessDefault);
    private static final ThreadLocal<PrimusAccess> threadLocalAccess = new ThreadLocal<PrimusAccess>();
    /**
     * Shared by all threads in global mode; starts as null, so getAccess returns null until an
     * access is set.
     */
    private static final AtomicReference<PrimusAccess> globalAccess = new AtomicReference<PrimusAccess>(null);

    private final PrimusAccessNamedBlob[] accessBlobs;
    private PrimusSignature signature = null;
    /**
     * Filled only when an access is parsed from key attributes; both constructors leave it and the
     * signature null.
     */
    private byte[] underlyingEncoded = null;

    /**
     * The order matches the four-blob constructor and the position-based naming used when parsing
     * key attributes.
     */
    private static String[] BLOB_NAMES = { "Signing", "Block", "Unblock", "ChangeAttributes" };

    private static String DEFAULT_SIGN_ALGORITHM = "SHA256withECDSA";

    public static String[] standardBlobNames()
    {
        return Access.safeCopyOf(BLOB_NAMES);
    }

    public PrimusAccess(PrimusAccessNamedBlob... accessBlobs)
    {
        this.accessBlobs = Access.saferCopyOf(accessBlobs, new PrimusAccessNamedBlob[0]);
    }
        
    public PrimusAccess(PrimusAccessBlob accessSigning, PrimusAccessBlob accessBlock, PrimusAccessBlob accessUnblock, PrimusAccessBlob accessChangeAttributes)
    {
        this(new PrimusAccessNamedBlob[] { new PrimusAccessNamedBlob("Signing", accessSigning),
                                           new PrimusAccessNamedBlob("Block", accessBlock),
                                           new PrimusAccessNamedBlob("Unblock", accessUnblock),
                                           new PrimusAccessNamedBlob("ChangeAttributes", accessChangeAttributes) });
    }
        
    public PrimusAccessNamedBlob[] getBlobs()
    {
        return Access.safeCopyOf(accessBlobs);
    }

    /**
     * Linear search in which the first blob whose name equals the argument wins; returns null when
     * none match, which includes a null argument.
     */
    public PrimusAccessNamedBlob getBlob(String name)
    {
        for (PrimusAccessNamedBlob accessBlob : accessBlobs)
        {
            if (accessBlob.getName().equals(name))
                return accessBlob;
        }
        return null;
    }
        
    /**
     * Serializes the blobs into a fresh payload and then the payload into bytes; the signature and
     * raw encoding are not part of it.
     */
    public byte[] getEncoding()
    {
        Payload payload = new Payload();
        Access.serialize(this, payload);
        return Access.serialize(payload);
    }

    public byte[] getSignatureBytes()
    {
        return signature == null ? null : signature.getEncoding();
    }

    public PrimusSignature getSignature()
    {
        return signature;
    }

    public byte[] getUnderlyingEncoded()
    {
        return Access.safeCopyOf(underlyingEncoded);
    }

    /**
     * Compares the blob arrays element by element and in order; the signature and raw encoding are
     * ignored, so a parsed access equals a freshly built one with the same blobs.
     */
    public boolean equals(Object that)
    {
        if (that == this)
            return true;
        if (that == null)
            return false;
        if (that.getClass() != getClass())
            return false;
        return Arrays.equals(((PrimusAccess)that).accessBlobs, accessBlobs);
    }

    public int hashCode()
    {
        return Arrays.hashCode(accessBlobs);
    }

    public String toString()
    {
        return toString(0);
    }

    /**
     * Each non-null blob renders itself at the given depth; only a null or empty blob array yields
     * the single "empty access" line.
     */
    String toString(int indentation)
    {
        StringBuilder sb = new StringBuilder();
        PrimusAccessNamedBlob[] blobs = getBlobs();
        if (blobs == null || blobs.length == 0)
            indent(sb, indentation).append("empty access").append("\n");
        else
        {
            for (PrimusAccessNamedBlob blob : blobs)
            {
                if (blob != null)
                    sb.append(blob.toString(indentation));
            }
        }
        return sb.toString();
    }

    /**
     * Zero or negative indentation appends nothing, because the loop body runs only while the
     * count is still positive.
     */
    static StringBuilder indent(StringBuilder sb, int indentation)
    {
        if (sb != null)
        {
            while (indentation-- > 0)
                sb.append("\t");
        }
        return sb;
    }

    /**
     * Negative depths stay unchanged, e.g. -1 stays -1 while 0 becomes 1, so starting negative
     * turns indentation off for every nested level.
     */
    static int nextindentation(int indentation)
    {
        return indentation < 0 ? indentation : indentation+1;
    }

    /**
     *  <p>
     *  Controls whether the current PrimusAccess is kept per thread or globally.
     *  </p>
     *  <p>
     *  In thread-local-access mode the current access is bound to the current thread and
     *  only becomes visible to that thread.
     *  </p>
     */

    public static void setUseThreadLocalAccess(boolean useThreadLocalAccess)
    {
        haveThreadLocalAccess.set(useThreadLocalAccess);
    }

    public static boolean getUseThreadLocalAccess()
    {
        return haveThreadLocalAccess.get();
    }
    
    /**
     *  <p>
     *  Define <code>access</code> as the current access.
     *  </p>
     *  <p>
     *  In NON-thread-local mode this sets the global access, i.e. the current access is shared with other threads.
     *  </p>
     */
    
    public static void setAccess(PrimusAccess access)
    {
        // The mode is read at call time; in global mode the value replaces the one every other
        // thread sees.
        if (haveThreadLocalAccess.get())
            threadLocalAccess.set(access);
        else
            globalAccess.set(access);
    }
    
    public static PrimusAccess getAccess()
    {
        if (haveThreadLocalAccess.get())
            return threadLocalAccess.get();
        else
            return globalAccess.get();
    }

    /**
     * Clears only the calling thread's value in thread-local mode, and the value for all threads
     * in global mode.
     */
    public static void unsetAccess()
    {
        setAccess(null);
    }

    public static void setAccess(Key key, PrimusAccess access)
    {
        throw new UnsupportedOperationException();
    }

    public static void modifyAccess(Key key, PrimusAccess access)
    {
        // the modification request may itself require authorization,
        // which is attached to the payload together with the new access.

        KeyObject ko = KeyObject.ensureKeyObject(key);
        // The key reference goes into the payload first, so the request names the key whose
        // attributes are changed.
        KeyReference kr = ko.getKeyReference();
        Payload payload = new Payload();
        KeyReferenceSerialization.serialize(kr, payload);
        // The new access travels only inside the EKA authorization part. Without an authorization,
        // an empty one sends it in an unsigned approval token.
        PrimusAuthorization authorization = PrimusSignatureSpi.findOrConsumeAuthorization(key);
        Eka.addEkaAuthPayload(payload,
                              authorization != null ? authorization : new PrimusAuthorization(),
                              getModifyAccessPayload(key, access),
                              PrimusApprovalToken.OPERATION_MODIFY,
                              ko.getEkaName());
        // Each request gets a fresh session object; its int value is carried in the request and
        // the object is also handed to the broker.
        RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
        SessionObject sessionObject = SpiHelper.newsessionObject();
        Request req = new Request(sessionObject.intValue(), JceCommands.MODIFY_EKA_KEY_ATTRIBUTES, payload);
        Response r = broker.getResponseForRequest(req, sessionObject);
        SpiHelper.checkStatus(r);
        // The key object's reference is replaced only after checkStatus returns, using the
        // response together with the previous reference.
        ko.setKeyReference(ExternalKeyReferenceFactory.from(r, kr));
    }

    /**
     *  This is currently the same as getModifyAccessPayload(PrimusAccess); the key is not used.
     */

    public static byte[] getModifyAccessPayload(Key key, PrimusAccess access)
    {
        return getModifyAccessPayload(access);
    }

    /**
     *  Serializes the access and prefixes it with a length header.
     */

    public static byte[] getModifyAccessPayload(PrimusAccess access)
    {
        return Access.lengthheader(Access.serialize(access));
    }
        
    /**
     * Default chain: SHA256withECDSA and the integrity key named by
     * PrimusSignature.getSignatureKey(), with no integrity key password.
     */
    public static PrimusAccess getAccess(Key key)
    {
        return getAccess(key, DEFAULT_SIGN_ALGORITHM);
    }
        
    public static PrimusAccess getAccess(Key key, String signAlgorithm)
    {
        return getAccess(key, PrimusSignature.getSignatureKey(), null, signAlgorithm);
    }

    public static PrimusAccess getAccess(Key key, String integrityKeyName, String signAlgorithm)
    {
        return getAccess(key, integrityKeyName, null, signAlgorithm);
    }

    public static PrimusAccess getAccess(Key key, String integrityKeyName, char[] integrityKeyPassword, String signAlgorithm)
    {
        // The integrity key name is checked against rejected aliases before any key reference is
        // built from it.
        PrimusKeyStoreSpi.checkRejectAliases(integrityKeyName);
        return getAccess(KeyObject.ensureKeyObject(key).getKeyReference(),
                         new PlainNamedKeyReference(integrityKeyName, integrityKeyPassword),
                         signAlgorithm);
    }
        
    private static PrimusAccess getAccess(KeyReference key, KeyReference integrityKey, String signAlgorithm)
    {
        return getAccess(PrimusKeyAttributes.getAllKeyAttributes(key, integrityKey, signAlgorithm));
    }

    public static PrimusAccess getAccess(String keyName, char[] keyPassword, String integrityKeyName, char[] integrityKeyPassword, String signAlgorithm)
    {
        // Both passwords are reduced to hashes here, and only the hashes are passed on to the
        // attribute lookup.
        return getAccess(keyName, PasswordHash.getPasswordHash(keyPassword), integrityKeyName, PasswordHash.getPasswordHash(integrityKeyPassword), signAlgorithm);
    }
        
    private static PrimusAccess getAccess(String keyName, byte[] keyPasswordHash, String integrityKeyName, byte[] integrityKeyPasswordHash, String signAlgorithm)
    {
        return getAccess(PrimusKeyAttributes.getAllKeyAttributes(keyName, keyPasswordHash, integrityKeyName, integrityKeyPasswordHash, signAlgorithm));
    }

    public static PrimusAccess getAccessFromKeyAttributes(byte[] keyAttributes)
    {
        return getAccess(keyAttributes);
    }

    /**
     * Parses raw key attributes into an access; the input may or may not start with a length
     * header.
     */
    private static PrimusAccess getAccess(byte[] allKeyAttributes)
    {
        ByteBuffer b = ByteBuffer.wrap(Access.optionallycutlengthheader(allKeyAttributes));
        // The byte order has to be set on the buffer before deserializing, so the payload is read
        // with the order SerializationBase defines.
        SerializationBase.setByteOrder0(b);
        PrimusAccess primusaccess;
        try
        {
            Payload p = Payload.deserializeFrom(b);
            List<PrimusAccessBlob> blobs = new ArrayList<PrimusAccessBlob>();
            // Parts are read in stored order; label, public key and flag parts are skipped on
            // purpose, and any other type that isBlobType rejects is dropped as well.
            for (PayloadPart pp : p.getParts())
            {
                int type = pp.getType();
                byte[] data = pp.getData();
                if (type == PayloadTypes.LABEL_UTF8STRING ||
                    type == PayloadTypes.PUBLIC_KEY_ENCODED ||
                    type == PayloadTypes.KEY_ACCESS_FLAG)
                {
                    // label, public key and access flag are not access blobs and hence ignored
                }
                else if (isBlobType(type))
                    blobs.add(Access.deserializeBlob(ByteBuffer.wrap(Access.optionallycutlengthheader(data))));
            }
            PrimusAccessBlob[] bl = blobs.toArray(new PrimusAccessBlob[0]);
            // Exactly four blobs are taken, by position, as Signing, Block, Unblock and
            // ChangeAttributes; any other count gets generic names, e.g. three blobs become
            // blob#0, blob#1 and blob#2, and getBlob("Signing") then returns null.
            if (bl.length == 4)
                primusaccess = new PrimusAccess(bl[0], bl[1], bl[2], bl[3]);
            else
            {
                PrimusAccessNamedBlob[] nbl = new PrimusAccessNamedBlob[bl.length];
                for (int i = 0; i < nbl.length; i++)
                    nbl[i] = new PrimusAccessNamedBlob("blob#" + i, bl[i]);
                primusaccess = new PrimusAccess(nbl);
            }
        }
        catch (RuntimeException e)
        {
            // Any runtime failure while parsing or building the access surfaces as a
            // PrimusAuthorizationException that carries the original cause.
            throw new PrimusAuthorizationException("bad data", e);
        }
            
        // Set only after parsing succeeds; the raw input is kept as given, length header included.
        primusaccess.signature = PrimusSignature.getSignature();
        primusaccess.underlyingEncoded = Access.safeCopyOf(allKeyAttributes);
        return primusaccess;
    }

    private static boolean isBlobType(int type)
    {
        return
            (type == PayloadTypes.SIGN_BLOB ||
             type == PayloadTypes.BLOCK_BLOB ||
             type == PayloadTypes.UNBLOCK_BLOB ||
             type == PayloadTypes.MODIFY_BLOB);
    }

    public static void unsetAccess(Key key)
    {
        setAccess(key, null);
    }
}
