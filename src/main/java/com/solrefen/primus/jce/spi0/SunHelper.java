/*
 * Rebuilds a PublicKey from X.509-encoded bytes using JDK-internal key classes reached through
 * reflection. The bytes are first decoded into a generic X509Key to learn the algorithm, and a
 * KeyFactory from SunObjects then translates it. If that fails, RSA, DSA and DH each get a
 * fallback, and any other algorithm raises NoSuchAlgorithmException. A fallback failure is
 * attached as suppressed to the first failure, which is the one that propagates.
 */
package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.naming.Algorithm;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;

public class SunHelper {


    /**
     * Linkage errors are caught alongside exceptions, so every failure reaches the caller as an
     * unchecked PrimusProviderException wrapping it.
     */
    public static PublicKey toPublicKey(byte[] bytes) {
        try {
            return new X509Helper().toPublicKey(bytes);
        }
        catch (NoClassDefFoundError | NoSuchMethodError | Exception e) {
            throw new PrimusProviderException(e);
        }
    }
    

    // a small indirection to avoid NoClassDefError
    private static class X509Helper {

        public PublicKey toPublicKey(byte[] x) throws Exception {
            final Key aKey;
            final Method decodeMethod;
            
            try {
                // X509Key is created empty, then filled by its decode(byte[]) method, which is
                // looked up via x.getClass(); a null x fails here with NullPointerException.
                aKey = (Key) Class.forName("sun.security.x509.X509Key").getDeclaredConstructor().newInstance();
                decodeMethod = aKey.getClass().getDeclaredMethod("decode", x.getClass());
                decodeMethod.invoke(aKey, x);
            } 
            catch (IllegalAccessException e) {
                // When module access is refused, a hint naming the needed --add-opens option is
                // attached and the original exception is rethrown.
                AddSuppressed.addCausingOrSuppressed(e, new IllegalAccessException("hint: " + "you might want to use java invocation option --add-opens=java.base/sun.security.x509=ALL-UNNAMED"));
                throw e;
            }
            
            
            
            final String algorithm = aKey.getAlgorithm();
            try {
                // First attempt: lets the algorithm's KeyFactory turn the generic key into its
                // specific type.
                return (PublicKey) SunObjects.getKeyFactoryInstance(algorithm).translateKey(aKey);
            }
            catch (RuntimeException | NoSuchAlgorithmException | InvalidKeyException e1) {
                // The first failure is kept so that it, not a fallback error, is what the caller
                // finally sees.
                Exception exception = e1;
                try {
                    if (Algorithm.isEquivalent( algorithm, "RSA")) {
                        return (PublicKey) KeyFactory.getInstance(algorithm, "SunRsaSign").translateKey(aKey);
                    } 
                    else if (Algorithm.isEquivalent( algorithm, "DSA")) {
                        // the DSA key class is not public, so it is created and decoded via reflection
                        try {
                            PublicKey anotherKey = (PublicKey) Class.forName("sun.security.provider.DSAPublicKey").getDeclaredConstructor().newInstance();
                            // The decode Method from X509Key is invoked on the DSA key object, so
                            // this works only if that object is an instance of X509Key, which
                            // Method.invoke requires.
                            decodeMethod.invoke(anotherKey, x);
                            return anotherKey;
                        }
                        catch (IllegalAccessException e) {
                            AddSuppressed.addCausingOrSuppressed(e, new IllegalAccessException("hint: " + "you might want to use java invocation option --add-opens=java.base/sun.security.provider=ALL-UNNAMED"));
                            throw e;
                        }
                        

                    } 
                    else if (Algorithm.isEquivalent( algorithm, "DH") || Algorithm.isEquivalent( algorithm, "Diffie-Hellman")) {
                        try {
                            Constructor<?> declaredConstructor = Class.forName("com.sun.crypto.provider.DHPublicKey").getDeclaredConstructor(x.getClass() );
                            declaredConstructor.setAccessible( true );
                            // The DH key is built directly from the encoded bytes through its
                            // byte[] constructor; a refusal from setAccessible is a
                            // RuntimeException and lands in the catch below.
                            return (DHPublicKey) declaredConstructor.newInstance(x);
                        }
                        catch (IllegalAccessException e) {
                            AddSuppressed.addCausingOrSuppressed(e, new IllegalAccessException("hint: " + "you might want to use java invocation option --add-opens=java.base/com.sun.crypto.provider=ALL-UNNAMED"));
                            throw e;
                        }
                        
                        
                    } 
                    else {
                        // Thrown so that unsupported algorithms follow the same
                        // suppressed-and-rethrow path as failed fallbacks.
                        throw new NoSuchAlgorithmException(algorithm);
                    }
                }
                catch (RuntimeException | NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException | ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e2) {
                    // The fallback error is recorded on the first failure, and the first failure
                    // is rethrown.
                    AddSuppressed.addSuppressed( exception, e2 );
                    throw exception;
                }
            }
        }

    }
    
}
