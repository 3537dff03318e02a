package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusKeyHelper;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusSpecs;
import com.solrefen.primus.jce.auth.Credentials;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

/**
 * This a part of the HSM things to get secrets for the IES-Family
 *
 */
abstract class KDfHsm0 {

            /* Blocksize of ECDH-based HSM-secret. */
            static final int splitKeyBlockSize = 32;
            /**
             * With splitKeyOneBlockMore true, roundUp always adds one full extra block after
             * rounding.
             */
            static final int splitKeyMinimalBlockSize = 16;
            static final int splitKeyMinimalAlignment = 8;
            static final boolean splitKeyOneBlockMore = true;

        final PrimusProvider primusProvider;

        private final ECPrivateKey key;
        private final ECPublicKey pub;
        private final byte [] derivation;
        private SecretKey secretKey;
        private int secretKeySize = 0;

        KDfHsm0(final ECPrivateKey key, final ECPublicKey pub, final byte [] derivation) {

            // The provider is fixed at construction and used for both key import and the key
            // agreement.
            this.primusProvider=PrimusProvider.findInstalledOrLastOrNewProvider();

            this.secretKey=null;
            this.key=key;
            this.pub=pub;
            this.derivation=Credentials.clone(derivation);
        }


    private ECPrivateKey importKey(ECPrivateKey key) throws InvalidKeyException,NoSuchAlgorithmException {
        // A null key passes through unchanged, and a key already held by Primus is used as is; any
        // other key is translated through the EC KeyFactory of this provider.
        if(key==null) return key;
        if(PrimusKeyHelper.isPrimusKey(key)) return key;
        return (ECPrivateKey) KeyFactory.getInstance("EC", primusProvider).translateKey(key);
    }

    /* Force blocksize to be a multiple of {@link #splitKeyBlockSize} plus one more block. */
    private int roundUp(int byteSize) {
        // A negative size counts as zero, so the result is never below one block. For example, 0
        // gives 32, 32 gives 64 and 33 gives 96.
        if (byteSize < 0) byteSize=0;

        int r = byteSize%splitKeyBlockSize;
        if (r != 0) {
            byteSize += (splitKeyBlockSize-r);
            assert byteSize%splitKeyBlockSize == 0;
        }

        if (splitKeyOneBlockMore) byteSize += splitKeyBlockSize;

        assert byteSize%splitKeyBlockSize == 0;
        return byteSize;
    }

    private SecretKey generateHsmSecret(int byteSize) throws InvalidAlgorithmParameterException,InvalidKeyException, NoSuchAlgorithmException {
        return generateHsmSecret(roundUp(byteSize), importKey(key), pub);
    }

    private SecretKey generateHsmSecret(int byteSize, ECPrivateKey key, ECPublicKey pub) throws InvalidAlgorithmParameterException,InvalidKeyException, NoSuchAlgorithmException {
        // The global flag is saved, forced to true for this agreement, and restored in the finally
        // block even when the agreement throws.
        final Boolean o=PrimusConfiguration.getKeyAgreementCreatesHsmBasedSecretKeys();
        PrimusConfiguration.setKeyAgreementCreatesHsmBasedSecretKeys(true);
        try {
            final KeyAgreement ka=KeyAgreement.getInstance("ECDH", primusProvider);
            // The requested length is given in bits, so 96 bytes become 768 bits.
            ka.init(key, new PrimusSpecs.EcDhParameterSpec("EC_DH_SHA256", derivation, Integer.valueOf(byteSize*Byte.SIZE)));
            ka.doPhase(pub, true);
            final SecretKey k=ka.generateSecret("RAW");
            // The key is cached together with its rounded size, so later smaller requests reuse
            // it.
            this.secretKey = k;
            this.secretKeySize = byteSize;
            return k;
        } finally {
            PrimusConfiguration.setKeyAgreementCreatesHsmBasedSecretKeys(o);
        }
    }

    /* Return key - or re-generate the key - with at least n-bytes.*/
    SecretKey returnHsmSecret(int byteSize) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        // A cached key is reused when it is at least byteSize long; otherwise a new one is
        // generated and replaces the cache.
        if (secretKey != null) if (byteSize<=secretKeySize) return secretKey;
        return generateHsmSecret(byteSize);
    }

}
