/*
 * Buffers every update and hands the complete input to the parent's crypt at doFinal, so no output
 * appears before the end. crypt is routed through doFinal(input), and the final updateApi and
 * doFinalApi wrap the checked crypto exceptions in PrimusProviderException. Because they call the
 * overridable update and doFinal, a streaming subclass is used by them as well.
 */
package com.solrefen.primus.jce.ies;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.encoding.Concat;
import com.solrefen.primus.jce.file.UpdateApi;
import com.solrefen.primus.jce.serialization.BytesBucket;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ECiesUpd extends ECies implements UpdateApi {

    @Override public void reset() {
        this.bytes = BytesBucket.EMPTY;
        super.reset();
    }

    /**
     * Separate from the subclass's private buffer of the same name; each class's reset clears its
     * own.
     */
    private BytesBucket bytes = BytesBucket.EMPTY;

    public byte[] update(byte[] input) throws javax.crypto.BadPaddingException,javax.crypto.IllegalBlockSizeException,java.security.InvalidAlgorithmParameterException,java.security.InvalidKeyException,java.security.NoSuchAlgorithmException,javax.crypto.NoSuchPaddingException {
        assert(this.bytes != null);
        // update always returns null here; the data leaves only at doFinal.
        this.bytes = this.bytes.append(input);
        return null;
    }

    public byte[] doFinal() throws javax.crypto.BadPaddingException,javax.crypto.IllegalBlockSizeException,java.security.InvalidAlgorithmParameterException,java.security.InvalidKeyException,java.security.NoSuchAlgorithmException,javax.crypto.NoSuchPaddingException {
        assert(this.bytes != null);
        byte[] b = this.bytes.toBytes();
        this.bytes = BytesBucket.EMPTY;
        // super.crypt is named directly because this class's crypt calls back into doFinal and
        // would otherwise recurse.
        return super.crypt(b);
    }

    public byte[] doFinal(byte[] input) throws javax.crypto.BadPaddingException,javax.crypto.IllegalBlockSizeException,java.security.InvalidAlgorithmParameterException,java.security.InvalidKeyException,java.security.NoSuchAlgorithmException,javax.crypto.NoSuchPaddingException {
        // Input given here joins whatever earlier updates buffered.
        byte[] u = this.update(input);
        byte[] f = this.doFinal();
        return Concat.cat(u, f);
    }

    @Override
    public byte[] crypt(byte[] input) throws javax.crypto.BadPaddingException,javax.crypto.IllegalBlockSizeException,java.security.InvalidAlgorithmParameterException,java.security.InvalidKeyException,java.security.NoSuchAlgorithmException,javax.crypto.NoSuchPaddingException {
        // A call to crypt therefore also consumes bytes left by earlier updates and empties the
        // buffer.
        return this.doFinal(input);
    }

    @Override
    public final byte[] updateApi(byte[] bytes){
        try{
            return this.update(bytes);
        }catch( BadPaddingException | IllegalBlockSizeException |InvalidAlgorithmParameterException |
                java.security.InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e){
            throw new PrimusProviderException(e);
        }
    }

    @Override
    public final byte[] doFinalApi(){
        try{
            return doFinal();
        }catch( BadPaddingException | IllegalBlockSizeException |InvalidAlgorithmParameterException |
                java.security.InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e){
            throw new PrimusProviderException(e);
        }
    }
}
