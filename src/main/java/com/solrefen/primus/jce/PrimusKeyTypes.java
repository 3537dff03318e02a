/*
 * Answers questions about keys reached through this provider: which object-type/algorithm pairs an
 * alias or key maps to, key sizes, the remaining signatures of stateful keys, and per-user key
 * store statistics. The key-type lookups turn an alias or Key into a KeyReference, fetch alias
 * infos through a PrimusKeyStoreSpi built on a transport (the shared one unless given), and sort
 * the resulting pairs so repeated calls give the same order. The remaining-signature count and the
 * HSM statistics are each one request/response exchange through a RequestBroker, with the response
 * status checked before the payload is read. Statistics are collected into a flat value,label list
 * that the nested implementation classes render as text, as Properties, or through typed getters.
 */
package com.solrefen.primus.jce;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.encoding.StringEncoding;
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
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.CipherProt;
import com.solrefen.primus.jce.spi2.KeyStoreAliasInfo;
import com.solrefen.primus.jce.spi2.KeyStoreMetaCache;
import com.solrefen.primus.jce.spi2.StatusFetch;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;

/** this class helps discover information on keys.
 is supplements the methods that work on java.security.KeyStore.
*/

public class PrimusKeyTypes {
	/** get the key types of an alias of the key store
	 @param alias alias of a key/cert in a PrimusKeyStoreInterface
	 @return an array of tuples of object-type name/algorithm, empty if nothing is found
	 */
    public static String[][] getKeyTypes(String alias)
    { 
        return getKeyTypes(alias, SharedTransport.getSharedTransport());
    }
    static String[][] getKeyTypes(String alias,Transport transport)
    {
       // Aliases for which PrimusKeyStoreSpi.isEmptyAliasTreatedAsAbsent holds get an empty result, and no alias
       // lookup is made.
       if (PrimusKeyStoreSpi.isEmptyAliasTreatedAsAbsent(alias)) {
           return new String[0][];
       }
       // A non-empty alias is wrapped as a plain named reference, so alias lookups and
       // KeyReference lookups share one path from here on.
       return getKeyTypes(new PlainNamedKeyReference(alias),transport);
    }
    static String[][] getKeyTypes(KeyReference keyReference)
    {
        return getKeyTypes(keyReference, SharedTransport.getSharedTransport());
    }
    static String[][] getKeyTypes(KeyReference keyReference, Transport transport)
    {
        // Sorting happens only in these public-facing overloads; getKeyTypes0 returns rows in
        // whatever order getAliasInfos gives them.
        return sort(getKeyTypes0(keyReference,transport));
    }
    public static String[][] getKeyTypes(Key key)
    {
       return getKeyTypes(key, SharedTransport.getSharedTransport());
    }
    static String[][] getKeyTypes(Key key, Transport transport)
    {
       // ensureKeyObject turns the Key into a KeyObject whose reference is looked up, so a Key and
       // its alias take the same route through getKeyTypes0.
       return sort(getKeyTypes0(KeyObject.ensureKeyObject(key).getKeyReference(),transport));
    }
   private static String[][] getKeyTypes0(KeyReference keyReference, Transport transport)
    {
       // A null list from getAliasInfos counts as no matches and yields an empty array rather than
       // null; each info becomes a two-element row holding the object type and then the algorithm
       // type.
       List<KeyStoreAliasInfo> l = new PrimusKeyStoreSpi(transport).getAliasInfos(keyReference);
       int s = l==null?0:l.size();
       String[][] a = new String[s][];
       for (int i=0; i < s; i++) { 
           KeyStoreAliasInfo o = l.get(i);
           a[i] = new String[] { o.getObjectType(), o.getAlgorithmType() };
       }
       return a;
    }
    /**
     * Orders rows element by element with String.compareTo; null rows and null elements sort after
     * non-null ones. For example {"a","b"} comes before {"a"}, and {"a"} before {"b"}.
     */
    private static String[][] sort(String[][] array) {
        if (array != null) {
            // just sort so that the same arrays are returned at least in the same order
            Arrays.sort(array, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    if (a == null && b == null) {
                        return 0;
                    }
                    if (a == null) {
                        return 1;
                    }
                    if (b==null) {
                        return -1;
                    }
                    int alen = a.length;
                    int blen = b.length;
                    int m = Math.min(alen, blen);
                    for (int i=0; i < m; i++) {
                        String aa = a[i];
                        String bb = b[i];
                        // When both elements at a position are null they count as equal and the
                        // next position decides.
                        if (aa != null || bb != null) {
                            if (aa == null) {
                                return 1;
                            }
                            if (bb == null) {
                                return -1;
                            }
                            int c = aa.compareTo(bb);
                            if (c != 0) {
                                return c;
                            }
                        }
                    }
                    // All compared positions were equal, so the longer row sorts before its own
                    // prefix, which is the reverse of how String orders a prefix.
                    if (alen>m) {
                        return -1;
                    }
                    if (blen>m) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
        return array;
    }
	/** get the key length of a key.
	 @param key a key used in the Primus Jce
	 @return the key length.
	 */
    public static int getKeySize(Key key)
    {
        // Unlike getKeySizeLocal, this converts the key to a KeyObject and lets CipherProt work
        // out the size.
        return CipherProt.getKeySize0(KeyObject.ensureKeyObject(key));
    }
    /** @return the bit length of the key or zero. no communication is done. */
    public static int getKeySizeLocal(Key key)
    {
        if (key==null) { return 0; }
        // The first matching interface decides: DH and DSA use the bit length of prime p, EC the
        // field size, and RSA the modulus bit length, so a 2048-bit modulus gives 2048. Any other
        // key type gives 0.
        if (key instanceof DHKey)
        {
            return ((DHKey)key).getParams().getP().bitLength();
        }
        if (key instanceof DSAKey)
        {
            return ((DSAKey)key).getParams().getP().bitLength();
        }        
        if (key instanceof ECKey)
        {
            return ((ECKey)key).getParams().getCurve().getField().getFieldSize();
        }
        if (key instanceof RSAKey)
        {
            return ((RSAKey)key).getModulus().bitLength();
        }
        if (key instanceof SecretKey)
        {
           // The size is the encoded byte count times eight, so a 32-byte key gives 256; a key
           // whose getEncoded returns null gives 0.
           byte[] encoded = key.getEncoded();
           if (encoded!=null) { return encoded.length*8; }
           return 0;
        }
        return 0;
    }
    /**get and calc the remaining signatures of stateful keys. 
     * @param key a private or a public key.
     * @return tree size minus key index as reported by the HSM
     * */
    public static long getRemainingSignatures(Key key)
    {
        // A new session number is used for this single request, whose payload holds the key type
        // as an int32 part followed by the public serialization of the key reference.
        int session = SpiHelper.newsessionObject().intValue();
        RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
        KeyObject ko = KeyObject.ensureKeyObject(key);
        KeyReference keyref = ko.getKeyReference();
        int type = ko.getKeyType();
        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.OBJECTTYPE_INT32, type ));
        KeyReferenceSerialization.serializePublic(keyref, payload);
        Request req = new Request(session, JceCommands.REMAINING_SIGNATURES,payload);
        Response r = broker.getResponseForRequest(req);
        // The status is checked before either value is looked up; a missing index or tree size
        // part raises IllegalStateException.
        SpiHelper.checkStatus(r);
        Payload p = r.getPayload();
        byte[] i = p.findData(PayloadTypes.STATEFUL_KEY_INDEX);
        if (i==null) { throw new IllegalStateException("key index not returned"); }
        byte[] s = p.findData(PayloadTypes.STATEFUL_KEY_TREE_SIZE);
        if (s==null) { throw new IllegalStateException("tree size not returned"); }
        // Both byte arrays pass through StatusFetch.reverse before being read as BigInteger, which
        // reads big-endian two's-complement bytes. The result is tree size minus index, for
        // example 1024 - 10 = 1014.
        BigInteger n = new BigInteger(StatusFetch.reverse(s)).subtract(new BigInteger(StatusFetch.reverse(i))); 
        long l = n.longValue();
        // The difference is returned only when it fits a long exactly, checked by converting back
        // and comparing; a negative difference that fits is returned as it is.
        if (!BigInteger.valueOf(l).equals(n)) { throw new IllegalStateException("too large numbers returned"); }
        return l;
    }
	/** get the cached key store statistics. This method is more for display purposes
	 @param transportConfiguration transport config
	 @return the cached statistics string, or null if none is cached
	 */
    public static String getKeyStoreStatistics(TransportConfiguration transportConfiguration)
    {
    	// The cache is keyed by transport configuration and holds an Object array whose first
    	// element is the statistics text; a missing entry, an empty array or a non-String first
    	// element all give null.
    	Object[] s = KeyStoreMetaCache.keyStoreStats.get(transportConfiguration);
    	Object s0 = s==null||s.length<1?null:s[0];
    	return s0 instanceof String?(String)s0:null;
    }
	/** get the cached key store statistics. This method is more for display purposes
	 @return the cached statistics string, or null if none is cached
	 */
    public static String getKeyStoreStatistics()
    {
        return getKeyStoreStatistics(TransportConfiguration.getCurrentTransportConfiguration());
    }
    /** get the key store statistics of the current user from the HSM.
    @param transportConfiguration transport config
    @return a comma separated string representation of the statistics.
    */
   public static String getKeyStoreStatisticsHsm(TransportConfiguration transportConfiguration) {
       // The text is the toString of the data object, built by HsmKeyStoreStatisticsDataImpl1 as
       // "label value unit" entries joined by commas.
       return getKeyStoreStatisticsHsmData(transportConfiguration).toString();
   }
   /**
    @param transportConfiguration transport config
    @return the key store statistics returned from the HSM.
    */
   public static PrimusHsmKeyStoreStatisticsData getKeyStoreStatisticsHsmData(TransportConfiguration transportConfiguration) {
       RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport(transportConfiguration)); 
       SessionObject sessionObject = SpiHelper.newsessionObject();
       Request req = new Request(sessionObject.intValue(),JceCommands.USER_KEYS_STATISTICS);
       // The session object travels with the request here, whereas getRemainingSignatures passes
       // only the request.
       Response r = broker.getResponseForRequest(req,sessionObject);
       SpiHelper.checkStatus(r);
       
       String username = null;
       
       // -1 means not returned; a returned -1 is stored as -2
       int private_keys = -1, public_keys = -1, secret_keys = -1, certificates = -1, data_objects = -1, invalid_keys = -1;
       long size_used = -1, size_max=-1, obj_remaining = -1;

       // gather all properties
       Payload payload = r.getPayload();
       int n = payload.getNumberOfParts();
       for (int i=0; i < n; i++) {
           PayloadPart part = payload.getPart(i);          
           int type = part.getType();
           // Only the first USER_ID part is kept; later ones are ignored.
           if (type == PayloadTypes.USER_ID) {
               if (username==null) {
                   username = StringEncoding.decode(part.getData());
               }
               
           } else if (type == PayloadTypes.KEYCOUNT_INT32) {
               // Count parts fill the slots by position: private keys, public keys, secret keys,
               // certificates, data objects, then invalidated keys, and any beyond six are
               // dropped. A returned -1 becomes -2 so its slot reads as filled and the next count
               // moves on to the next slot.
               int c = part.getInt();
               c = c==-1?-2:c;
               if (private_keys==-1) {
                 private_keys = c;
               } else if (public_keys==-1) {
                   public_keys = c;
               } else if (secret_keys==-1) {
                   secret_keys = c;
               } else if (certificates==-1) {
                   certificates = c;
               } else if (data_objects==-1) {
                   data_objects = c;
               } else if (invalid_keys==-1) {
                   invalid_keys = c;
               }
               
           } else if (type == PayloadTypes.SIZE_BYTES) {
               // The first SIZE_BYTES part is the used size and the second the maximum; later ones
               // are ignored, with the same -1 to -2 mapping.
               long s = getLong(part);
               s = s==-1?-2:s;
               if (size_used==-1) {
                   size_used = s;
               } else if (size_max==-1) {
                   size_max = s;
               }
               
           } else if (type == PayloadTypes.OBJECT_COUNT) {
               // Only the first OBJECT_COUNT part is kept as the remaining-object count.
               long c = getLong(part);
               c = c==-1?-2:c;
               if (obj_remaining==-1) {
                   obj_remaining= c;
               }
           }
       }

       // Arguments alternate value and label. The labels also serve as Properties keys that the
       // Impl2 getters read back, so renaming a label changes both the text output and the
       // getters. Slots never filled stay at -1.
       return new HsmKeyStoreStatisticsDataImpl2(
               nullToDash(username), USERNAME,
               private_keys, PRIVATE_KEYS,
               public_keys, PUBLIC_KEYS,
               secret_keys, SECRET_KEYS,
               certificates, CERTIFICATES,
               data_objects, DATA_OBJECTS,
               invalid_keys, INVALIDATED_KEYS,
               size_used, USED_SPACE,
               size_max, MAX_SPACE,
               obj_remaining, REMAINING_OBJECTS);
   }

   /**
    * Each label is both a display name and a property key; labels containing "/" are split into
    * name and unit in toString when splitUnits is on.
    */
   private static final String USERNAME = "user";
   private static final String PRIVATE_KEYS = "private keys";
   private static final String PUBLIC_KEYS = "public keys";
   private static final String SECRET_KEYS = "secret keys";
   private static final String CERTIFICATES = "certificates";
   private static final String DATA_OBJECTS = "data objects";
   private static final String INVALIDATED_KEYS = "invalidated keys";
   private static final String USED_SPACE = "used size/bytes";
   private static final String MAX_SPACE = "max size/bytes";
   private static final String REMAINING_OBJECTS = "remaining objects";

   /**
    * In this file implementedInterfaceVersion returns 1 for HsmKeyStoreStatisticsDataImpl1 and 2
    * for HsmKeyStoreStatisticsDataImpl2, matching the deepest interface each one implements.
    */
   public interface PrimusHsmKeyStoreStatisticsData {
       /** @return an integer value identifying the number of the implemented interface. */
       int implementedInterfaceVersion();
   }

   public interface PrimusHsmKeyStoreStatisticsData0 extends PrimusHsmKeyStoreStatisticsData {
   }

   public interface PrimusHsmKeyStoreStatisticsData1 extends PrimusHsmKeyStoreStatisticsData0 {
       Properties getProperties();
   }

   public interface PrimusHsmKeyStoreStatisticsData2 extends PrimusHsmKeyStoreStatisticsData1 {
       String getUser();
       int getPublicKeys();
       int getPrivateKeys();
       int getSymmetricKeys();
       int getCertificates();
       int getInvalidatedKeys();
       int getDataObjects();
       long getRemainingObjects();
       long getUsedSizeBytes();
       long getMaxSizeBytes();
   }
   
   private static class HsmKeyStoreStatisticsDataImpl1 implements  PrimusHsmKeyStoreStatisticsData1 {
       @Override public int implementedInterfaceVersion() { return 1; }

    /**
     * Read once when the class is initialised from PrimusJceConfiguration; it defaults to true.
     */
    private static final boolean splitUnits = PrimusJceConfiguration.getBooleanProperty("HsmKeyStoreStatisticsDataImpl.splitUnits", true);
    private final Object[] values;
    
    /** @param propertylist value,name,value,name,... */
    private HsmKeyStoreStatisticsDataImpl1(Object... propertylist) {
        // A null varargs array gives an empty list; otherwise the array is copied, so later
        // changes to the caller's array do not reach this object.
        if (propertylist == null) {
            values = new Object[0];
        } else {
            values = Arrays.copyOf(propertylist, propertylist.length);
        }
        assert values != null;
    }
   
    @Override public  String toString() {
        StringBuilder sb = new StringBuilder();
        assert values != null;
        // Walks value,label pairs, ignoring an odd trailing element. Pairs with a null value or
        // label, or with a negative numeric value, are skipped, so the -1 and -2 markers never
        // appear in the text.
        for (int i=0; i+1 < values.length; i+=2) {
            Object v = values[i];
            Object p = values[i+1];
            if (v==null || p==null || v instanceof Number && ((Number)v).longValue()<0) {
                continue;
            }
            if (sb.length()>0) {
                sb.append(", ");
            }
            String u = null;
            if (splitUnits && p instanceof String) {
                u = (String)p;
                String x = "/";
                // The split uses the last "/", so with splitUnits on the label "used size/bytes"
                // and value 4096 print as "used size 4096 bytes"; with it off they print as "used
                // size/bytes 4096".
                int d = u.lastIndexOf(x);
                if (d!=-1) {
                    p = u.substring(0,d);
                    u = u.substring(d+x.length());
                } else {
                    u = null;
                }
            }
            sb.append(p).append(" ").append(v);
            if (u!=null) {
                sb.append(" ").append(u);
            }
        }
        return sb.toString();
    }
    @Override public Properties getProperties() {
        Properties props = new Properties();
        assert values != null;
        // Unlike toString, every pair is kept, including negatives; a null value or label is
        // stored as the string "null", and for a repeated label the later pair wins.
        for (int i=0; i+1 < values.length; i+=2) {
            props.put(String.valueOf(values[i+1]), String.valueOf(values[i]));
        }
        return props;
    }
}

/**
 * Takes a Properties snapshot once at construction, and each typed getter parses its value back
 * from that snapshot.
 */
private static class HsmKeyStoreStatisticsDataImpl2 extends HsmKeyStoreStatisticsDataImpl1 implements PrimusHsmKeyStoreStatisticsData2 {
    @Override public int implementedInterfaceVersion() { return 2; }
    private final Properties properties;
    private HsmKeyStoreStatisticsDataImpl2(Object... propertylist) {
        super(propertylist);
        // Runs after the superclass constructor has filled values, so the snapshot holds every
        // pair passed in.
        this.properties = getProperties();
    }
    @Override public String getUser() {
        // Gives "-" when the HSM returned no USER_ID, since nullToDash replaced the missing name
        // before construction.
        return properties.getProperty(USERNAME);
    }
    @Override public int getPublicKeys() {
        // Counts come back as stored, so -1 means the count was not returned and -2 means the HSM
        // reported -1.
        return toInt(properties.getProperty(PUBLIC_KEYS));
    }
    @Override public int getPrivateKeys() {
        return toInt(properties.getProperty(PRIVATE_KEYS));
    }
    @Override public int getSymmetricKeys() {
        return toInt(properties.getProperty(SECRET_KEYS));
    }
    @Override public int getCertificates() {
        return toInt(properties.getProperty(CERTIFICATES));
    }
    @Override public int getInvalidatedKeys() {
        return toInt(properties.getProperty(INVALIDATED_KEYS));
    }
    @Override public int getDataObjects() {
        return toInt(properties.getProperty(DATA_OBJECTS));
    }
    @Override public long getRemainingObjects() {
        return toLong(properties.getProperty(REMAINING_OBJECTS));
    }
    @Override public long getUsedSizeBytes() {
        return toLong(properties.getProperty(USED_SPACE));
    }
    @Override public long getMaxSizeBytes() {
        return toLong(properties.getProperty(MAX_SPACE));
    }
}
    /**
     * Parsing String.valueOf of the argument means a missing property becomes "null" and throws
     * NumberFormatException.
     */
    private static int toInt(Object ii) {
        return Integer.parseInt(String.valueOf(ii));
    }
    private static long toLong(Object ii) {
        return Long.parseLong(String.valueOf(ii));
    }

    private static String nullToDash(String v) {
        return v==null?"-":v;
    }
    /**
     * Reads the first eight bytes as a long in the byte order set by
     * SerializationBase.setByteOrder0; fewer than eight bytes throw BufferUnderflowException, and
     * extra bytes are ignored.
     */
    private static long getLong(PayloadPart payloadPart)
    {
       byte[] data = payloadPart.getData();
       ByteBuffer b = ByteBuffer.wrap(data);
       SerializationBase.setByteOrder0(b);
       long l = b.getLong();
       return l;
    }
    
    
	/** get the key store statistics of the current user from the HSM.
	@return a comma separated string representation of the statistics.
	 */
    public static String getKeyStoreStatisticsHsm()
    {
        // Uses the current transport configuration, as getKeyStoreStatistics() and
        // getKeyStoreStatisticsHsmData() do.
        return getKeyStoreStatisticsHsm(TransportConfiguration.getCurrentTransportConfiguration());
    }
    
    /**
    @return the key store statistics returned from the HSM.
     */
    public static PrimusHsmKeyStoreStatisticsData getKeyStoreStatisticsHsmData() {
        return getKeyStoreStatisticsHsmData(TransportConfiguration.getCurrentTransportConfiguration());
    }
  
}
