/*
 * Turns key-type constants into registered integer codes, sorts such codes into families such as
 * private key, key pair or EKA, and builds ordered lists of candidate types. Those lists come
 * either from a Java key object or from the alias infos the key store returns for a key reference.
 * Which EKA and RKS variants a list includes depends on Eka.hasEkaSupport and Rks.hasRksSupport.
 * iterate and getKeyType both walk a candidate list in order, so the first matching or first
 * successful type wins.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.object.KeyObject;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.io.PrintStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.List;

import javax.crypto.SecretKey;

public class KeyTypes {
	/**
	 * Static fields initialize in textual order, so this registry exists before the constants
	 * below are built with it; getName, getConstant and dumpKeyTypes all read back from it.
	 */
	private static final CommandIdRegistry registry = new CommandIdRegistry();
	
	/**
	 * Each constant stores the getHash() of a CommandId built from a name, a numeric code, a
	 * comment and the shared registry; compare stored type ints against these fields.
	 */
	public static final int NOT_SPECIFIED = new CommandId("NotSpecified", 0x0, "typeNotSpecified", registry).getHash();
	public static final int PRIVATE_KEY = new CommandId("PrivateKey", 0x1, "typePrivateKey", registry).getHash();
	public static final int PUBLIC_KEY = new CommandId("PublicKey", 0x2, "typePublicKey", registry).getHash();
	public static final int SECRET_KEY = new CommandId("SecretKey", 0x3, "typeSecretKey", registry).getHash();
	public static final int USER_CREDENTIALS = new CommandId("UserCredentials", 0x4, "typeUserCredentials", registry).getHash();
	public static final int CERTIFICATE = new CommandId("Certificate", 0x5, "typeCertificate", registry).getHash();
	public static final int KEY_PAIR = new CommandId("KeyPair", 0x6, "typeKeyPair", registry).getHash();
	public static final int DATA_OBJECT = new CommandId("DataObject", 0x7, "typeDataObject", registry).getHash();
	public static final int EKA_PRIVATE_KEY = new CommandId("EkaPrivateKey", 0x8, "typeEkaPrivateKey", registry).getHash();
	public static final int EKA_KEY_PAIR = new CommandId("EkaKeyPair", 0x9, "typeEkaKeyPair", registry).getHash();
    public static final int RKS_PRIVATE_KEY = new CommandId("RksPrivateKey", 0xA, "typeRksPrivateKey", registry).getHash();
    public static final int RKS_KEY_PAIR = new CommandId("RksKeyPair", 0xB, "typeRksKeyPair", registry).getHash();
	public static final int KEY_STORE_INFO = new CommandId("KeyStoreInfo", 0xC, "typeKeyStoreInfo", registry).getHash();
	
	/**
	 * Reverse lookup from a type int to its registered name, answered entirely by the registry.
	 */
	public static String getName(int hash) {
		return registry.getName(hash);
	}

	public static int getConstant(String name) {
		return registry.getConstant(name);
	}

	/**
	 * Prints the registered types as a C enum that uses each command's comment as the enumerator
	 * name. An explicit value is written only when the hash is not the previous one plus one, so
	 * consecutive entries rely on C's implicit increment. For example, hashes 0, 1, 2 print
	 * "typeNotSpecified = 0," then two bare names, while a jump from 2 to 5 prints "= 0x05".
	 */
	public static void dumpKeyTypes(PrintStream out) {
		out.println("// crypto_enums.h");
		out.println("enum e_objType : uint32_t {");
		int last = -1;
		for(CommandId command: registry.getCommands()) {
			// String.valueOf makes a null comment print as "null" instead of throwing.
			final String serverSideName = String.valueOf(command.getComment());
			final int hash = command.getHash();
			if (hash == 0)
				out.println("   " + serverSideName + " = " + hash + ",");
			else {
				if (hash != last + 1)
					out.println("   " + serverSideName + " = 0x0" + Integer.toHexString(hash) + ",");
				else
					out.println("   " + serverSideName + ",");
			}
			// last tracks the previous hash so that gaps get an explicit value.
			last = hash;
		}

		out.println("};");
	}

	public static void main(String [] args) {
	    dumpKeyTypes(System.out);
	}

    /**
     * Read once at class load with a default of true; when false, keyTypes skips the KeyObject
     * lookup and always classifies by Java interface.
     */
    private static final boolean useKeyTypeLookup = PrimusJceConfiguration.getBooleanProperty("useKeyTypeLookup", true);

    /**
     * Several differently named methods per family delegate to one implementation, so changing a
     * family's membership means editing only the innermost method.
     */
    public static boolean isPrivateKeyKeyType(int keyType) { return isPrivateKeyType(keyType); }
    /**
     * The private-key family spans the plain, EKA and RKS variants whether or not EKA or RKS
     * support is enabled.
     */
    public static boolean isPrivateKeyType(int keyType) {
        return keyType == KeyTypes.PRIVATE_KEY
                || keyType == KeyTypes.EKA_PRIVATE_KEY
                || keyType == KeyTypes.RKS_PRIVATE_KEY;
    }
    @Deprecated
    public static boolean keyTypesPrivateKey(int keyType) { return isPrivateKeyType(keyType); }

    public static boolean isPublicKeyKeyType(int keyType) { return isPublicKeyType(keyType); }
    public static boolean isPublicKeyType(int keyType) { return keyTypesPublicKey(keyType); }
    @Deprecated
    public static boolean keyTypesPublicKey(int keyType) {
        return keyType == KeyTypes.PUBLIC_KEY;
    }

    public static boolean isSecretKeyType(int keyType) { return isSecretKeyKeyType(keyType); }
    public static boolean isSecretKeyKeyType(int keyType) { return keyTypesSecretKey(keyType); }
    @Deprecated
    public static boolean keyTypesSecretKey(int keyType) {
        return keyType == KeyTypes.SECRET_KEY;
    }

    public static boolean isKeyPairType(int keyType) { return isKeyPairKeyType(keyType); }
    public static boolean isKeyPairKeyType(int keyType) { return keyTypesKeyPair(keyType); }
    @Deprecated
    public static boolean keyTypesKeyPair(int keyType) {
        return keyType == KeyTypes.KEY_PAIR
                || keyType == KeyTypes.EKA_KEY_PAIR
                || keyType == KeyTypes.RKS_KEY_PAIR;
    }

    public static boolean isCertificateType(int keyType) { return isCertificateKeyType(keyType); }
    public static boolean isCertificateKeyType(int keyType) { return keyTypesCertificate(keyType); }
    @Deprecated
    public static boolean keyTypesCertificate(int keyType) {
        return keyType == KeyTypes.CERTIFICATE;
    }

    public static boolean isDataObjectType(int keyType) { return isDataObjectKeyType(keyType); }
    public static boolean isDataObjectKeyType(int keyType) { return keyTypesDataObject(keyType); }
    @Deprecated
    public static boolean keyTypesDataObject(int keyType) {
        return keyType == KeyTypes.DATA_OBJECT;
    }

    /**
     * Covers both EKA types, private key and key pair, unlike isPrivateKeyType, which also
     * includes RKS.
     */
    public static boolean isEkaType(int keyType) { return isEkaKeyType(keyType); }
    public static boolean isEkaKeyType(int keyType) {
        return keyType == KeyTypes.EKA_PRIVATE_KEY || keyType == KeyTypes.EKA_KEY_PAIR;
    }

    /**
     * Takes the first candidate, so a plain PrivateKey that is not a KeyObject yields PRIVATE_KEY
     * because that type always leads keyTypesPrivateKey.
     */
    public static int keyType(Object key) {
        return one(keyTypes(key));
    }

    public static int one(int[] keyTypes) {
        return one(keyTypes, false);
    }

    public static int ensureOne(int[] keyTypes) {
        return one(keyTypes, true);
    }

    /**
     * Null and empty lists throw in both modes; only with singleCheck must the list hold exactly
     * one entry, otherwise extra entries are ignored and element 0 is returned.
     */
    private static int one(int[] keyTypes, boolean singleCheck) {
        if (keyTypes == null) {
            throw new IllegalArgumentException("null type list");
        } else if (keyTypes.length == 0) {
            throw new IllegalArgumentException("empty type list");
        } else if (singleCheck && keyTypes.length != 1) {
            throw new IllegalArgumentException("multiple types in type list");
        } else {
            return keyTypes[0];
        }
    }

    /**
     * Linear membership test; a null array throws NullPointerException from the for-each loop.
     */
    public static boolean isone(int keyType, int[] keyTypes) {
        for (int t : keyTypes) {
            if (keyType == t) {
                return true;
            }
        }
        return false;
    }

    /**
     * A KeyObject reports its own single type; null tells keyTypes to fall back to interface-based
     * classification.
     */
    public static int[] keyTypesLookup(Object key) {
        if (key instanceof KeyObject) {
            return new int[] { ((KeyObject)key).getKeyType() };
        } else {
            return null;
        }
    }

    /**
     * The lookup result wins when present; otherwise the key's Java interface decides.
     */
    public static int[] keyTypes(Object key) {
        if (useKeyTypeLookup) {
            int[] keyTypes = keyTypesLookup(key);
            if (keyTypes != null) {
                return keyTypes;
            }
        }
        return keyTypesUnspecific(key);
    }

    /**
     * Both null and unrecognized objects map to NOT_SPECIFIED rather than throwing.
     */
    public static int[] keyTypesUnspecific(Object key) {
        if (key == null) {
            return new int[] { KeyTypes.NOT_SPECIFIED };

        } else if (key instanceof PrivateKey) {
            return keyTypesPrivateKey();

        } else if (key instanceof PublicKey) {
            return keyTypesPublicKey();

        } else if (key instanceof SecretKey) {
            return keyTypesSecretKey();

        } else if (key instanceof Certificate) {
            return keyTypesCertificate();

        } else {
            return new int[] { KeyTypes.NOT_SPECIFIED };
        }
    }

    /**
     * The plain type is always first and the extensions follow; for example, with only EKA support
     * the list is {PRIVATE_KEY, EKA_PRIVATE_KEY}.
     */
    public static int[] keyTypesPrivateKey() {
        if (Eka.hasEkaSupport && Rks.hasRksSupport) {
            return new int[] { KeyTypes.PRIVATE_KEY, KeyTypes.EKA_PRIVATE_KEY, KeyTypes.RKS_PRIVATE_KEY };
        }
        if (Eka.hasEkaSupport) {
            return new int[] { KeyTypes.PRIVATE_KEY, KeyTypes.EKA_PRIVATE_KEY };
        }
        if (Rks.hasRksSupport) {
            return new int[] { KeyTypes.PRIVATE_KEY, KeyTypes.RKS_PRIVATE_KEY };
        }
        return new int[] { KeyTypes.PRIVATE_KEY };
    }

    public static int[] keyTypesPublicKey() {
        return new int[] { KeyTypes.PUBLIC_KEY };
    }

    public static int[] keyTypesSecretKey() {
        return new int[] { KeyTypes.SECRET_KEY };
    }

    public static int[] keyTypesCertificate() {
        return new int[] { KeyTypes.CERTIFICATE };
    }

    public static int[] keyTypesDataObject() {
        return new int[] { KeyTypes.DATA_OBJECT };
    }

    /**
     * Same scheme as keyTypesPrivateKey: KEY_PAIR first, then EKA and RKS pairs as supported.
     */
    public static int[] keyTypesKeyPair() {
        if (Eka.hasEkaSupport && Rks.hasRksSupport) {
            return new int[] { KeyTypes.KEY_PAIR, KeyTypes.EKA_KEY_PAIR, KeyTypes.RKS_KEY_PAIR };
        }
        if (Eka.hasEkaSupport) {
            return new int[] { KeyTypes.KEY_PAIR, KeyTypes.EKA_KEY_PAIR };
        }
        if (Rks.hasRksSupport) {
            return new int[] { KeyTypes.KEY_PAIR, KeyTypes.RKS_KEY_PAIR };
        }
        return new int[] { KeyTypes.KEY_PAIR };
    }

    /**
     * Certificates and data objects are never included. The order here decides which type
     * getKeyType prefers when an alias matches several.
     */
    public static int[] keyTypesKeys() {
        if (Eka.hasEkaSupport && Rks.hasRksSupport) {
            return new int[] {
                    KeyTypes.PRIVATE_KEY, KeyTypes.EKA_PRIVATE_KEY, KeyTypes.RKS_PRIVATE_KEY,
                    KeyTypes.SECRET_KEY,
                    KeyTypes.PUBLIC_KEY,
                    KeyTypes.KEY_PAIR, KeyTypes.EKA_KEY_PAIR, KeyTypes.RKS_KEY_PAIR };
        }
        if (Eka.hasEkaSupport) {
            return new int[] {
                    KeyTypes.PRIVATE_KEY, KeyTypes.EKA_PRIVATE_KEY,
                    KeyTypes.SECRET_KEY,
                    KeyTypes.PUBLIC_KEY,
                    KeyTypes.KEY_PAIR, KeyTypes.EKA_KEY_PAIR };
        }
        if (Rks.hasRksSupport) {
            return new int[] {
                    KeyTypes.PRIVATE_KEY, KeyTypes.RKS_PRIVATE_KEY,
                    KeyTypes.SECRET_KEY,
                    KeyTypes.PUBLIC_KEY,
                    KeyTypes.KEY_PAIR, KeyTypes.RKS_KEY_PAIR };
        }
        return new int[] {
                KeyTypes.PRIVATE_KEY,
                KeyTypes.SECRET_KEY,
                KeyTypes.PUBLIC_KEY,
                KeyTypes.KEY_PAIR };
    }

    /**
     * Tries each type in order and returns the first callback result that does not throw
     * PrimusProviderException; any other exception stops the loop at once. If every type fails,
     * the first exception is thrown with later ones attached as suppressed. For types {A, B, C}
     * where A and B throw and C returns x, x is returned and both exceptions are dropped.
     */
    public static <T> T iterate(int[] keyTypes, KeyTypeIterationCallback<T> callback) {
        if (keyTypes == null) {
            throw new IllegalArgumentException("null type list");
        }
        if (keyTypes.length == 0) {
            throw new IllegalArgumentException("empty type list");
        }
        if (callback == null) {
            throw new IllegalArgumentException("null callback");
        }
        PrimusProviderException firstException = null;
        for (int keyType : keyTypes) {
            try {
                return callback.call(keyType);
            } catch (PrimusProviderException e) {
                if (firstException == null) {
                    firstException = e;
                } else {
                    AddSuppressed.addSuppressed(firstException, e);
                }
            }
        }
        if (firstException != null) {
            throw firstException;
        } else {
            throw new IllegalStateException("empty types list");
        }
    }

    /**
     * Invoked once per candidate type by iterate; throwing PrimusProviderException moves iterate
     * on to the next type.
     */
    public interface KeyTypeIterationCallback<T> {
        T call(int keyType);
    }

    public static int getKeyType(KeyReference keyReference) {
        return getKeyType(keyReference, null);
    }

    public static int getKeyType(KeyReference keyReference, int[] proposedKeyTypes) {
        return getKeyType(keyReference, proposedKeyTypes, null);
    }

    /**
     * Null proposals default to keyTypesKeys() and a null transport to the shared one, and a new
     * PrimusKeyStoreSpi is built on each call. The outer loop runs over the proposals, so proposal
     * order decides, not alias order. If the aliases report SECRET_KEY and PRIVATE_KEY, the
     * default list returns PRIVATE_KEY. The result is -1 when no alias info exists or none
     * matches.
     */
    public static int getKeyType(KeyReference keyReference, int[] proposedKeyTypes, Transport transport) {
        if (proposedKeyTypes == null) {
            proposedKeyTypes = KeyTypes.keyTypesKeys();
        }
        if (transport == null) {
            transport = SharedTransport.getSharedTransport();
        }
        List<KeyStoreAliasInfo> aliasInfos = new PrimusKeyStoreSpi(transport).getAliasInfos(keyReference);
        if (aliasInfos != null) {
            for (int proposedKeyType : proposedKeyTypes) {
                for (KeyStoreAliasInfo aliasInfo : aliasInfos) {
                    if (aliasInfo.type == proposedKeyType) {
                        return aliasInfo.type;
                    }
                }
            }
        }
        return -1;
    }

    public static int[] getKeyTypeOrAll(KeyReference keyReference) {
        return getKeyTypeOrAll(keyReference, null);
    }

    public static int[] getKeyTypeOrAll(KeyReference keyReference, int[] proposedKeyTypes) {
        return getKeyTypeOrAll(keyReference, proposedKeyTypes, null);
    }

    /**
     * A -1 from getKeyType widens to the full keyTypesKeys() list, not to the caller's proposals;
     * otherwise a single-element array is returned.
     */
    public static int[] getKeyTypeOrAll(KeyReference keyReference, int[] proposedKeyTypes, Transport transport) {
        int singleKeyType = getKeyType(keyReference, proposedKeyTypes, transport);
        return singleKeyType == -1 ? KeyTypes.keyTypesKeys() : new int[] { singleKeyType };
    }
}
