package com.solrefen.primus.jce.fips;

import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.object.HMACSecretKeyObject;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.KeyReferenceFactory;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.SessionObject;
import com.solrefen.primus.jce.spec.DHX942PrivateKeySpec;
import com.solrefen.primus.jce.spec.DHX942PublicKeySpec;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.KdfAlgorithms;
import com.solrefen.primus.jce.spi2.KeyAlgorithmTypes;
import com.solrefen.primus.jce.spi2.KeyAttributes2;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Allows a FIPS client verification of a KDF in counter mode for keys 
 * within an oneway shared secret.
 */
public class Kdf {
	
	/**
	 * Derive dkm<br> 
	 * @param p
	 * prime p - must not be null
	 * @param q
	 * prime q - must not be null
	 * @param g
	 * generator g - must not be null
	 * @param ximp
	 * private key x - must not be null
	 * @param yimp
	 * public key y - must not be null, must be corresponding to x and p, q, g
	 * @param yext
	 * the other public key y - must not be null
	 * @param keysize
	 * output size in bits  - must not be negative
	 * @param hashmode
	 * hash to use for the kdf. Must not be null. Currently only "SHA<minlen>" is supported where <minlen> is the output length in bits
	 * @param otherinput
	 * other input to be added
	 * @param macdata
	 * data for mac tag
	 * @return a tuple of
	 * (dkm, mactag)<br>
	 * the kdf result of size keysize bits and the corresponding mac tag (of default size) for <code>macdata</code>
	 */
	public static Object[] kdfDhVerify(BigInteger p, BigInteger q, BigInteger g, BigInteger ximp, BigInteger yimp, BigInteger yext,int keysize,String hashmode,byte[] otherinput,byte[] macdata) {
		// Also validates yimp, although the keys built below use only ximp and yext.
		if(p==null) throw new IllegalArgumentException("p null");
		if(q==null) throw new IllegalArgumentException("q null");
		if(g==null) throw new IllegalArgumentException("g null");
		if(ximp==null) throw new IllegalArgumentException("ximp null");
		if(yimp==null) throw new IllegalArgumentException("yimp null");
		if(yext==null) throw new IllegalArgumentException("yext null");
		if(keysize<0) throw new IllegalArgumentException("keysize negative");
		if(hashmode==null) throw new IllegalArgumentException("hashmode null");
		if(otherinput==null) throw new IllegalArgumentException("otherinput null");
		if(macdata==null) throw new IllegalArgumentException("macdata null");
	
		DHPrivateKey kimp;
		DHPublicKey kextimp;
		try {
			KeyFactory kf=KeyFactory.getInstance("DH",PrimusProvider.findInstalledOrLastOrNewProvider());
			// Builds the local private and peer public keys in the Primus provider so the
			// derivation can run with them.
			kimp=(DHPrivateKey)kf.generatePrivate(new DHX942PrivateKeySpec(ximp,p,q,g));
			kextimp=(DHPublicKey)kf.generatePublic(new DHX942PublicKeySpec(yext,p,q,g));
		} catch(NoSuchAlgorithmException|InvalidKeySpecException e) {
			throw new PrimusProviderException(e);
		}
		
		// This variant always recomputes and compares the results locally.
		return kdfDhVerify(kimp,kextimp,keysize,hashmode,otherinput,macdata,true);
	}

	/**
	 * Derive dkm<br> 
	 * @param key
	 * Your private key - must not be null
	 * @param keyext
	 * The other public key - must not be null.
	 * @param keysize
	 * output size in bits  - must not be negative
	 * @param hashmode
	 * hash to use for the kdf. Must not be null. Currently only "SHA<minlen>" is supported where <minlen> is the output length in bits
	 * @param otherinput
	 * other input to be added
	 * @param macdata
	 * data for mac tag
	 * @return a tuple of
	 * (dkm, mactag)<br>
	 * the kdf result of size keysize bits and the corresponding mac tag (of default size) for <code>macdata</code>
	 */
	public static Object[] kdfDhVerify(DHPrivateKey key, DHPublicKey keyext, int keysize, String hashmode, byte[] otherinput,byte[] macdata) {
		// Without the local recomputation.
		return kdfDhVerify(key,keyext,keysize,hashmode,otherinput,macdata,false);
	}
	
	/**
	 * Derives the dkm on the HSM and returns its raw bytes and an HMAC tag over macdata. With
	 * check, both are recomputed in software from the agreed secret and must match.
	 */
	public static Object[] kdfDhVerify(DHPrivateKey key, DHPublicKey keyext, int keysize, String hashmode, byte[] otherinput,byte[] macdata,boolean check) {
		if(key==null) throw new IllegalArgumentException("key null");
		if(keyext==null) throw new IllegalArgumentException("keyext null");
		if(keysize<0) throw new IllegalArgumentException("keysize negative");
		if(hashmode==null) throw new IllegalArgumentException("hashmode null");
		if(otherinput==null) throw new IllegalArgumentException("otherinput null");
		if(macdata==null) throw new IllegalArgumentException("macdata null");

		try {
			// The current flags are saved so the finally block can restore them even if derivation
			// throws. The override therefore covers only this derivation.
			Boolean eflag=PrimusKeyAttributes.getKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE);
			Boolean sflag=PrimusKeyAttributes.getKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE);
			SecretKey dkmkey;
			try {
				// The derived key must be extractable and not sensitive, or its raw bytes could
				// not be read below.
				PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE, Boolean.TRUE);
				PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE, Boolean.FALSE);
				dkmkey = kdfDhDkm(key, keyext, keysize, hashmode, otherinput);
			} finally {
				PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_EXTRACTABLE, eflag);
				PrimusKeyAttributes.setKeyAccessFlag(PrimusKeyAttributes.ACCESS_SENSITIVE, sflag);
			}	
			
			// The dkm bytes are taken from the key as translated by the Primus provider.
			SecretKey edkmkey = (SecretKey)KeyFactory.getInstance(dkmkey.getAlgorithm(),PrimusProvider.findInstalledOrLastOrNewProvider()).translateKey(dkmkey);
			byte[] dkm = edkmkey.getEncoded();
			// The tag is computed with the derived key itself, not with the extracted bytes.
			byte[] tag = tag(dkmkey,macdata);
			
			if(check) {
				KeyAgreement kaz=KeyAgreement.getInstance("DH",PrimusProvider.findInstalledOrLastOrNewProvider());
				kaz.init(key);
				kaz.doPhase(keyext, true);
				byte[] z=kaz.generateSecret();
				// Software path: raw DH secret z, then the counter-mode KDF, then an HMAC keyed
				// with the result.
				byte[] dkmc=dkm(hashmode,keysize,z,otherinput);
				byte[] tagc=tag(dkmc,hashmode,macdata);
				if(!Arrays.equals(dkmc,dkm)) throw new FipsFailureException("dkm check failed");
				if(!Arrays.equals(tagc,tag)) throw new FipsFailureException("tag check failed");		
				
				// Also checks that the extracted dkm bytes, used as an HMAC key, give the same tag
				// as the key itself.
				byte[] tagc2=tag(dkm,hashmode,macdata);
				if(!Arrays.equals(tagc2,tag)) throw new FipsFailureException("another tag check failed");		
			}
						
			return new Object[] {dkm,tag};
		} catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException | FipsFailureException e) {
			throw new PrimusProviderException(e);
		}
	}
	
	/**
	 * Derive a dkm key using the KDF in counter mode<br> 
	 * @param key
	 * Your private key - must not be null
	 * @param keyext
	 * The other public key - must not be null.
	 * @param keysize
	 * output size in bits  - must not be negative
	 * @param hashmode
	 * hash to use for the kdf. Must not be null. Currently only "SHA<minlen>" is supported where <minlen> is the output length in bits
	 * @param otherinput
	 * other input to be added
	 * @return the kdf result with size keysize as a HMAC SecretKeyObject 
	 */
	public static SecretKey kdfDhDkm(DHPrivateKey key, DHPublicKey keyext, int keysize, String hashmode, byte[] otherinput) {
		if(key==null) throw new IllegalArgumentException("key null");
		if(keyext==null) throw new IllegalArgumentException("keyext null");
		if(keysize<0) throw new IllegalArgumentException("keysize negative");
		if(hashmode==null) throw new IllegalArgumentException("hashmode null");
		if(otherinput==null) throw new IllegalArgumentException("otherinput null");
			
		KeyObject.checkPrimusKeyUnchecked(key);
		KeyObject kimpObject=KeyObject.ensureKeyObject(key);
		KeyReference kimpKeyRef = kimpObject.getKeyReference();

		RequestBroker broker=RequestBroker.getBroker(SharedTransport.getSharedTransport());
		SessionObject sessionObject=SpiHelper.newsessionObject();

		// New reference that receives the derived key, returned at the end.
		KeyReference keyref = KeyReferenceFactory.newKeyReference(broker);
		assert keyref!=null;
		
		// "SHA256" gives "HMACSHA256", which must be a known key type.
		String hmac="HMAC"+hashmode;
		int h=KeyAlgorithmTypes.getConstant(hmac);
		if(h==-1) throw new IllegalArgumentException("HMAC "+hmac+" not supported");
		
		if(!Algorithm.startsEquivalent(hashmode,"SHA"))
			throw new IllegalArgumentException("KDF for "+hashmode+" not supported (no SHA)");
		// Only SHA names are accepted: "SHA256" gives "KdfDhx942Sha256", which must be a known KDF
		// method.
		String kdfmode="KdfDhx942Sha"+hashmode.substring("SHA".length());
		int o=KdfAlgorithms.getConstant(kdfmode);
		if(o==-1) throw new IllegalArgumentException("KDF for "+hashmode+" not supported (unsupported SHA)");

		Payload payload = new Payload();
		// Size is sent in whole bytes, so 260 bits is sent as 32 bytes.
		payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32,keysize/8));
		payload.add(new PayloadPart(PayloadTypes.OBJECTALGORITHMTYPE_INT32, h));
		payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, o));
		KeyAttributes2.addAttributes(payload, keyref, broker.getTransport());
		// The peer's Y travels as public data and otherinput as shared data.
		byte[] y = BigIntegerEncoding.encode(keyext.getY());
		payload.add(new PayloadPart(PayloadTypes.PUBLIC_DATA,y));
        payload.add(new PayloadPart(PayloadTypes.EC_SHARED_DATA,otherinput));
		// The private key reference is serialized first, then the reference for the new key.
		KeyReferenceSerialization.serialize(kimpKeyRef, payload);
		KeyReferenceSerialization.serialize(keyref, payload);
		Request req = new Request(sessionObject.intValue(),JceCommands.DERIVE_KEY, payload);
		Response r = broker.getResponseForRequest(req, sessionObject);
		SpiHelper.checkStatus(r);
		
		return new HMACSecretKeyObject(keyref,hmac);		
	}
	
	/** Compute dkm using the KDF in counter mode
	 * The key size is determined by keysize param, the counter starts with one 
	 * @throws NoSuchAlgorithmException */
	public static byte[] dkm(String hashmode, int keysize, byte[] z, byte[] otherinput) throws NoSuchAlgorithmException {
		if(hashmode==null) throw new IllegalArgumentException("hashmode null");
		if(keysize<0) throw new IllegalArgumentException("keysize negative");
		if(z==null) throw new IllegalArgumentException("z null");
		if(otherinput==null) throw new IllegalArgumentException("otherinput null");
		
		MessageDigest md = MessageDigest.getInstance(hashmode);
		
		byte[] dkm=new byte[]{};
		int counter=1;
		
		// A keysize of 0 runs no rounds and returns an empty array.
		while(dkm.length*8<keysize) {
			 md.reset();
			 md.update(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(counter).array());
			 md.update(z);
			 md.update(otherinput);
			 counter++;
			 dkm=Concat.cat(dkm,md.digest());
		}

		// Truncates to keysize/8 bytes, so a keysize that is not a multiple of 8 loses its partial
		// byte.
		dkm=Arrays.copyOfRange(dkm, 0, keysize/8); // keysize is assumed to be a multiple of 8
		return dkm;
	}
	
	
	/** Compute an HMAC tag for macdata keyed with dkm, with default size (of hashmode) */
	public static byte[] tag(byte[] dkm, String hashmode, byte[] macdata) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
		if(dkm==null) throw new IllegalArgumentException("dkm null");
		if(hashmode==null) throw new IllegalArgumentException("hashmode null");
		if(macdata==null) throw new IllegalArgumentException("macdata null");
		return tag(new SecretKeySpec(dkm,"HMAC"+hashmode),macdata);
	}
	
	/** Compute the tag for mac verification of macdata with mackey, with default size */
	public static byte[] tag(SecretKey mackey, byte[] macdata) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
		if(mackey==null) throw new IllegalArgumentException("mackey null");
		if(macdata==null) throw new IllegalArgumentException("macdata null");
		SecretKey imackey;
		// Keys that are already Primus keys are used as they are; any other key is first
		// translated by the Primus provider.
		if(KeyObject.isPrimusKey(mackey)) {
			imackey=mackey;
		} else {
			imackey=(SecretKey)KeyFactory.getInstance(mackey.getAlgorithm(),PrimusProvider.findInstalledOrLastOrNewProvider()).translateKey(mackey);
		}			
		Mac mac=Mac.getInstance(imackey.getAlgorithm(),PrimusProvider.findInstalledOrLastOrNewProvider());
		mac.init(imackey);
		byte[] tag = mac.doFinal(macdata);
		return tag;
	}


}
