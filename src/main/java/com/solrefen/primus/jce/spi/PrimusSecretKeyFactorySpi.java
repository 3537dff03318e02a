/*
 * Derives secret keys inside the HSM for the JCE SecretKeyFactory API from three kinds of spec:
 * KdfKeySpec, KdfKeySpec2 and PBEKeySpec. engineGenerateSecret reads a configuration flag and
 * dispatches by spec type; each path builds a typed Payload, sends one request per attempt through
 * the shared RequestBroker, then maps the response onto a KeyReference. The KDF paths either
 * return the raw derived bytes as a SecretKeySpec (export mode) or wrap the server-side reference
 * in a typed KeyObject. Derived keys with ephemeral references get a cleanup hook bound to this
 * factory's PrimusKeyStoreSpi.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.object.AESSecretKeyObject;
import com.solrefen.primus.jce.object.CamelliaSecretKeyObject;
import com.solrefen.primus.jce.object.EphemeralKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReference;
import com.solrefen.primus.jce.object.ExternalKeyReferenceFactory;
import com.solrefen.primus.jce.object.HMACSecretKeyObject;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceFactory;
import com.solrefen.primus.jce.object.SecretKeyObject;
import com.solrefen.primus.jce.object.TDEASecretKeyObject;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.ResponseException;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spec.KdfKeySpec;
import com.solrefen.primus.jce.spec.KdfKeySpec2;
import com.solrefen.primus.jce.spec.PBEKeySpec2;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.Pkcs11StatusIds;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.spi2.EphemeralKeyCleanup;
import com.solrefen.primus.jce.spi2.KdfAlgorithms;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyAttributes2;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PrimusSecretKeyFactorySpi extends SecretKeyFactorySpi
{
  /**
   * Shared by all instances; every generateSecret call records one "generateKdfDerivedKey" event,
   * including password-based ones.
   */
  private static final Statistics stats = Statistics.get(PrimusSecretKeyFactorySpi.class);

  /**
   * Read afresh on each engineGenerateSecret call, so a property change affects the next
   * derivation without recreating the factory; it defaults to false, keeping derived keys on the
   * HSM.
   */
  private static boolean generateExportedSecret() {
    /* If this property is set (to "true"),
     * derived secret keys are exported from the HSM and returned as SecretKeySpec.
     */
    return PrimusJceConfiguration.getBooleanProperty("PrimusSecretKeyFactorySpi.generateExportedSecret", false);

  }
  private final RequestBroker broker;
  private final String algorithm; // the SecretKeyFactory algorithm name
  /**
   * Used to import foreign KDF keys into the HSM and handed to the ephemeral cleanup hook for
   * every non-exported derived key.
   */
  private final PrimusKeyStoreSpi keystore;

  /**
   * Takes the algorithm name from SpiHelper's record of the last SecretKeyFactory algorithm
   * requested.
   */
  public PrimusSecretKeyFactorySpi() {
    this(SpiHelper.getLastAlgorithm("SecretKeyFactory"));
  }
  
  /**
   * The keystore is built on the broker's transport, so imports, derivations and cleanup go
   * through the same shared connection.
   */
  protected PrimusSecretKeyFactorySpi(String algorithm) {
    this.broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
    this.keystore = new PrimusKeyStoreSpi(broker.getTransport());
    this.algorithm = algorithm;
  }

  @Override
  protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    // The export flag only reaches the two KDF paths; password-based derivation never exports.
    boolean export = generateExportedSecret();
    return doGenerateSecret(keySpec, export);
  }

  private SecretKey doGenerateSecret(KeySpec keySpec, boolean export) throws InvalidKeySpecException {
    stats.event("generateKdfDerivedKey");
    if (keySpec == null)
      throw new InvalidKeySpecException("null KeySpec");
    // KdfKeySpec is tested before KdfKeySpec2 and PBEKeySpec, so a spec matching several types
    // takes the first path that fits.
    if (keySpec instanceof KdfKeySpec)
      return doGenerateSecret((KdfKeySpec) keySpec, export);
    if (keySpec instanceof KdfKeySpec2)
      return doGenerateSecret((KdfKeySpec2) keySpec, export);
    if (keySpec instanceof PBEKeySpec)
      return doGenerateSecret((PBEKeySpec) keySpec);
    throw new InvalidKeySpecException("not a KdfKeySpec nor a KdfKeySpec2 nor a PBEKeySpec");
  }
  
  /**
   * Runs SYMMETRIC_DERIVE_KEY (or its export variant) with the IV and salt joined into one
   * shared-data part, retrying on type rejections, then builds the result from the server's reply.
   */
  private SecretKey doGenerateSecret(KdfKeySpec kdfKeySpec, boolean export) throws InvalidKeySpecException {
    String keyAlgorithmType = kdfKeySpec.getKeyAlgorithm();
    int keyAlgorithmTypeNumber = KeyAlgorithmTypes.getConstant(keyAlgorithmType);

    String kdfAlgorithmType = kdfKeySpec.getKdfAlgorithm();
    int kdfAlgorithmTypeNumber = KdfAlgorithms.getConstant(kdfAlgorithmType);
    if (kdfAlgorithmTypeNumber==-1)
      throw new InvalidKeySpecException("unsupported kdf algorithm type "+kdfAlgorithmType);

    Key kdfKey = kdfKeySpec.getKdfKey();
    if (kdfKey==null)
      throw new InvalidKeySpecException("null kdf key");

    // A key not already backed by the HSM is imported first, because only a KeyObject has a
    // KeyReference to serialize; any import failure is rethrown as InvalidKeySpecException.
    if (!(kdfKey instanceof KeyObject)) {
        try {
          kdfKey = keystore.keyImport(kdfKey);
          assert kdfKey!=null;
        } catch (InvalidKeyException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
        throw new InvalidKeySpecException(e);
      }
    }

    KeyObject kdfKeyObject = (KeyObject) kdfKey;

    // One session serves every retry of the loop below.
    SessionObject sessionObject = SpiHelper.newsessionObject();
    // Created once and reused across retries; its attributes and serialized form go into each
    // non-export request.
    KeyReference keyref = KeyReferenceFactory.newKeyReference(broker); // modified in-place for response
    assert keyref!=null;
    Response response;
    byte[] data;
    int status;
    // The payload is rebuilt on each pass because the object type part depends on
    // keyAlgorithmTypeNumber, which the retry logic changes.
    for(;;) {
      Payload payload = new Payload();
      // Integer division truncates: 256 bits becomes 32 bytes, while 100 bits would become 12.
      int keySize = kdfKeySpec.getKeySize(); // in bits
      // In export mode neither the leading key size nor the object type is sent; the size goes
      // after the method part instead, and no new-key attributes or reference are included.
      if (!export) {
        payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32,keySize/8)); // in bytes
        if(keyAlgorithmTypeNumber != -1)
          payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, keyAlgorithmTypeNumber));
      }
      payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, kdfAlgorithmTypeNumber));
      if (export) {
        payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32,keySize/8)); // in bytes
      } else {
        KeyAttributes2.addAttributes(payload, keyref, broker.getTransport());
      }
      // Concat.cat puts the IV first and the salt second in a single part.
      payload.add(new PayloadPart(PayloadTypes.EC_SHARED_DATA, Concat.cat(kdfKeySpec.getIv(), kdfKeySpec.getSaltData())));
      // The source key's reference precedes the new key's reference, so the order of these two
      // serializations matters.
      KeyReferenceSerialization.serialize(kdfKeyObject.getKeyReference(), payload);
      if (! export) {
        KeyReferenceSerialization.serialize(keyref, payload);
      }
      
      final int cmd = export ? JceCommands.SYMMETRIC_DERIVE_KEY_EXPORT : JceCommands.SYMMETRIC_DERIVE_KEY;
      Request req = new Request(sessionObject.intValue(), cmd, payload);
      response = broker.getResponseForRequest(req);
      // Read before the status check; it is only used when exporting.
      data = response.getPayload().findData(PayloadTypes.PUBLIC_DATA);
      status = response.getStatus();
      // Trace for a known type T: send with T; if rejected, resend with no type part (-1); if
      // rejected again, send with 0x1e; a third rejection breaks out. Starting at -1 it takes at
      // most two attempts, and starting at 0x1e just one. Any other status leaves the loop
      // immediately.
      if ((status==Pkcs11StatusIds.KEY_FUNCTION_NOT_PERMITTED) ||
              (status==StatusIds.UNKNOWN_DATATYPE)) {
        // retry with a different key algorithm type
        if (keyAlgorithmTypeNumber == -1) {
          keyAlgorithmTypeNumber = 0x1e;
        } else if (keyAlgorithmTypeNumber == 0x1e) {
          break;
        } else {
          keyAlgorithmTypeNumber = -1;
        }
        continue;
      }
      break;
    }
    // The status of the last attempt is checked before any key object or SecretKeySpec is built.
    SpiHelper.checkStatus(status);
    // Runs in export mode too, so licensing is checked even when only raw bytes are returned.
    keyref = ExternalKeyReferenceFactory.from(response, keyref); // modify ref to reflect server side
    
    /* CHECK LICENSING */
    ExternalKeyReference.setPersistingIsLicensed(keyref, broker);

    if (export) {
      // ResponseException can be thrown here without a throws clause, so it is unchecked and
      // reaches the caller unwrapped.
      if (data==null)
        throw new ResponseException("no data delivered");
      // The returned key carries the algorithm name from the spec, not the number the server was
      // sent.
      return new SecretKeySpec(data, keyAlgorithmType);
    }
    // The key object follows the requested type, not the one the retry loop ended on.
    KeyObject derivedKey = keyObjectForType(KeyAlgorithmTypes.getConstant(keyAlgorithmType), keyAlgorithmType, keyref);
    // Only ephemeral references get a hook, binding the key to this factory's keystore and the
    // transport configuration.
    boolean ephemeral = keyref instanceof EphemeralKeyReference;
    if (ephemeral)
      EphemeralKeyCleanup.registerEphemeralKeyCleanupHook(broker.getTransport().getTransportConfiguration(), derivedKey, keystore);
    return (SecretKey) derivedKey;
  }

  /**
   * Same flow and retry scheme as the KdfKeySpec path, but with an extra derivation-mode method
   * part and separate derivation-data and salt parts.
   */
  private SecretKey doGenerateSecret(KdfKeySpec2 kdfKeySpec, boolean export) throws InvalidKeySpecException {
    String keyAlgorithmType = kdfKeySpec.getKeyAlgorithm();
    int keyAlgorithmTypeNumber = KeyAlgorithmTypes.getConstant(keyAlgorithmType);

    String kdfAlgorithmType = kdfKeySpec.getKdfAlgorithm();
    int kdfAlgorithmTypeNumber = KdfAlgorithms.getConstant(kdfAlgorithmType);
    if (kdfAlgorithmTypeNumber==-1)
      throw new InvalidKeySpecException("unsupported kdf algorithm type "+kdfAlgorithmType);

    Key kdfKey = kdfKeySpec.getKdfKey();
    if (kdfKey==null)
      throw new InvalidKeySpecException("null kdf key");

    if (!(kdfKey instanceof KeyObject)) {
      try {
        kdfKey = keystore.keyImport(kdfKey);
        assert kdfKey!=null;
      } catch (InvalidKeyException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
        throw new InvalidKeySpecException(e);
      }
    }

    KeyObject kdfKeyObject = (KeyObject) kdfKey;

    SessionObject sessionObject = SpiHelper.newsessionObject();
    KeyReference keyref = KeyReferenceFactory.newKeyReference(broker); // modified in-place for response
    assert keyref!=null;
    Response response;
    byte[] data;
    int status;
    for(;;) {
      Payload payload = new Payload();
      int keySize = kdfKeySpec.getKeySize(); // in bits
      if (!export) {
        payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32,keySize/8)); // in bytes
        if(keyAlgorithmTypeNumber != -1)
          payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, keyAlgorithmTypeNumber));
      }
      // Both method parts share a type, so the server can tell them apart only by order: mode 207
      // first, KDF algorithm second.
      payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, 207)); // key derivation mode
      payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, kdfAlgorithmTypeNumber));
      if (export) {
        payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32,keySize/8)); // in bytes
      } else {
        KeyAttributes2.addAttributes(payload, keyref, broker.getTransport());
      }
      // Derivation data precedes salt; these two parts also share a type and are told apart only
      // by position.
      payload.add(new PayloadPart(PayloadTypes.EC_SHARED_DATA, kdfKeySpec.getDerivationData()));
      payload.add(new PayloadPart(PayloadTypes.EC_SHARED_DATA, kdfKeySpec.getSaltData()));
      KeyReferenceSerialization.serialize(kdfKeyObject.getKeyReference(), payload);
      if (! export) {
        KeyReferenceSerialization.serialize(keyref, payload);
      }

      final int cmd = export ? JceCommands.SYMMETRIC_DERIVE_KEY_EXPORT : JceCommands.SYMMETRIC_DERIVE_KEY;
      Request req = new Request(sessionObject.intValue(), cmd, payload);
      response = broker.getResponseForRequest(req);
      data = response.getPayload().findData(PayloadTypes.PUBLIC_DATA);
      status = response.getStatus();
      if ((status==Pkcs11StatusIds.KEY_FUNCTION_NOT_PERMITTED) ||
              (status==StatusIds.UNKNOWN_DATATYPE)) {
        // retry with a different key algorithm type
        if (keyAlgorithmTypeNumber == -1) {
          keyAlgorithmTypeNumber = 0x1e;
        } else if (keyAlgorithmTypeNumber == 0x1e) {
          break;
        } else {
          keyAlgorithmTypeNumber = -1;
        }
        continue;
      }
      break;
    }
    SpiHelper.checkStatus(status);
    keyref = ExternalKeyReferenceFactory.from(response, keyref); // modify ref to reflect server side

    /* CHECK LICENSING */
    ExternalKeyReference.setPersistingIsLicensed(keyref, broker);

    if (export) {
      if (data==null)
        throw new ResponseException("no data delivered");
      return new SecretKeySpec(data, keyAlgorithmType);
    }
    KeyObject derivedKey = keyObjectForType(KeyAlgorithmTypes.getConstant(keyAlgorithmType), keyAlgorithmType, keyref);
    boolean ephemeral = keyref instanceof EphemeralKeyReference;
    if (ephemeral)
      EphemeralKeyCleanup.registerEphemeralKeyCleanupHook(broker.getTransport().getTransportConfiguration(), derivedKey, keystore);
    return (SecretKey) derivedKey;
  }

  /**
   * Maps a key type number onto the matching KeyObject class; HMAC variants and Poly1305 share
   * HMACSecretKeyObject and differ only in the name passed in, and TDEA and DDEA both yield
   * TDEASecretKeyObject.
   */
  private static KeyObject keyObjectForType(int keyAlgorithmTypeNumber, String keyAlgorithmType, KeyReference keyref) {
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.AES) {
      return new AESSecretKeyObject(keyref);
    }
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.CAMELLIA)
      return new CamelliaSecretKeyObject(keyref);
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.TDEA
            || keyAlgorithmTypeNumber==KeyAlgorithmTypes.DDEA)
      return new TDEASecretKeyObject(keyref);
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.HMACSHA1)
      return new HMACSecretKeyObject(keyref, "HMACSHA1");
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.HMACSHA224)
      return new HMACSecretKeyObject(keyref, "HMACSHA224");
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.HMACSHA256)
      return new HMACSecretKeyObject(keyref, "HMACSHA256");
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.HMACSHA384)
      return new HMACSecretKeyObject(keyref, "HMACSHA384");
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.HMACSHA512)
      return new HMACSecretKeyObject(keyref, "HMACSHA512");
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.HMACSHA3224)
      return new HMACSecretKeyObject(keyref, "HMACSHA3224");
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.HMACSHA3256)
      return new HMACSecretKeyObject(keyref, "HMACSHA3256");
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.HMACSHA3384)
      return new HMACSecretKeyObject(keyref, "HMACSHA3384");
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.HMACSHA3512)
      return new HMACSecretKeyObject(keyref, "HMACSHA3512");
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.CHACHA20) {
      return new SecretKeyObject(keyref, "ChaCha20");
    }
    if (keyAlgorithmTypeNumber==KeyAlgorithmTypes.POLY1305) {
      return new HMACSecretKeyObject(keyref, "Poly1305");
    }
    // Any negative number, including the -1 of an unknown key algorithm, yields an AES key object.
    // Other unmatched types throw IllegalStateException.
    if(keyAlgorithmTypeNumber < 0)
      return new AESSecretKeyObject(keyref);
    throw new IllegalStateException("key type "+keyAlgorithmType+" not supported");
  }

  /**
   * Wraps a plain PBEKeySpec in PBEKeySpec2 so both spec kinds reach the same HSM request code.
   */
  private SecretKey doGenerateSecret(PBEKeySpec pbeKeySpec) throws InvalidKeySpecException {
    if (!(pbeKeySpec instanceof PBEKeySpec2)) {
      pbeKeySpec = new PBEKeySpec2(pbeKeySpec, null, null);
    }
    return doGenerateSecret((PBEKeySpec2) pbeKeySpec);
  }


  /* Derives a key on the HSM using PBKDF2 (HMAC-SHA256 unless a KDF mode is given).
   * The iteration count/salt are taken directly from the PBEKeySpec.
   */
  private SecretKey doGenerateSecret(PBEKeySpec2 pbeKeySpec2) throws InvalidKeySpecException {
    assert pbeKeySpec2 != null;
    // A null mode keeps PBKDF2_SHA256; a non-null mode must resolve, or IllegalArgumentException
    // is thrown.
    String mode = pbeKeySpec2.getKdfMode();
    int method = KdfAlgorithms.PBKDF2_SHA256;
    if (mode!=null) {
      method = KdfAlgorithms.getConstant(mode);
      if (method==-1) {
        // Standard JCE names are mapped too: "PBKDF2WithHmacSHA512" matches the 17-character
        // prefix case-insensitively, leaving "512" and retrying with "Pbkdf2Sha512".
        String lowerPrefix = "pbkdf2withhmacsha";
        if (mode.toLowerCase(Locale.US).startsWith(lowerPrefix)) {
          String mode2 = "Pbkdf2Sha"+mode.substring(lowerPrefix.length());
          method = KdfAlgorithms.getConstant(mode2);
        }
      }
      if (method==-1)
        throw new IllegalArgumentException("unsupported PBKDF2 mode "+mode);
    }
    String keyAlgorithm = pbeKeySpec2.getKeyAlgorithm();
    // A null key algorithm keeps UNSPECIFIED, which is still sent and later passed to
    // keyObjectForType.
    int keyType = KeyAlgorithmTypes.UNSPECIFIED;
    if (keyAlgorithm!=null) {
      keyType = KeyAlgorithmTypes.getConstant(keyAlgorithm);
      if (keyType==-1)
        throw new IllegalArgumentException("unsupported key algorithm type "+keyAlgorithm);
    }
    // Taken straight from the spec, then divided by 8, so for example 128 bits are sent as 16
    // bytes.
    int keySize = pbeKeySpec2.getKeyLength(); // in bits
    int iterations = pbeKeySpec2.getIterationCount(); // iteration count
    // The password's chars are encoded to bytes by StringEncoding and sent as KEY_SEED; the salt
    // goes as RANDOM_DATA.
    byte[] password_ = StringEncoding.encodeChars(pbeKeySpec2.getPassword());
    byte[] salt_ = pbeKeySpec2.getSalt();

    /* create keys on the HSM */
    KeyReference keyref = KeyReferenceFactory.newKeyReference(broker);  // modified in-place for response
    Payload payload = new Payload();

    payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32, keySize/8)); // key size in bytes
    KeyAttributes2.addAttributes(payload, keyref, broker.getTransport());
    payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, method));
    payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, keyType));
    payload.add(new PayloadPart(PayloadTypes.COUNTER, iterations));

    KeyReferenceSerialization.serialize(keyref, payload);

    payload.add(new PayloadPart(PayloadTypes.KEY_SEED, password_));
    payload.add(new PayloadPart(PayloadTypes.RANDOM_DATA, salt_));

    // Unlike the KDF paths, this request numbers itself from the shared HsmTransactionNumber
    // counter rather than a new session object.
    int session = HsmTransactionNumber.INSTANCE.next();

    Request req = new Request(session, JceCommands.CREATE_PASSWORD_BASED_KEY, payload);

    Response response = broker.getResponseForRequest(req);
    // No retry happens here: any failure status is handled on this single response.
    SpiHelper.checkStatus(response);
    keyref = ExternalKeyReferenceFactory.from(response, keyref); // modify ref to reflect server side
    
    /* CHECK LICENSING */
    ExternalKeyReference.setPersistingIsLicensed(keyref, broker);
    
    // The key object type comes from the resolved keyType and the given algorithm name, which is
    // null when the spec names no key algorithm.
    KeyObject derivedKey = keyObjectForType(keyType, keyAlgorithm, keyref);
    boolean ephemeral = keyref instanceof EphemeralKeyReference;
    if (ephemeral)
      EphemeralKeyCleanup.registerEphemeralKeyCleanupHook(broker.getTransport().getTransportConfiguration(), derivedKey, keystore);
    return (SecretKey) derivedKey;
  }

  @Override
  protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
    return null; // not supported
  }

  @Override
  protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    return null; // not supported
  }
  
}
