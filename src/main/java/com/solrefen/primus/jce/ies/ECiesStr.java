/*
 * Streams ECIES encryption and decryption through a javax.crypto Cipher once a cipher mode string
 * is set; without one it falls back to the buffering parent, which processes the whole message at
 * doFinal. On the first update or doFinal, init2 derives the cipher and MAC keys from the kdf,
 * builds and initializes the cipher and MAC, and checks the MAC and output order strings. The
 * built cipher then serves every later call until reset clears it. update passes data through
 * update2, which feeds ciphertext to the MAC, and doFinal finishes the cipher, adds the encoding
 * to the MAC, and either appends the tag or checks the held-back tags.
 */
package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.PrimusKeyHelper;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.serialization.BytesBucket;

import java.security.Key;
import java.util.ConcurrentModificationException;

public class ECiesStr extends ECiesUpd {

    /**
     * Dropping the cipher makes the next update or doFinal run init2 again, which derives the keys
     * anew from a reset kdf.
     */
    @Override public void reset() {
        this.cipher = null;
        this.bytes = BytesBucket.EMPTY;
        super.reset();
    }

    /**
     * Built lazily by init2 and assigned only after every step of it succeeded, so a failed setup
     * leaves it null and the next call tries again.
     */
    private javax.crypto.Cipher cipher = null;

    /**
     * Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE, chosen in init2 from the inherited mode.
     */
    private int imode;

    /**
     * Bytes kept back from the end of the stream while decrypting, equal to the number of 'm'
     * entries in the output order times the MAC length, so that the trailing tags never reach the
     * cipher; zero when encrypting or without a MAC.
     */
    private int holdbackbytes = 0;

    /**
     * Pending tail of the ciphertext while decrypting; stays empty when holdbackbytes is zero.
     */
    private BytesBucket bytes = BytesBucket.EMPTY;

    @Override
    public byte[] update(byte[] input) throws javax.crypto.BadPaddingException,javax.crypto.IllegalBlockSizeException,java.security.InvalidAlgorithmParameterException,java.security.InvalidKeyException,java.security.NoSuchAlgorithmException,javax.crypto.NoSuchPaddingException {
        if( this.cipherMode == null )
            return super.update(input);
        // Null or empty input returns before init2, so it neither derives keys nor reaches the
        // cipher.
        if( input == null || input.length == 0 )
            return null;
        init2();
        int holdbackbytes = this.holdbackbytes;
        if( holdbackbytes == 0 ) {
            assert(this.bytes != null);
            assert(this.bytes.size() == 0);
        } else {
            // when decrypting, the trailing mac bytes are held back until doFinal
            assert(this.bytes != null);
            this.bytes = this.bytes.append(input);
            input = null;
            // Example with one 32-byte tag: after 20 bytes everything is kept and null returns; a
            // further 30 make 50, so the first 18 go to the cipher and the last 32 stay buffered.
            if( this.bytes.size() <= holdbackbytes ) {
                return null;
            }
            byte[] b = this.bytes.toBytes();
            this.bytes = BytesBucket.EMPTY;
            int rest = b.length - holdbackbytes;
            if( rest < 0 )
                throw new ConcurrentModificationException();//should be impossible
            input = java.util.Arrays.copyOf( b, rest );
            this.bytes = this.bytes.append( java.util.Arrays.copyOfRange( b, rest, b.length ) );
        }
        return update2( input );
    }

    private byte[] update2( byte[] input ) {
        assert(this.cipher != null);
        byte[] output = this.cipher.update( input );
        // The MAC always covers ciphertext: the input when decrypting, the cipher's output when
        // encrypting.
        byte[] payload = isDecryptMode(imode) ? input : output;
        if( payload != null && payload.length != 0 && this.mac != null && this.macInitialized )
            this.mac.update( payload );
        return output;
    }

    @Override
    public byte[] doFinal() throws javax.crypto.BadPaddingException,javax.crypto.IllegalBlockSizeException,java.security.InvalidAlgorithmParameterException,java.security.InvalidKeyException,java.security.NoSuchAlgorithmException,javax.crypto.NoSuchPaddingException {
        if( this.cipherMode == null )
            return super.doFinal();
        init2();
        int holdbackbytes = this.holdbackbytes;
        byte[] output = null;
        assert(this.bytes != null);
        // When decrypting, the buffer holds the held-back tail; any part beyond holdbackbytes goes
        // through update2 first, and what remains is the received tag bytes. When encrypting the
        // buffer is empty, so macinput ends up empty.
        byte[] b = this.bytes.toBytes();
        this.bytes = BytesBucket.EMPTY;
        int rest = b.length - holdbackbytes;
        if( rest > 0 ) {
            output = Concat.cat( output, update2( java.util.Arrays.copyOf( b, rest ) ) );
            b = java.util.Arrays.copyOfRange( b, rest, b.length );
        }
        byte[] macinput = b;
        assert(this.cipher != null);
        javax.crypto.BadPaddingException paddingError = null;
        try {
            output = Concat.cat( output, this.cipher.doFinal() );
        } catch( javax.crypto.BadPaddingException e ) {
            // With a MAC to check, a padding failure is reported only after the MAC matched.
            if( !isDecryptMode(imode) || this.mac == null || !this.macInitialized )
                throw e;
            paddingError = e;
        }
        // When encrypting, the last ciphertext from doFinal still needs MACing; when decrypting,
        // all ciphertext was already fed in update2.
        byte[] payload = isDecryptMode(imode) ? null : output;
        if( payload != null && payload.length != 0 && this.mac != null && this.macInitialized )
            this.mac.update( payload );
        assert(this.macOrder != null);
        int outputs = 0;
        // An 'e' after the 'o' in the MAC order adds the encoding after the ciphertext; an 'e'
        // before it was already fed in init2.
        for( char m : this.macOrder.toCharArray() ) {
            if( m == 'o' )
                outputs++;
            else if( m == 'e' ) {
                if( outputs > 0 && this.encoding != null && this.encoding.length != 0 && this.mac != null && this.macInitialized )
                    this.mac.update( this.encoding );
            }
        }
        if( this.mac != null && this.macInitialized ) {
            // Cleared before the tag is computed, so no later update feeds this MAC again.
            this.macInitialized = false;
            byte[] macoutput = this.mac.doFinal();
            if( macoutput.length != this.macLength )
                throw new IllegalArgumentException("mac lengths are not equal");
            if( isDecryptMode(imode) ) {
                // The received bytes must be a whole number of tag copies, each compared with the
                // computed tag; with a 32-byte tag, 64 received bytes are checked as two copies,
                // while 40 bytes fail at once.
                if( macinput.length == 0 || macoutput.length == 0 || macinput.length % macoutput.length != 0 )
                    throw new IllegalArgumentException("macs are not equal");
                // One copy of the tag for each 'm' in the output order.
                for( int i = 0; i < macinput.length; i += macoutput.length )
                    if( !Credentials.equals( macoutput, java.util.Arrays.copyOfRange( macinput, i, i + macoutput.length ) ) )
                        throw new IllegalArgumentException("macs are not equal");
            } else {
                assert(outputOrder != null );
                // The tag follows the ciphertext once for each 'm' in the output order; init2
                // already ensured no 'm' comes before the single 'o'.
                for( char o : this.outputOrder.toCharArray() ) {
                    if( o == 'm' )
                        output = Concat.cat( output, macoutput );
                }
            }
        }
        // A deferred padding failure surfaces only after the MAC check passed, so a message whose
        // tag does not match reports the MAC mismatch instead.
        if( paddingError != null )
            throw paddingError;
        return output;
    }

    private void init2()
    throws java.security.InvalidAlgorithmParameterException,java.security.InvalidKeyException,java.security.NoSuchAlgorithmException,javax.crypto.NoSuchPaddingException {
        if( this.cipher != null )
            return;
        if( kdf == null )
            throw new IllegalStateException("not sufficiently initialized (keys, kdf)");
        final Integer mode = this.mode;
        if( mode == null )
            throw new IllegalStateException("mode not set");
        this.imode = isDecryptMode(mode) ? javax.crypto.Cipher.DECRYPT_MODE : javax.crypto.Cipher.ENCRYPT_MODE;
        // Resetting the kdf and dropping the old keys means each setup takes its keys from a fresh
        // kdf state in kdfOrder.
        kdf.reset();
        this.cipherkey = null;
        this.mackey = null;
        // Key sizes of zero or less default to 32 bytes.
        int macKeySize = this.macKeySize;
        if( macKeySize <= 0 )
            macKeySize = 32;
        int cipherKeySize = this.cipherKeySize;
        if( cipherKeySize <= 0 )
            cipherKeySize = 32;
        assert(this.kdfOrder != null);
        // Each 'c' or 'm' draws the next key from the kdf, so the order decides which derived
        // bytes become which key; a repeated letter replaces the earlier key and any other letter
        // is rejected.
        for( char k : this.kdfOrder.toCharArray() ) {
            if( k == 'c' ) {
                if( cipherKeySize < 0 )
                    throw new IllegalStateException("ciphersize not set");
                this.cipherkey = kdf.getKey( cipherKeySize, "AES" );
            } else if( k == 'm' ) {
                if( macKeySize >= 0 )
                    this.mackey = kdf.getKey( macKeySize, "MAC" );
            } else
                throw new IllegalStateException("unrecognized kdf order directive");
        }
        if( this.cipherkey == null )
            throw new IllegalStateException("no cipher key material");
        PrimusProvider primusProvider = PrimusProvider.findInstalledOrLastOrNewProvider();
        boolean cipherkeyIsPrimus = PrimusKeyHelper.isPrimusKey(this.cipherkey);
        String cipherMode = this.cipherMode;
        assert(cipherMode != null);
        byte[] nonce = this.nonce;
        // Keys recognized as Primus keys get a cipher from the Primus provider; others use the
        // default provider lookup.
        javax.crypto.Cipher cipher = cipherkeyIsPrimus ? javax.crypto.Cipher.getInstance(cipherMode, primusProvider) : javax.crypto.Cipher.getInstance(cipherMode);
        java.security.spec.AlgorithmParameterSpec parameters = this.parameters;
        if( parameters == null ) {
            // Without a nonce, a zero-filled one of the cipher's block size is used on a new
            // cipher instance.
            if( nonce == null || nonce.length == 0 ) {
                nonce = new byte[cipher.getBlockSize()];
                cipher = cipherkeyIsPrimus ? javax.crypto.Cipher.getInstance(cipherMode, primusProvider) : javax.crypto.Cipher.getInstance(cipherMode);
            }
            // GCM modes go straight to the catch block, and any other mode that rejects an
            // IvParameterSpec also gets a second try on a new instance with a GCMParameterSpec and
            // a 128-bit tag; if that fails too, its exception is attached as suppressed and the
            // first one is thrown.
            try {
                if( cipherMode.contains("/GCM/") )
                    throw new java.security.InvalidAlgorithmParameterException("GCMParameterSpec required for "+cipherMode);
                cipher.init( imode, this.cipherkey, new javax.crypto.spec.IvParameterSpec( nonce ) );
            } catch( java.security.InvalidAlgorithmParameterException e ) {
                try {
                    cipher = cipherkeyIsPrimus ? javax.crypto.Cipher.getInstance(cipherMode, primusProvider) : javax.crypto.Cipher.getInstance(cipherMode);
                    cipher.init( imode, this.cipherkey, new javax.crypto.spec.GCMParameterSpec( 128, nonce ) );
                 } catch( java.security.InvalidAlgorithmParameterException f ) {
                    AddSuppressed.addSuppressed( e, f );
                    throw e;
                }
            }
        } else
            cipher.init( imode, this.cipherkey, parameters );
        // initMac is called with the derived key; the MAC is keyed and marked initialized only if
        // one is then set.
        if( this.mackey != null ) {
            this.initMac( this.mackey );
            if( this.mac != null ) {
                this.mac.init( this.mackey );
                this.macInitialized = true;
            }
        }
        int outputs = 0;
        if( this.macOrder == null )
            throw new IllegalStateException("mac order not set");
        // An 'e' before the single 'o' feeds the encoding into the MAC ahead of any ciphertext;
        // doFinal handles an 'e' after it.
        for( char m : this.macOrder.toCharArray() ) {
            if( m == 'o' )
                outputs++;
            else if( m == 'e' ) {
                if( outputs == 0 && this.encoding != null && this.encoding.length != 0 && this.mackey != null && this.mac != null && this.macInitialized )
                    this.mac.update( this.encoding );
            } else
                throw new IllegalStateException("unrecognized mac order directive");
        }
        if( outputs != 1 )
            throw new IllegalStateException("need exactly one output mac order directive");
        if( this.outputOrder == null )
            throw new IllegalStateException("output order not set");
        outputs = 0;
        int macs = 0;
        // Exactly one 'o' is allowed and every 'm' must follow it; counting the 'm' entries gives
        // the number of tag copies expected after the ciphertext.
        for( char o : this.outputOrder.toCharArray() ) {
            if( o == 'o' )
                outputs++;
            else if( o == 'm' ) {
                if( outputs == 0 )
                    throw new IllegalStateException("mac can't be sent ahead");
                macs++;
            } else
                throw new IllegalStateException("unrecognized output order directive");
        }
        if( outputs != 1 )
            throw new IllegalStateException("need exactly one output output order directive");
        this.holdbackbytes = 0;
        if( isDecryptMode(imode) && this.mackey != null && this.mac != null )
            this.holdbackbytes = macs * this.mac.getMacLength();
        this.cipher = cipher;//everything was ok
    }

    /**
     * Turns init2's checked exceptions into IllegalStateException for the key getters.
     */
    private void init2X() {
        try {
            init2();
        } catch( java.security.InvalidAlgorithmParameterException t ) {
            throw new IllegalStateException( t );
        } catch( java.security.InvalidKeyException t ) {
            throw new IllegalStateException( t );
        } catch( java.security.NoSuchAlgorithmException t ) {
            throw new IllegalStateException( t );
        } catch( javax.crypto.NoSuchPaddingException t ) {
            throw new IllegalStateException( t );
        }
    }

    private Key cipherkey = null;

    /**
     * With no cipher key yet, calls initMode with ENCRYPT_MODE and runs setup to derive one; setup
     * errors arrive as IllegalStateException.
     */
    public Key getCipherKey() {
        if( this.cipherkey == null ) {
            this.initMode(javax.crypto.Cipher.ENCRYPT_MODE);
            this.init2X();
        }
        return this.cipherkey;
    }

    public byte[] getCipherKeyMaterial() {
        Key k = this.getCipherKey();
        // A missing key and a key without an encoded form both end in IllegalStateException rather
        // than a null return.
        byte[] m = k==null?null:k.getEncoded();
        if( m == null )
            throw new IllegalStateException("cipher key material unavailable");
        return m;
    }

    private javax.crypto.SecretKey mackey = null;

    public Key getMacKey() {
        // When kdfOrder holds no 'm', no MAC key is derived and this returns null, which
        // getMacKeyMaterial turns into an exception.
        if( this.mackey == null ) {
            this.initMode(javax.crypto.Cipher.ENCRYPT_MODE);
            this.init2X();
        }
        return this.mackey;
    }

    public byte[] getMacKeyMaterial() {
        Key k = this.getMacKey();
        byte[] m = k==null?null:k.getEncoded();
        if( m == null )
            throw new IllegalStateException("mac key material unavailable");
        return m;
    }
}
