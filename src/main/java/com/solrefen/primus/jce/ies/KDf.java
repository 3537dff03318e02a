/*
 * Derives a byte stream of any length from a shared secret by hashing, block after block, a 4-byte
 * big-endian counter together with the secret and an optional derivation value, in the order a
 * digestOrder string gives, using a MessageDigest or a Mac that is re-keyed for each block. The
 * getInstance factories create the engines through SunObjects and pass them to the private
 * constructor. getBytes fills a BytesBucket until it holds enough bytes, returns the requested
 * prefix and keeps the rest, so consecutive calls read one continuous stream; reset restarts that
 * stream at counterStart. getKey and the X-suffixed methods are built on getBytes, and the counter
 * and buffer are mutable per-instance state.
 */
package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.serialization.BytesBucket;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.ConcurrentModificationException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Counter based KDF on top of a message digest or an HMAC.
 */
public class KDf implements KDfI {
    private final MessageDigest md;
    private final Mac mac;
    private final SecretKey macKey;
    /**
     * Shared secret, fed wherever digestOrder has z or Z.
     */
    private final byte[] z;
    /**
     * Derivation or salt value, fed wherever digestOrder has i or I.
     */
    private final byte[] iv;
    private final int counterStart;
    /**
     * One letter per input, hashed in the given order: c for the counter, z for the secret, i for
     * the derivation value. An uppercase letter makes that input mandatory.
     */
    private final String digestOrder;

    /**
     * Counter for the next block; it begins at counterStart and rises by one per block.
     */
    private int counter;
    /**
     * Derived bytes already produced but not yet handed out.
     */
    private BytesBucket bytes = BytesBucket.EMPTY;

    /**
     * At least one engine is required. If both are given, both are fed, but the Mac result
     * replaces the digest result in getBytes.
     */
    private KDf(MessageDigest md, Mac mac, SecretKey macKey, byte[] z, byte[] iv, int counterStart, String digestOrder) {
        if (null == md && null == mac)
            throw new IllegalArgumentException("no digest or mac");
        this.md = md;
        this.mac = mac;
        this.macKey = macKey;
        this.z = Credentials.clone(z);
        this.iv = Credentials.clone(iv);
        this.counterStart = counterStart;
        this.counter = counterStart;
        this.digestOrder = digestOrder;
    }

    /** <code>hashMode</code> is used as mac mode if <code>useMacRatherThanMd</code>, otherwise as digest mode */
    @Deprecated
    public static KDf getInstance(final String hashMode, final boolean useMacRatherThanMd, final byte[] secret,
                            final byte[] derivation, final int counterStart, final String digestOrder)
            throws NoSuchAlgorithmException {
        // The boolean only decides which slot, digest or Mac, receives hashMode.
        return getInstance(useMacRatherThanMd ? null : hashMode, useMacRatherThanMd ? hashMode : null,
                           secret, derivation, counterStart, digestOrder);
    }

    /** at least one of <code>mdMode</code> and <code>macMode</code> has to be non-null */
    public static KDf getInstance(final String mdMode, final String macMode, final byte[] secret,
                                  final byte[] derivation, final int counterStart, final String digestOrder)
            throws NoSuchAlgorithmException {
        // Passes the secret as the Mac key as well, so in Mac mode the secret keys the HMAC.
        return getInstance(mdMode, macMode, secret, secret, derivation, counterStart, digestOrder);
    }

    /** at least one of <code>mdMode</code> and <code>macMode</code> has to be non-null */
    public static KDf getInstance(final String mdMode, final String macMode, byte[] macSalt, final byte[] secret,
                                  final byte[] derivation, final int counterStart, final String digestOrder)
            throws NoSuchAlgorithmException {
        MessageDigest md = null;
        if (null != mdMode) {
            md = SunObjects.getMessageDigestInstance(mdMode);
        }
        Mac mac = null;
        SecretKeySpec macKey = null;
        if (null != macMode) {
            mac = SunObjects.getMacInstance(macMode);
            // A null or empty salt is replaced by a new 32-byte array, because SecretKeySpec
            // rejects an empty key.
            if (null == macSalt || 0 == macSalt.length) {
                macSalt = new byte[32]; // all-zero salt if none given
            }
            macKey = new SecretKeySpec(macSalt, macMode);
        }
        return new KDf(md, mac, macKey, secret, derivation, counterStart, digestOrder);
    }

    public static KDf getKdf2Instance(final byte[] secret, final byte[] derivation) throws NoSuchAlgorithmException {
        // KDF2 layout: block n is SHA1 of z, then the counter from 1, then the derivation value.
        // Lowercase i skips a null or empty derivation, while uppercase C requires the counter.
        return getInstance("SHA1", (String)null, secret, derivation, 1, "zCi");
    }

    public static KDf getKdf2Instance(final byte[] secret) throws NoSuchAlgorithmException {
        return getKdf2Instance(secret, null);
    }

    /**
     * The HMAC is keyed with the secret, and each block hashes only the counter followed by the
     * salt, since the order has no z.
     */
    public static KDf getSp800108CtrKdfInstance(final byte[] secret, final byte[] salt) throws NoSuchAlgorithmException {
        return getInstance((String)null, "HMACSHA256", secret, salt, 1, "Ci");
    }

    @Override
    public void reset() {
        // Drops buffered bytes and rewinds the counter, so the next getBytes repeats the stream
        // from its first byte.
        this.bytes = BytesBucket.EMPTY;
        this.counter = this.counterStart;
        reset(this.md);
        reset(this.mac);
    }

    @Override
    public byte[] getBytes(int nbytes) throws InvalidKeyException {
        if (nbytes < 0)
            throw new IllegalArgumentException("negative number of bytes");
        if (0 == nbytes)
            return new byte[0];
        assert null != this.bytes;
        // Blocks are added until the buffer is large enough. For example, with SHA1 (20 bytes per
        // block) getBytes(32) hashes counters 1 and 2, returns 32 of the 40 bytes and keeps 8,
        // which the next getBytes(8) returns without hashing.
        while (this.bytes.size() < nbytes) {
            // The counter is encoded before it is incremented, so the first block uses
            // counterStart. Past Integer.MAX_VALUE it wraps to a negative int, encoded as 80000000
            // hex.
            byte[] c = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(this.counter).array();
            this.counter ++;
            // Both engines are cleared and the Mac re-keyed at each block, so no block's input
            // carries into the next; init does nothing without both a Mac and a key.
            reset(this.md);
            reset(this.mac);
            init(this.mac, this.macKey);
            assert null != this.digestOrder;
            for (char D : this.digestOrder.toCharArray()) {
                if ('c' == D || 'C' == D) {
                    if (null != c && 0 != c.length) {
                        update(this.md, c);
                        update(this.mac, c);
                    } else {
                        if ('C' == D) {
                            throw new IllegalStateException("counter problem");
                        }
                    }
                } else if ('z' == D || 'Z' == D) {
                    // Lowercase z skips a null or empty secret; uppercase Z throws instead.
                    if (null != this.z && 0 != this.z.length) {
                        update(this.md, this.z);
                        update(this.mac, this.z);
                    } else {
                        if ('Z' == D) {
                            throw new IllegalStateException("shared secret not initialized");
                        }
                    }
                } else if ('i' == D || 'I' == D) {
                    if (null != this.iv && 0 != this.iv.length) {
                        update(this.md, this.iv);
                        update(this.mac, this.iv);
                    } else {
                        if ('I' == D) {
                            throw new IllegalStateException("derivation not initialized");
                        }
                    }
                } else {
                    // Any other character fails, which also applies to each later block; an empty
                    // digestOrder hashes no input at all.
                    throw new IllegalStateException("unsupported digest component '" + D + "'");
                }
            }
            // When both engines exist, the Mac output overwrites the digest output.
            byte[] d = null;
            if (null != this.md) {
                d = this.md.digest();
            }
            if (null != this.mac) {
                d = this.mac.doFinal();
            }
            reset(this.md);
            reset(this.mac);
            this.bytes = this.bytes.append(d);
        }
        // The loop guarantees at least nbytes are buffered. If fewer are found, the instance is
        // reset to the start of the stream and ConcurrentModificationException is thrown.
        byte[] b = this.bytes.toBytes();
        if (b.length < nbytes) {
            reset();
            throw new ConcurrentModificationException();
        }
        // An exact fit empties the buffer; otherwise the tail beyond nbytes is kept for the next
        // call.
        if (b.length == nbytes) {
            this.bytes = BytesBucket.EMPTY;
        } else {
            this.bytes = BytesBucket.EMPTY.append(Arrays.copyOfRange(b, nbytes, b.length));
            b = Arrays.copyOf(b, nbytes);
        }
        return b;
    }

    @Override
    public byte[] getBytesX(int nbytes) {
        try {
            return getBytes(nbytes);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public SecretKey getKey(int nbytes, String algorithm) throws InvalidKeyException {
        return new SecretKeySpec(getBytes(nbytes), algorithm);
    }

    @Override
    public SecretKey getKeyX(int nbytes, String algorithm) {
        try {
            return getKey(nbytes, algorithm);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * These helpers accept null, so getBytes can call them for both engines while only one is set.
     */
    static void reset(MessageDigest md) {
        if (null != md)
            md.reset();
    }
    static void reset(Mac mac) {
        if (null != mac)
            mac.reset();
    }

    /**
     * If a Primus Mac rejects the key, the encoded bytes are wrapped as an "UNSPECIFIED" key,
     * turned into a Primus key by its "AES" KeyFactory, and tried once more. A Mac from any other
     * provider rethrows at once.
     */
    static void init(Mac mac, SecretKey key) throws InvalidKeyException {
        if (null != mac && null != key) {
            try {
                mac.init(key);
            } catch (InvalidKeyException e) {
                if (!PrimusProvider.getProviderName().equals(mac.getProvider().getName()))
                    throw e;
                try {
                    SecretKeySpec newkey = new SecretKeySpec(key.getEncoded(), "UNSPECIFIED");
                    SecretKey newerkey = (SecretKey) KeyFactory.getInstance("AES", PrimusProvider.findInstalledOrLastOrNewProvider()).translateKey(newkey);
                    mac.init(newerkey);
                } catch (InvalidKeyException | NoSuchAlgorithmException | RuntimeException f) {
                    // The retry failure is attached to the original exception, which is the one
                    // thrown.
                    e.addSuppressed(f);
                    throw e;
                }
            }
        }
    }

    static void update(MessageDigest md, byte[] bytes) {
        if (null != md && null != bytes)
            md.update(bytes);
    }
    static void update(Mac mac, byte[] bytes) {
        if (null != mac && null != bytes)
            mac.update(bytes);
    }
}
