package com.solrefen.primus.jce;

import com.solrefen.primus.jce.PrimusSpecs.BlsPrivateKey;
import com.solrefen.primus.jce.PrimusSpecs.EdPrivateKey;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.spi2.Wrap;
import com.solrefen.primus.jce.spi2.WrapSign;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.LinkedList;

import javax.crypto.SecretKey;

/**
 * This class contains static methods for key wrap and unwrap.
 *
 *
 */
public class PrimusWrap {



    /**
     * Wraps a secret key with AES.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped key.
     * @see #aesUnwrap(SecretKey, byte[])
     * @see #aesWrapPad(SecretKey, SecretKey)
     */
    public static byte[] aesWrap(SecretKey wrapKey, SecretKey key) {
        // Like the other one-line methods here, this forwards to Wrap and adds no checks of its
        // own. Null or malformed arguments get whatever Wrap does with them.
        return Wrap.aesWrap(wrapKey, key);
    }

    /**
     * Wraps a secret key with AES using CBC.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @param iv Initialization vector for CBC mode.
     * @return the wrapped key.
     * @see #aesUnwrapCbc(SecretKey, byte[], byte[])
     */
    public static byte[] aesWrapCbc(SecretKey wrapKey, SecretKey key, byte[] iv) {
        return Wrap.aesWrapCbc(wrapKey, key, iv);
    }

    /**
     * Wraps a secret key with AES using cbc-pad.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped key.
     * @see #aesUnwrapPad(SecretKey, byte[])
     * @see #aesWrap(SecretKey, SecretKey)
     */
    public static byte[] aesWrapPad(SecretKey wrapKey, SecretKey key) {
        return Wrap.aesWrapPad(wrapKey, key);
    }

    /**
     * Wraps a secret key with AES using ECB.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped key.
     * @see #aesUnwrapEcb(SecretKey, byte[])
     */
    public static byte[] aesWrapEcb(SecretKey wrapKey, SecretKey key) {
        return Wrap.aesWrapEcb(wrapKey, key);
    }

    /**
     * Wraps a secret key with RSA and PKCS padding.
     * <p>
     *
     * @param wrapKey the RSA key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped key.
     * @see #rsaUnwrapPkcs(PrivateKey, byte[])
     * @see #rsaWrapOaep(PublicKey, SecretKey)
     */
    public static byte[] rsaWrapPkcs(PublicKey wrapKey, SecretKey key) {
        return Wrap.rsaWrapPkcs(wrapKey, key);
    }

    /**
     * Wraps a secret key with RSA and OAEP padding.
     * <p>
     *
     * @param wrapKey the RSA key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped key.
     * @see #rsaUnwrapOaep(PrivateKey, byte[])
     */
    public static byte[] rsaWrapOaep(PublicKey wrapKey, SecretKey key) {
        return Wrap.rsaWrapOaep(wrapKey, key);
    }

    /**
     * Wraps a secret key with RSA and OAEP padding.
     * <p>
     *
     * @param wrapKey the RSA key used to wrap.
     * @param key  the key to be wrapped.
     * @param hashsize  size of the hash.
     * @return the wrapped key.
     * @see #rsaUnwrapOaep(PrivateKey, byte[])
     */
    public static byte[] rsaWrapOaep(PublicKey wrapKey, SecretKey key, int hashsize) {
        return Wrap.rsaWrapOaep(wrapKey, key, hashsize);
    }

    /**
     * Wraps a secret key with RSA and OAEP padding.
     * <p>
     *
     * @param wrapKey the RSA key used to wrap.
     * @param key  the key to be wrapped.
     * @param hashversion  the version of the hash function.
     * @param hashsize  size of the hash.
     * @return the wrapped key.
     * @see #rsaUnwrapOaep(PrivateKey, byte[])
     */
    public static byte[] rsaWrapOaep(PublicKey wrapKey, SecretKey key, int hashversion, int hashsize) {
        return Wrap.rsaWrapOaep(wrapKey, key, hashversion, hashsize);
    }

    /**
     * Unwrap a secret key with AES.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @return the key.
     * @see #aesWrap(SecretKey, SecretKey)
     * @see #aesUnwrapPad(SecretKey, byte[])
     */
    public static SecretKey aesUnwrap(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrap(unwrapKey, wrapped);
    }

    /**
     * Unwrap a secret key with AES.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @param type the type of the unwrapped key.
     * @return the key.
     * @see #aesWrap(SecretKey, SecretKey)
     * @see #aesUnwrapPad(SecretKey, byte[])
     */
    public static SecretKey aesUnwrap(SecretKey unwrapKey, byte[] wrapped, String type) {
        return Wrap.aesUnwrap(unwrapKey, wrapped, type);
    }

    /**
     * Unwrap a secret key with AES using cbc mode.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @param iv Initialization vector for CBC mode.
     * @return the key.
     * @see #aesWrapCbc(SecretKey, SecretKey, byte[])
     */
    public static SecretKey aesUnwrapCbc(SecretKey unwrapKey, byte[] wrapped, byte[] iv) {
        return Wrap.aesUnwrapCbc(unwrapKey, wrapped, iv);
    }

    /**
     * Unwrap a secret key with AES using cbc-pad mode.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @return the key.
     * @see #aesWrapPad(SecretKey, SecretKey)
     * @see #aesUnwrap(SecretKey, byte[])
     */
    public static SecretKey aesUnwrapPad(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapPad(unwrapKey, wrapped);
    }

    /**
     * Unwrap a secret key with AES using cbc-pad mode.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @param type the type of the unwrapped key.
     * @return the key.
     * @see #aesWrapPad(SecretKey, SecretKey)
     * @see #aesUnwrap(SecretKey, byte[])
     */
    public static SecretKey aesUnwrapPad(SecretKey unwrapKey, byte[] wrapped, String type) {
        return Wrap.aesUnwrapPad(unwrapKey, wrapped, type);
    }

    /**
     * Unwrap a secret key with AES using ecb mode.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @return the key.
     * @see #aesWrapEcb(SecretKey, SecretKey)
     * @see #aesUnwrap(SecretKey, byte[])
     */
    public static SecretKey aesUnwrapEcb(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapEcb(unwrapKey, wrapped);
    }

    /**
     * Unwrap a secret key with AES using ecb mode.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @param type the type of the unwrapped key.
     * @return the key.
     * @see #aesWrapEcb(SecretKey, SecretKey)
     * @see #aesUnwrap(SecretKey, byte[])
     */
    public static SecretKey aesUnwrapEcb(SecretKey unwrapKey, byte[] wrapped, String type) {
        return Wrap.aesUnwrapEcb(unwrapKey, wrapped, type);
    }

    /**
     * Unwrap a secret key with AES using ecb mode.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @param keysize the expected key size.
     * @return the key.
     * @see #aesWrapEcb(SecretKey, SecretKey)
     * @see #aesUnwrap(SecretKey, byte[])
     */
    public static SecretKey aesUnwrapEcb(SecretKey unwrapKey, byte[] wrapped, int keysize) {
        // keysize is forwarded as given; this class does not check its range. The overload below
        // adds a result type on top of it.
        return Wrap.aesUnwrapEcb(unwrapKey, wrapped, keysize);
    }

    /**
     * Unwrap a secret key with AES using ecb mode.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @param keysize  the expected key size.
     * @param type the type of the unwrapped key.
     * @return the key.
     * @see #aesWrapEcb(SecretKey, SecretKey)
     * @see #aesUnwrap(SecretKey, byte[])
     */
    public static SecretKey aesUnwrapEcb(SecretKey unwrapKey, byte[] wrapped, int keysize, String type) {
        return Wrap.aesUnwrapEcb(unwrapKey, wrapped, keysize, type);
    }

    /**
     * Unwrap a secret key with RSA and PKCS padding.
     * <p>
     *
     * @param unwrapKey the RSA key to unwrap.
     * @param wrapped the wrapped key.
     * @return the key.
     * @see #rsaWrapPkcs(PublicKey, SecretKey)
     * @see #rsaUnwrapOaep(PrivateKey, byte[])
     */
    public static SecretKey rsaUnwrapPkcs(PrivateKey unwrapKey, byte[] wrapped) {
        return Wrap.rsaUnwrapPkcs(unwrapKey, wrapped);
    }

    /**
     * Unwrap a secret key with RSA and OAEP padding.
     * <p>
     *
     * @param unwrapKey the RSA key to unwrap.
     * @param wrapped the wrapped key.
     * @return the key.
     * @see #rsaWrapOaep(PublicKey, SecretKey)
     */
    public static SecretKey rsaUnwrapOaep(PrivateKey unwrapKey, byte[] wrapped) {
        return Wrap.rsaUnwrapOaep(unwrapKey, wrapped);
    }

    /**
     * Unwrap a secret key with RSA and OAEP padding.
     * <p>
     *
     * @param unwrapKey the RSA key to unwrap.
     * @param wrapped the wrapped key.
     * @param hashsize length of the hash.
     * @return the key.
     * @see #rsaWrapOaep(PublicKey, SecretKey)
     */
    public static SecretKey rsaUnwrapOaep(PrivateKey unwrapKey, byte[] wrapped, int hashsize) {
        return Wrap.rsaUnwrapOaep(unwrapKey, wrapped, hashsize);
    }

    /**
     * Unwrap a secret key with RSA and OAEP padding.
     * <p>
     *
     * @param unwrapKey the RSA key to unwrap.
     * @param wrapped the wrapped key.
     * @param hashversion version of the hash function.
     * @param hashsize length of the hash.
     * @return the key.
     * @see #rsaWrapOaep(PublicKey, SecretKey)
     */
    public static SecretKey rsaUnwrapOaep(PrivateKey unwrapKey, byte[] wrapped, int hashversion, int hashsize) {
        return Wrap.rsaUnwrapOaep(unwrapKey, wrapped, hashversion, hashsize);
    }

    /**
     * Get the payload of a wrapped key.
     * <p>
     *
     * @param wrapped the wrapped key.
     * @param keyName the name of the key used to unwrap.
     * @param keyPassword password of the key named by keyName.
     * @return payload.
     */
    public static byte[] getUnwrapPayload(byte[] wrapped, String keyName, char[] keyPassword) {
        // keyName and keyPassword are passed on unchanged. This method neither copies nor clears
        // the password array, so the caller keeps ownership of it.
        return Wrap.getUnwrapPayload(wrapped, keyName, keyPassword);
    }

    /**
     * Wraps a RSA private key with AES.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped RSA key.
     * @see #aesUnwrapRsa(SecretKey, byte[])
     * @see #aesWrapPadRsa(SecretKey, RSAPrivateKey)
     */
    public static byte[] aesWrapRsa(SecretKey wrapKey, java.security.interfaces.RSAPrivateKey key) {
        return Wrap.aesWrapRsa(wrapKey, key);
    }

    /**
     * Wraps a RSA private key with AES using Pad.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped RSA key.
     * @see #aesUnwrapPadRsa(SecretKey, byte[])
     * @see #aesWrapRsa(SecretKey, RSAPrivateKey)
     */
    public static byte[] aesWrapPadRsa(SecretKey wrapKey, RSAPrivateKey key) {
        return Wrap.aesWrapPadRsa(wrapKey, key);
    }

    /**
     * Unwrap a RSA private key with AES.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped RSA key.
     * @return the RSA key.
     * @see #aesWrapRsa(SecretKey, RSAPrivateKey)
     * @see #aesUnwrapPadRsa(SecretKey, byte[])
     */
    public static RSAPrivateKey aesUnwrapRsa(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapRsa(unwrapKey, wrapped);
    }

    /**
     * Unwrap a RSA private key with AES using Pad.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped RSA key.
     * @return the RSA key.
     * @see #aesWrapPadRsa(SecretKey, RSAPrivateKey)
     * @see #aesUnwrapRsa(SecretKey, byte[])
     */
    public static RSAPrivateKey aesUnwrapPadRsa(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapPadRsa(unwrapKey, wrapped);
    }

    /**
     * Wraps an EC private key with AES.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped EC key.
     * @see #aesUnwrapEc(SecretKey, byte[])
     * @see #aesWrapPadEc(SecretKey, ECPrivateKey)
     */
    public static byte[] aesWrapEc(SecretKey wrapKey, ECPrivateKey key) {
        return Wrap.aesWrapEc(wrapKey, key);
    }

    /**
     * Wraps an EC private key with AES using Pad.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped EC key.
     * @see #aesUnwrapPadEc(SecretKey, byte[])
     * @see #aesWrapEc(SecretKey, ECPrivateKey)
     */
    public static byte[] aesWrapPadEc(SecretKey wrapKey, ECPrivateKey key) {
        return Wrap.aesWrapPadEc(wrapKey, key);
    }

    /**
     * Unwrap an EC private key with AES.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped EC key.
     * @return the EC key.
     * @see #aesWrapEc(SecretKey, ECPrivateKey)
     * @see #aesUnwrapPadEc(SecretKey, byte[])
     */
    public static ECPrivateKey aesUnwrapEc(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapEc(unwrapKey, wrapped);
    }

    /**
     * Unwrap an EC private key with AES using Pad.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped EC key.
     * @return the EC key .
     * @see #aesWrapPadEc(SecretKey, ECPrivateKey)
     * @see #aesUnwrapEc(SecretKey, byte[])
     */
    public static ECPrivateKey aesUnwrapPadEc(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapPadEc(unwrapKey, wrapped);
    }

    /**
     * Wraps an EC private key with AES in CKD form.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped EC key.
     * @see #aesUnwrapEcCkd(SecretKey, byte[])
     * @see #aesWrapPadEcCkd(SecretKey, ECPrivateKey)
     */
    public static byte[] aesWrapEcCkd(SecretKey wrapKey, ECPrivateKey key) {
        return Wrap.aesWrapEcCkd(wrapKey, key);
    }

    /**
     * Wraps an EC private key with AES using Pad in CKD form.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped EC key.
     * @see #aesUnwrapPadEcCkd(SecretKey, byte[])
     * @see #aesWrapEcCkd(SecretKey, ECPrivateKey)
     */
    public static byte[] aesWrapPadEcCkd(SecretKey wrapKey, ECPrivateKey key) {
        return Wrap.aesWrapPadEcCkd(wrapKey, key);
    }

    /**
     * Unwrap an EC private key with AES in CKD form.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped EC key.
     * @return the EC key.
     * @see #aesWrapEcCkd(SecretKey, ECPrivateKey)
     * @see #aesUnwrapPadEcCkd(SecretKey, byte[])
     */
    public static ECPrivateKey aesUnwrapEcCkd(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapEcCkd(unwrapKey, wrapped);
    }

    /**
     * Unwrap an EC private key with AES using Pad in CKD form.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped EC key.
     * @return the EC key .
     * @see #aesWrapPadEcCkd(SecretKey, ECPrivateKey)
     * @see #aesUnwrapEcCkd(SecretKey, byte[])
     */
    public static ECPrivateKey aesUnwrapPadEcCkd(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapPadEcCkd(unwrapKey, wrapped);
    }

    /**
     * Wraps an DSA private key with AES.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped DSA key.
     * @see #aesUnwrapDsa(SecretKey, byte[])
     * @see #aesWrapPadDsa(SecretKey, DSAPrivateKey)
     */
    public static byte[] aesWrapDsa(SecretKey wrapKey, DSAPrivateKey key) {
        return Wrap.aesWrapDsa(wrapKey, key);
    }

    /**
     * Wraps an DSA private key with AES using Pad.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped DSA key.
     * @see #aesUnwrapPadDsa(SecretKey, byte[])
     * @see #aesWrapDsa(SecretKey, DSAPrivateKey)
     */
    public static byte[] aesWrapPadDsa(SecretKey wrapKey, DSAPrivateKey key) {
        return Wrap.aesWrapPadDsa(wrapKey, key);
    }

    /**
     * Unwrap an DSA private key with AES.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped DSA key.
     * @return the DSA key.
     * @see #aesWrapDsa(SecretKey, DSAPrivateKey)
     * @see #aesUnwrapPadDsa(SecretKey, byte[])
     */
    public static DSAPrivateKey aesUnwrapDsa(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapDsa(unwrapKey, wrapped);
    }

    /**
     * Unwrap an DSA private key with AES using Pad.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped DSA key.
     * @return the DSA key.
     * @see #aesWrapPadDsa(SecretKey, DSAPrivateKey)
     * @see #aesUnwrapDsa(SecretKey, byte[])
     */
    public static DSAPrivateKey aesUnwrapPadDsa(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapPadDsa(unwrapKey, wrapped);
    }

    /**
     * Wraps an BLS private key with AES.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped BLS key.
     * @see #aesUnwrapBls(SecretKey, byte[])
     * @see #aesWrapPadBls(SecretKey, BlsPrivateKey)
     */
    public static byte[] aesWrapBls(SecretKey wrapKey, BlsPrivateKey key) {
        return Wrap.aesWrapBls(wrapKey, key);
    }

    /**
     * Wraps an BLS private key with AES using Pad.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped BLS key.
     * @see #aesUnwrapPadBls(SecretKey, byte[])
     * @see #aesWrapBls(SecretKey, BlsPrivateKey)
     */
    public static byte[] aesWrapPadBls(SecretKey wrapKey, BlsPrivateKey key) {
        return Wrap.aesWrapPadBls(wrapKey, key);
    }

    /**
     * Unwrap an BLS private key with AES.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped BLS key.
     * @return the BLS key.
     * @see #aesWrapBls(SecretKey, BlsPrivateKey)
     * @see #aesUnwrapPadBls(SecretKey, byte[])
     */
    public static BlsPrivateKey aesUnwrapBls(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapBls(unwrapKey, wrapped);
    }

    /**
     * Unwrap an BLS private key with AES using Pad.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped BLS key.
     * @return the BLS key.
     * @see #aesWrapPadBls(SecretKey, BlsPrivateKey)
     * @see #aesUnwrapBls(SecretKey, byte[])
     */
    public static BlsPrivateKey aesUnwrapPadBls(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapPadBls(unwrapKey, wrapped);
    }

    /**
     * Unwrap a RSA private key with AES and sign a message.
     * <p>
     * @param updateData the data to sign.
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped RSA key.
     * @return the signature.
     * @see #aesWrapRsa(SecretKey, RSAPrivateKey)
     * @see #aesUnwrapPadRsaSign(byte[], SecretKey, byte[])
     */
    public static byte[] aesUnwrapRsaSign(byte[] updateData, SecretKey unwrapKey, byte[] wrapped) {
        // Only the signature comes back. The unwrapped RSA key is not handed to the caller by this
        // method. It pairs with aesWrapRsa; blobs from aesWrapPadRsa belong with
        // aesUnwrapPadRsaSign.
        return WrapSign.aesUnwrapRsaSign(updateData, unwrapKey, wrapped);
    }

    /**
     * Unwrap a RSA private key with AES using Pad and sign a message.
     * <p>
     * @param updateData data input to the signature.
     * @param unwrapKey  the key used to unwrap.
     * @param wrapped the wrapped RSA key.
     * @return the signature.
     * @see #aesWrapPadRsa(SecretKey, RSAPrivateKey)
     * @see #aesUnwrapRsaSign(byte[], SecretKey, byte[])
     */
    public static byte[] aesUnwrapPadRsaSign(byte[] updateData, SecretKey unwrapKey, byte[] wrapped) {
        return WrapSign.aesUnwrapPadRsaSign(updateData, unwrapKey, wrapped);
    }

    /**
     * Unwrap a RSA private key with AES using Pad and sign a message with a given algorithm.
     *
     * @param algorithm the signature algorithm.
     * @param updateData data input to the signature.
     * @param unwrapKey  the key used to unwrap.
     * @param wrapped the wrapped RSA key.
     * @return the signature.
     * @throws NoSuchAlgorithmException
     * @see #aesWrapPadRsa(SecretKey, RSAPrivateKey)
     */
    public static byte[] aesUnwrapPadRsaSign(String algorithm, byte[] updateData, SecretKey unwrapKey, byte[] wrapped) throws NoSuchAlgorithmException {
        // The algorithm name is passed through as given. An unknown name surfaces as the declared
        // NoSuchAlgorithmException, unlike the overloads that take no algorithm.
        return WrapSign.aesUnwrapPadRsaSign(algorithm, updateData, unwrapKey, wrapped);
    }

    /**
     * Unwrap a EC private key with AES using Pad and sign a message with a given algorithm.
     *
     * @param algorithm the signature algorithm.
     * @param updateData data input to the signature.
     * @param unwrapKey  the key used to unwrap.
     * @param wrapped the wrapped EC key.
     * @return the signature.
     * @throws NoSuchAlgorithmException
     * @see #aesWrapPadEc(SecretKey, ECPrivateKey)
     */
    public static byte[] aesUnwrapPadEcSign(String algorithm, byte[] updateData, SecretKey unwrapKey, byte[] wrapped) throws NoSuchAlgorithmException {
        // This is the pad variant, so it pairs with aesWrapPadEc. The algorithm name is forwarded
        // unchanged, and an unknown name raises NoSuchAlgorithmException.
        return WrapSign.aesUnwrapPadEcSign(algorithm, updateData, unwrapKey, wrapped);
    }

    /**
     * Wraps a secret key with TDEA (Triple des).
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped key.
     * @see #tdeaUnwrap(SecretKey, byte[])
     * @see #tdeaWrapPad(SecretKey, SecretKey)
     */
    public static byte[] tdeaWrap(SecretKey wrapKey, SecretKey key) {
        return Wrap.tdeaWrap(wrapKey, key);
    }

    /**
     * Wraps a secret key with TDEA (Triple des) using CBC.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @param iv Initialization vector for CBC mode.
     * @return the wrapped key.
     * @see #tdeaUnwrapCbc(SecretKey, byte[], byte[])
     */
    public static byte[] tdeaWrapCbc(SecretKey wrapKey, SecretKey key, byte[] iv) {
        return Wrap.tdeaWrapCbc(wrapKey, key, iv);
    }

    /**
     * Wraps a secret key with TDEA (Triple des) using cbc-pad.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped key.
     * @see #tdeaUnwrapPad(SecretKey, byte[])
     * @see #tdeaWrap(SecretKey, SecretKey)
     */
    public static byte[] tdeaWrapPad(SecretKey wrapKey, SecretKey key) {
        return Wrap.tdeaWrapPad(wrapKey, key);
    }

    /**
     * Wraps a secret key with TDEA (Triple des) using ECB.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped key.
     * @see #tdeaUnwrapEcb(SecretKey, byte[])
     */
    public static byte[] tdeaWrapEcb(SecretKey wrapKey, SecretKey key) {
        return Wrap.tdeaWrapEcb(wrapKey, key);
    }

    /**
     * Unwrap a secret key with TDEA (Triple des).
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @return the key.
     * @see #tdeaWrap(SecretKey, SecretKey)
     * @see #tdeaUnwrapPad(SecretKey, byte[])
     */
    public static SecretKey tdeaUnwrap(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.tdeaUnwrap(unwrapKey, wrapped);
    }

    /**
     * Unwrap a secret key with TDEA (Triple des).
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @param type the type of the unwrapped key.
     * @return the key.
     * @see #tdeaWrap(SecretKey, SecretKey)
     * @see #tdeaUnwrapPad(SecretKey, byte[])
     */
    public static SecretKey tdeaUnwrap(SecretKey unwrapKey, byte[] wrapped, String type) {
        return Wrap.tdeaUnwrap(unwrapKey, wrapped, type);
    }

    /**
     * Unwrap a secret key with TDEA (Triple des) using cbc mode.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @param iv Initialization vector for CBC mode.
     * @return the key.
     * @see #tdeaWrapCbc(SecretKey, SecretKey, byte[])
     */
    public static SecretKey tdeaUnwrapCbc(SecretKey unwrapKey, byte[] wrapped, byte[] iv) {
        return Wrap.tdeaUnwrapCbc(unwrapKey, wrapped, iv);
    }

    /**
     * Unwrap a secret key with TDEA (Triple des) using cbc-pad mode.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @return the key.
     * @see #tdeaWrapPad(SecretKey, SecretKey)
     * @see #tdeaUnwrap(SecretKey, byte[])
     */
    public static SecretKey tdeaUnwrapPad(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.tdeaUnwrapPad(unwrapKey, wrapped);
    }

    /**
     * Unwrap a secret key with TDEA (Triple des) using cbc-pad mode.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @param type the type of the unwrapped key.
     * @return the key.
     * @see #tdeaWrapPad(SecretKey, SecretKey)
     * @see #tdeaUnwrap(SecretKey, byte[])
     */
    public static SecretKey tdeaUnwrapPad(SecretKey unwrapKey, byte[] wrapped, String type) {
        return Wrap.tdeaUnwrapPad(unwrapKey, wrapped, type);
    }

    /**
     * Unwrap a secret key with TDEA (Triple des) using ecb mode.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @return the key.
     * @see #tdeaWrapEcb(SecretKey, SecretKey)
     * @see #tdeaUnwrap(SecretKey, byte[])
     */
    public static SecretKey tdeaUnwrapEcb(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.tdeaUnwrapEcb(unwrapKey, wrapped);
    }

    /**
     * Unwrap a secret key with TDEA (Triple des) using ecb mode.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @param type the type of the unwrapped key.
     * @return the key.
     * @see #tdeaWrapEcb(SecretKey, SecretKey)
     * @see #tdeaUnwrap(SecretKey, byte[])
     */
    public static SecretKey tdeaUnwrapEcb(SecretKey unwrapKey, byte[] wrapped, String type) {
        return Wrap.tdeaUnwrapEcb(unwrapKey, wrapped, type);
    }

    /**
     * Wraps an Ed private key with AES.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped Ed key.
     * @see #aesUnwrapEd(SecretKey, byte[])
     * @see #aesWrapPadEd(SecretKey, EdPrivateKey)
     */
    public static byte[] aesWrapEd(SecretKey wrapKey, PrimusSpecs.EdPrivateKey key) {
        return Wrap.aesWrapEd(wrapKey, key);
    }

    /**
     * Wraps an Ed private key with AES using Pad.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped Ed key.
     * @see #aesUnwrapPadEd(SecretKey, byte[])
     * @see #aesWrapEd(SecretKey, EdPrivateKey)
     */
    public static byte[] aesWrapPadEd(SecretKey wrapKey, EdPrivateKey key) {
        return Wrap.aesWrapPadEd(wrapKey, key);
    }

    /**
     * Unwrap an Ed private key with AES.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped Ed key.
     * @return the Ed key.
     * @see #aesWrapEd(SecretKey, EdPrivateKey)
     * @see #aesUnwrapPadEd(SecretKey, byte[])
     */
    public static EdPrivateKey aesUnwrapEd(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapEd(unwrapKey, wrapped);
    }

    /**
     * Unwrap an Ed private key with AES using Pad.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped Ed key.
     * @return the Ed key .
     * @see #aesWrapPadEd(SecretKey, EdPrivateKey)
     * @see #aesUnwrapEd(SecretKey, byte[])
     */
    public static EdPrivateKey aesUnwrapPadEd(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapPadEd(unwrapKey, wrapped);
    }

    /**
     * Wraps an Ed private key with AES in CKD form.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped Ed key.
     * @see #aesUnwrapEdCkd(SecretKey, byte[])
     * @see #aesWrapPadEdCkd(SecretKey, EdPrivateKey)
     */
    public static byte[] aesWrapEdCkd(SecretKey wrapKey, EdPrivateKey key) {
        return Wrap.aesWrapEdCkd(wrapKey, key);
    }

    /**
     * Wraps an Ed private key with AES using Pad in CKD form.
     * <p>
     *
     * @param wrapKey the key used to wrap.
     * @param key  the key to be wrapped.
     * @return the wrapped Ed key.
     * @see #aesUnwrapPadEdCkd(SecretKey, byte[])
     * @see #aesWrapEdCkd(SecretKey, EdPrivateKey)
     */
    public static byte[] aesWrapPadEdCkd(SecretKey wrapKey, EdPrivateKey key) {
        return Wrap.aesWrapPadEdCkd(wrapKey, key);
    }

    /**
     * Unwrap an Ed private key with AES in CKD form.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped Ed key.
     * @return the Ed key.
     * @see #aesWrapEdCkd(SecretKey, EdPrivateKey)
     * @see #aesUnwrapPadEdCkd(SecretKey, byte[])
     */
    public static EdPrivateKey aesUnwrapEdCkd(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapEdCkd(unwrapKey, wrapped);
    }

    /**
     * Unwrap an Ed private key with AES using Pad in CKD form.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped Ed key.
     * @return the Ed key .
     * @see #aesWrapPadEdCkd(SecretKey, EdPrivateKey)
     * @see #aesUnwrapEdCkd(SecretKey, byte[])
     */
    public static EdPrivateKey aesUnwrapPadEdCkd(SecretKey unwrapKey, byte[] wrapped) {
        return Wrap.aesUnwrapPadEdCkd(unwrapKey, wrapped);
    }

    /**
     * Unwrap an Ed private key with AES in CKD form.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped Ed key.
     * @param edCkdSubType the CKD sub type, e.g. "slip10".
     * @return the Ed key.
     * @see #aesWrapEdCkd(SecretKey, EdPrivateKey)
     * @see #aesUnwrapPadEdCkd(SecretKey, byte[])
     */
    public static EdPrivateKey aesUnwrapEdCkd(SecretKey unwrapKey, byte[] wrapped, String edCkdSubType) {
        // edCkdSubType is forwarded as given. aesUnwrapPolymorphic calls this with "slip10" before
        // trying the default overload.
        return Wrap.aesUnwrapEdCkd(unwrapKey, wrapped, edCkdSubType);
    }

    /**
     * Unwrap an Ed private key with AES using Pad in CKD form.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped Ed key.
     * @param edCkdSubType the CKD sub type, e.g. "slip10".
     * @return the Ed key .
     * @see #aesWrapPadEdCkd(SecretKey, EdPrivateKey)
     * @see #aesUnwrapEdCkd(SecretKey, byte[])
     */
    public static EdPrivateKey aesUnwrapPadEdCkd(SecretKey unwrapKey, byte[] wrapped, String edCkdSubType) {
        // edCkdSubType is forwarded as given. aesUnwrapPadPolymorphic calls this with "slip10"
        // before trying the default pad overload.
        return Wrap.aesUnwrapPadEdCkd(unwrapKey, wrapped, edCkdSubType);
    }

    /**
     * Wraps any key supported by the aes-wrapXXX algorithms.
     * Supports ec (ckd,non ckd), ed (ckd, non ckd), bls, rsa, dsa.
     *
     * <p>
     * @param wrapKey  the key used to wrap
     * @param key  the key to be wrapped.
     * @return the wrapped key
     */
    public static byte[] aesWrapPolymorphic(SecretKey wrapKey, PrivateKey key) {
        // A null key is rejected here on its own. Without this check, null would fail every
        // instanceof test below and end at the "unsupported" exception, which would hide the real
        // cause.
        if (key == null)
            throw new IllegalArgumentException("null");
        // The type checks run in a fixed order and the first match wins. A key object that
        // implements more than one of these interfaces is wrapped as the earliest match, so
        // reordering the checks changes the output format for such keys. BLS, DSA and RSA have no
        // fallback: their failure reaches the caller unchanged.
        if (key instanceof BlsPrivateKey)
            return aesWrapBls(wrapKey, (BlsPrivateKey) key);
        if (key instanceof DSAPrivateKey)
            return aesWrapDsa(wrapKey, (DSAPrivateKey) key);
        if (key instanceof ECPrivateKey) {
            // The CKD form is tried first. Any RuntimeException from it, whatever the cause, leads
            // to a second attempt in plain EC form. The blob's format therefore depends on which
            // attempt succeeded, and this is why aesUnwrapPolymorphic tries both EC forms.
            try {
                return aesWrapEcCkd(wrapKey, (ECPrivateKey) key);
            } catch (final RuntimeException e) {
                try {
                    return aesWrapEc(wrapKey, (ECPrivateKey) key);
                } catch (final RuntimeException f) {
                    // When both forms fail, the plain-form exception f is thrown. The CKD failure
                    // e is passed to AddSuppressed with it, so the first cause travels along
                    // instead of being dropped.
                    AddSuppressed.addSuppressed(f, e);
                    throw f;
                }
            }
        }
        if (key instanceof EdPrivateKey) {
            // This uses the same CKD-then-plain fallback as EC. The wrap side passes no CKD sub
            // type, while the unwrap side also tries "slip10".
            try {
                return aesWrapEdCkd(wrapKey, (EdPrivateKey) key);
            } catch (final RuntimeException e) {
                try {
                    return aesWrapEd(wrapKey, (EdPrivateKey) key);
                } catch (final RuntimeException f) {
                    AddSuppressed.addSuppressed(f, e);
                    throw f;
                }
            }
        }
        // RSA is checked last. This branch is reached only when no earlier type matched.
        if (key instanceof RSAPrivateKey)
            return aesWrapRsa(wrapKey, (RSAPrivateKey) key);
        // This is reached for any non-null PrivateKey whose type is not one of those listed above.
        throw new IllegalArgumentException("unsupported");
    }

    /**
     * Wraps any key supported by the aes-wrap-pad-XXX algorithms.
     * Supports ec (ckd, non ckd), ed (ckd, non ckd), bls, rsa, dsa.
     * <p>
     * @param wrapKey the key used to wrap.
     * @param key the key to be wrapped.
     * @return the wrapped key
     */
    public static byte[] aesWrapPadPolymorphic(SecretKey wrapKey, PrivateKey key) {
        // This mirrors aesWrapPolymorphic using the pad variants. Keep the type order and the
        // fallbacks of the two methods in step. Blobs from here belong with
        // aesUnwrapPadPolymorphic, not aesUnwrapPolymorphic.
        if (key == null)
            throw new IllegalArgumentException("null");
        if (key instanceof BlsPrivateKey)
            return aesWrapPadBls(wrapKey, (BlsPrivateKey) key);
        if (key instanceof DSAPrivateKey)
            return aesWrapPadDsa(wrapKey, (DSAPrivateKey) key);
        if (key instanceof ECPrivateKey) {
            try {
                // The pad CKD form is tried first, then pad plain EC. When both fail, the plain
                // failure is thrown with the CKD failure attached.
                return aesWrapPadEcCkd(wrapKey, (ECPrivateKey) key);
            } catch (final RuntimeException e) {
                try {
                    return aesWrapPadEc(wrapKey, (ECPrivateKey) key);
                } catch (final RuntimeException f) {
                    AddSuppressed.addSuppressed(f, e);
                    throw f;
                }
            }
        }
        if (key instanceof EdPrivateKey) {
            try {
                // The pad CKD form is tried first, then pad plain Ed, using the same failure
                // handling as the EC branch.
                return aesWrapPadEdCkd(wrapKey, (EdPrivateKey) key);
            } catch (final RuntimeException e) {
                try {
                    return aesWrapPadEd(wrapKey, (EdPrivateKey) key);
                } catch (final RuntimeException f) {
                    AddSuppressed.addSuppressed(f, e);
                    throw f;
                }
            }
        }
        if (key instanceof RSAPrivateKey)
            return aesWrapPadRsa(wrapKey, (RSAPrivateKey) key);
        throw new IllegalArgumentException("unsupported");
    }

    /**
     * Unwraps any key supported by the aes-wrapXXX algorithms.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @return possible keys.
     */
    public static PrivateKey[] aesUnwrapPolymorphic(SecretKey unwrapKey, byte[] wrapped) {
        // The blob alone does not tell which format it holds, so every format is tried and every
        // success is kept. The result holds zero, one or several keys. Their order is the order of
        // the attempts below: BLS, DSA, EC CKD, EC, Ed CKD with "slip10", Ed CKD default, Ed, RSA.
        // The caller has to pick the right one.
        final LinkedList<PrivateKey> list = new LinkedList<>();
        try {
            // Only RuntimeException is caught, and a failing attempt leaves no trace. A wrong
            // unwrapKey or a malformed blob therefore shows up as a short or empty array, not as
            // an exception. Errors are not caught and still propagate.
            list.add(aesUnwrapBls(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            list.add(aesUnwrapDsa(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            // Both EC forms are tried independently. If one blob unwraps under both, two EC keys
            // appear in the result, CKD first.
            list.add(aesUnwrapEcCkd(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            list.add(aesUnwrapEc(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            // The "slip10" sub type is tried before the default CKD overload. If both succeed on
            // the same blob, both keys appear in the result, in this order.
            list.add(aesUnwrapEdCkd(unwrapKey, wrapped, "slip10"));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            list.add(aesUnwrapEdCkd(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            list.add(aesUnwrapEd(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            list.add(aesUnwrapRsa(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type
        }
        // Passing new PrivateKey[0] lets toArray allocate an array of the list's size. An empty
        // list gives a zero-length array, never null.
        return list.toArray(new PrivateKey[0]);
    }

    /**
     * Unwraps any key supported by the aes-unwrap-pad-XXX algorithms.
     * <p>
     *
     * @param unwrapKey the key used to unwrap.
     * @param wrapped the wrapped key.
     * @return possible keys.
     */
    public static PrivateKey[] aesUnwrapPadPolymorphic(SecretKey unwrapKey, byte[] wrapped) {
        // This follows the same sequence and rules as aesUnwrapPolymorphic, but with the pad
        // variants. Keep the two attempt orders aligned so that results from either method line up
        // by position.
        final LinkedList<PrivateKey> list = new LinkedList<>();
        try {
            list.add(aesUnwrapPadBls(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            list.add(aesUnwrapPadDsa(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            list.add(aesUnwrapPadEcCkd(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            list.add(aesUnwrapPadEc(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            // As in the non-pad method, "slip10" comes before the default CKD sub type, and both
            // results are kept if both succeed.
            list.add(aesUnwrapPadEdCkd(unwrapKey, wrapped, "slip10"));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            list.add(aesUnwrapPadEdCkd(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            list.add(aesUnwrapPadEd(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type, try the next
        }
        try {
            list.add(aesUnwrapPadRsa(unwrapKey, wrapped));
        } catch (final RuntimeException e) {
            // not this key type
        }
        return list.toArray(new PrivateKey[0]);
    }

    /**
     * Unwrap and wrap a secret key with RSA AND PKCS padding.
     * <p>
     *
     * @param unwrapKey the unwrapping key.
     * @param wrapKey the wrapping key.
     * @param wrapped the wrapped key.
     * @return the rewrapped key.
     */
    public static byte[] rsaRewrapPkcs(PrivateKey unwrapKey, PublicKey wrapKey, byte[] wrapped) {
        // The three attributes built here are extractable true, sensitive true and token false.
        // They are applied with set() before the unwrap and undone in finally, so they are in
        // effect only while the intermediate key passes through this call.
        final PrimusKeyAttributes.AccessAttribute aa1 = new PrimusKeyAttributes.AccessAttribute(
                PrimusKeyAttributes.ACCESS_EXTRACTABLE, true);
        final PrimusKeyAttributes.AccessAttribute aa2 = new PrimusKeyAttributes.AccessAttribute(
                PrimusKeyAttributes.ACCESS_SENSITIVE, true);
        final PrimusKeyAttributes.AccessAttribute aa3 = new PrimusKeyAttributes.AccessAttribute(
                PrimusKeyAttributes.ACCESS_TOKEN, false);
        aa1.set();
        aa2.set();
        aa3.set();
        try {
            // The unwrapped SecretKey is only an intermediate. It goes straight into rsaWrapPkcs
            // and is never returned, so the caller sees only the new blob. Both steps use PKCS
            // padding.
            return rsaWrapPkcs(wrapKey, rsaUnwrapPkcs(unwrapKey, wrapped));

        } finally {
            // The attributes are reset in the reverse order of set(). Being in finally, the reset
            // runs whether the unwrap, the wrap, or neither throws.
            aa3.reset();
            aa2.reset();
            aa1.reset();
        }
    }

    /**
     * Unwrap and wrap a secret key with RSA AND OAEP padding.
     * <p>
     *
     * @param unwrapKey the unwrapping key.
     * @param wrapKey the wrapping key.
     * @param wrapped the wrapped key.
     * @return the rewrapped key.
     */
    public static byte[] rsaRewrapOaep(PrivateKey unwrapKey, PublicKey wrapKey, byte[] wrapped) {
        // This uses the same attribute setup as rsaRewrapPkcs. Keep the three rewrap variants
        // identical here so the intermediate key is treated the same way in each.
        final PrimusKeyAttributes.AccessAttribute aa1 = new PrimusKeyAttributes.AccessAttribute(
                PrimusKeyAttributes.ACCESS_EXTRACTABLE, true);
        final PrimusKeyAttributes.AccessAttribute aa2 = new PrimusKeyAttributes.AccessAttribute(
                PrimusKeyAttributes.ACCESS_SENSITIVE, true);
        final PrimusKeyAttributes.AccessAttribute aa3 = new PrimusKeyAttributes.AccessAttribute(
                PrimusKeyAttributes.ACCESS_TOKEN, false);
        aa1.set();
        aa2.set();
        aa3.set();
        try {
            // The overloads without hash parameters are used on both sides. The old blob and the
            // new one therefore share the default OAEP parameters.
            return rsaWrapOaep(wrapKey, rsaUnwrapOaep(unwrapKey, wrapped));
        } finally {
            aa3.reset();
            aa2.reset();
            aa1.reset();
        }
    }

    /**
     * Unwrap and wrap a secret key with RSA AND OAEP padding.
     * <p>
     *
     * @param unwrapKey the unwrapping key.
     * @param wrapKey the wrapping key.
     * @param wrapped the wrapped key.
     * @param hashsize length of the hash
     * @return the rewrapped key.
     */
    public static byte[] rsaRewrapOaep(PrivateKey unwrapKey, PublicKey wrapKey, byte[] wrapped, int hashsize) {
        final PrimusKeyAttributes.AccessAttribute aa1 = new PrimusKeyAttributes.AccessAttribute(
                PrimusKeyAttributes.ACCESS_EXTRACTABLE, true);
        final PrimusKeyAttributes.AccessAttribute aa2 = new PrimusKeyAttributes.AccessAttribute(
                PrimusKeyAttributes.ACCESS_SENSITIVE, true);
        final PrimusKeyAttributes.AccessAttribute aa3 = new PrimusKeyAttributes.AccessAttribute(
                PrimusKeyAttributes.ACCESS_TOKEN, false);
        aa1.set();
        aa2.set();
        aa3.set();
        try {
            // The same hashsize is used to unwrap and to wrap. This method cannot move a key
            // between different hash sizes; for that, call rsaUnwrapOaep and rsaWrapOaep
            // separately.
            return rsaWrapOaep(wrapKey, rsaUnwrapOaep(unwrapKey, wrapped, hashsize), hashsize);
        } finally {
            aa3.reset();
            aa2.reset();
            aa1.reset();
        }
    }

    /**
     * Unwrap and wrap a secret key with RSA AND OAEP padding.
     * <p>
     *
     * @param unwrapKey the unwrapping key.
     * @param wrapKey the wrapping key.
     * @param wrapped the wrapped key.
     * @param hashversion version of the hash function
     * @param hashsize length of the hash
     * @return the rewrapped key.
     */
    public static byte[] rsaRewrapOaep(PrivateKey unwrapKey, PublicKey wrapKey, byte[] wrapped, int hashversion, int hashsize) {
        final PrimusKeyAttributes.AccessAttribute aa1 = new PrimusKeyAttributes.AccessAttribute(
                PrimusKeyAttributes.ACCESS_EXTRACTABLE, true);
        final PrimusKeyAttributes.AccessAttribute aa2 = new PrimusKeyAttributes.AccessAttribute(
                PrimusKeyAttributes.ACCESS_SENSITIVE, true);
        final PrimusKeyAttributes.AccessAttribute aa3 = new PrimusKeyAttributes.AccessAttribute(
                PrimusKeyAttributes.ACCESS_TOKEN, false);
        aa1.set();
        aa2.set();
        aa3.set();
        try {
            // Both hashversion and hashsize are applied unchanged to the unwrap and to the wrap.
            // The new blob therefore uses exactly the OAEP hash settings of the old one.
            return rsaWrapOaep(wrapKey, rsaUnwrapOaep(unwrapKey, wrapped, hashversion, hashsize), hashversion, hashsize);
        } finally {
            aa3.reset();
            aa2.reset();
            aa1.reset();
        }
    }

}
