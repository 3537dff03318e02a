/*
 * Builds a fixed catalogue of signature algorithms, each known by a primary name plus optional
 * alias strings and tied to an HsmMethods value and a label string. Every public int comes from
 * constructing a CommandId with those values and the shared registry, keeping only its getHash()
 * result. The three static methods at the end answer lookups purely through that registry: name by
 * hash, constant by string key, and the full command collection. All of this runs during static
 * initialisation, so every CommandId has been constructed against the registry before any lookup
 * method can execute.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.util.Collection;

/**
 * All members are static, so the class is used through its name and never needs an instance.
 */
public class SignatureAlgorithmsX {

    /**
     * Must stay textually above every constant: Java runs static field initialisers in source
     * order, so moving this below them would pass null into each CommandId constructor.
     */
    private static final CommandIdRegistry registry = new CommandIdRegistry(0);
         
    /**
     * Each entry has the same shape: primary name, alias array, HsmMethods value, label string,
     * registry. The field keeps getHash()'s int, not the CommandId itself. Because the initialiser
     * is a method call, these fields are not compile-time constants and cannot be used as switch
     * case labels.
     */
    public static final int metEcDsaNone =  new CommandId("NONEwithECDSA" ,
            new String[]{"EC_DSA_NONE"}, 
            HsmMethods.metEcDsaNone, "metEcDsaNone",
            registry).getHash();
         
    /**
     * Dotted identifiers appear twice, once bare and once with an "OID." prefix, so both spellings
     * are listed as separate alias strings rather than one being derived from the other. The short
     * alias ECDSA is also attached to this SHA-1 entry.
     */
    public static final int metEcDsaSha1160 =  new CommandId("SHA1withECDSA" ,
            new String[]{"EC_DSA_SHA_1_160","ECDSAwithSHA1","ECDSA","1.2.840.10045.4.1","OID.1.2.840.10045.4.1","1.3.36.3.3.2.1","OID.1.3.36.3.3.2.1"}, 
            HsmMethods.metEcDsaSha1160, "metEcDsaSha1160",
            registry).getHash();
    
    public static final int metEcDsaSha2224 =  new CommandId("SHA224withECDSA" ,
            new String[]{"EC_DSA_SHA_2_224","SHA224/ECDSA","1.2.840.10045.4.3.1","OID.1.2.840.10045.4.3.1"}, 
            HsmMethods.metEcDsaSha2224, "metEcDsaSha2224",
            registry).getHash();
         
    public static final int metEcDsaSha2256 =  new CommandId("SHA256withECDSA" ,
            new String[]{"EC_DSA_SHA_2_256","SHA256/ECDSA","1.2.840.10045.4.3.2","OID.1.2.840.10045.4.3.2"}, 
            HsmMethods.metEcDsaSha2256, "metEcDsaSha2256",
            registry).getHash();
         
    public static final int metEcDsaSha2384 =  new CommandId("SHA384withECDSA" ,
            new String[]{"EC_DSA_SHA_2_384","SHA384/ECDSA","1.2.840.10045.4.3.3","OID.1.2.840.10045.4.3.3"}, 
            HsmMethods.metEcDsaSha2384, "metEcDsaSha2384",
            registry).getHash();
         
    public static final int metEcDsaSha2512 =  new CommandId("SHA512withECDSA" ,
            new String[]{"EC_DSA_SHA_2_512","SHA512/ECDSA","1.2.840.10045.4.3.4","OID.1.2.840.10045.4.3.4"}, 
            HsmMethods.metEcDsaSha2512, "metEcDsaSha2512",
            registry).getHash();
         

         
    /**
     * The primary name runs digest family and size together (SHA3224withECDSA), while the
     * hyphenated SHA3-224withECDSA appears only as an alias.
     */
    public static final int metEcDsaSha3224 =  new CommandId("SHA3224withECDSA" ,
            new String[]{"EC_DSA_SHA_3_224", "SHA3-224withECDSA","SHA3-224/ECDSA","2.16.840.1.101.3.4.3.9","OID.2.16.840.1.101.3.4.3.9"}, 
            HsmMethods.metEcDsaSha3224, "metEcDsaSha3224",
            registry).getHash();
         
    public static final int metEcDsaSha3256 =  new CommandId("SHA3256withECDSA" ,
            new String[]{"EC_DSA_SHA_3_256", "SHA3-256withECDSA","SHA3-256/ECDSA","2.16.840.1.101.3.4.3.10","OID.2.16.840.1.101.3.4.3.10"}, 
            HsmMethods.metEcDsaSha3256, "metEcDsaSha3256",
            registry).getHash();
         
    public static final int metEcDsaSha3384 =  new CommandId("SHA3384withECDSA" ,
            new String[]{"EC_DSA_SHA_3_384","SHA3-384withECDSA","SHA3-384/ECDSA","2.16.840.1.101.3.4.3.11","OID.2.16.840.1.101.3.4.3.11"}, 
            HsmMethods.metEcDsaSha3384, "metEcDsaSha3384",
            registry).getHash();
         
    public static final int metEcDsaSha3512 =  new CommandId("SHA3512withECDSA" ,
            new String[]{"EC_DSA_SHA_3_512","SHA3-512withECDSA","SHA3-512/ECDSA","2.16.840.1.101.3.4.3.12","OID.2.16.840.1.101.3.4.3.12"}, 
            HsmMethods.metEcDsaSha3512, "metEcDsaSha3512",
            registry).getHash();
         
    /**
     * The primary name is the generic EdDSA, with ed25519 and a dotted identifier as aliases. The
     * pre-hashed EdDSA variants are separate entries further down under their own names.
     */
    public static final int metEd25519 =  new CommandId("EdDSA" ,
           new String[]{"ed25519", "1.3.101.112", "OID.1.3.101.112"}, 
            HsmMethods.metEd25519, "metEd25519",
            registry).getHash();
    /**
     * Each Keccak entry carries only an underscore-style alias, with no dotted identifier.
     */
    public static final int metEcDsaKeccak224 =  new CommandId("KECCAK224withECDSA" ,
            new String[]{"EC_DSA_KECCAK_224"}, 
            HsmMethods.metEcDsaKeccak224, "metEcDsaKeccak224",
            registry).getHash();
    public static final int metEcDsaKeccak256 =  new CommandId("KECCAK256withECDSA" ,
            new String[]{"EC_DSA_KECCAK_256"}, 
            HsmMethods.metEcDsaKeccak256, "metEcDsaKeccak256",
            registry).getHash();
    public static final int metEcDsaKeccak384 =  new CommandId("KECCAK384withECDSA" ,
            new String[]{"EC_DSA_KECCAK_384"}, 
            HsmMethods.metEcDsaKeccak384, "metEcDsaKeccak384",
            registry).getHash();
    public static final int metEcDsaKeccak512 =  new CommandId("KECCAK512withECDSA" ,
            new String[]{"EC_DSA_KECCAK_512"}, 
            HsmMethods.metEcDsaKeccak512, "metEcDsaKeccak512",
            registry).getHash();
    
    /**
     * Unlike its hash-and-sign neighbours, this entry is registered under ISS_KERL, with ISS as
     * its single alias.
     */
    public static final int metIssKerl =  new CommandId("ISS_KERL" ,
            new String[]{"ISS"}, 
            HsmMethods.metIssKerl, "metIssKerl",
            registry).getHash();    
    
    /**
     * The HsmMethods member and label are metRsaSha1Pkcs160, not this field's name metRsaSha1160.
     * Searching for either name alone will miss the other.
     */
    public static final int metRsaSha1160 =  new CommandId("SHA1withRSA" ,
            new String[]{"RSAwithSHA1","SHA1withRSAEncryption","SHA1/RSA","1.2.840.113549.1.1.5","OID.1.2.840.113549.1.1.5","1.3.14.3.2.29","OID.1.3.14.3.2.29"}, 
            HsmMethods.metRsaSha1Pkcs160, "metRsaSha1Pkcs160",
            registry).getHash();
    
    /**
     * The bare alias DSA is listed here, just as ECDSA is listed on SHA1withECDSA, so both short
     * names are attached to SHA-1 variants.
     */
    public static final int metDsaSha1160 = new CommandId("SHA1withDSA",
            new String[]{"DSAwithSHA1", "SHA/DSA","DSA","1.2.840.10040.4.3","OID.1.2.840.10040.4.3","1.2.840.10040.4.1","OID.1.2.840.10040.4.1","1.3.14.3.2.27","OID.1.3.14.3.2.27"},
            HsmMethods.metDsaSha1160, "metDsaSha1160",
            registry).getHash();
    
     /**
      * Uses the constructor form without an alias array, so NONESHA1withRSA is the only key string
      * supplied for this entry.
      */
     public static final int metRsaNoneSha1Pkcs160 = new CommandId("NONESHA1withRSA",
            HsmMethods.metRsaNoneSha1Pkcs160, "metRsaNoneSha1Pkcs160",
            registry).getHash();
    
    /**
     * The field name metRsaPss1 differs from its label metRsaSha1Pss160. Four PSS spellings are
     * supplied as aliases.
     */
    public static final int metRsaPss1 = new CommandId("SHA1withRSA/PSS",
            new String[]{"RSApaddingPSSwithSHA1", "SHA1withRSAandMGF1/PSS", "SHA1WITHRSAANDMGF1", "SHA1withRSASSA-PSS"}, 
            HsmMethods.metRsaSha1Pss160, "metRsaSha1Pss160",
            registry).getHash();
    
    /**
     * No alias array; BLS is the only name supplied.
     */
    public static final int metBls =  new CommandId("BLS" ,
            HsmMethods.metBls, "metBls",
            registry).getHash();
         
    /**
     * The SHA-3 PSS aliases include the joined form (SHA3224), the hyphenated form (SHA3-224) and
     * an upper-case WITHRSAANDMGF1 form, each written out as a distinct string.
     */
    public static final int metRsaSha3Pss224 =  new CommandId("SHA3224withRSA/PSS" ,
            new String[]{"SHA3-224withRSA/PSS","RSApaddingPSSwithSHA3224","SHA3224withRSAandMGF1/PSS","SHA3-224WITHRSAANDMGF1","SHA3-224withRSASSA-PSS"}, 
            HsmMethods.metRsaSha3Pss224, "metRsaSha3Pss224",
            registry).getHash();
         
    public static final int metRsaSha3Pss256 =  new CommandId("SHA3256withRSA/PSS" ,
            new String[]{"SHA3-256withRSA/PSS","RSApaddingPSSwithSHA3256","SHA3256withRSAandMGF1/PSS","SHA3-256WITHRSAANDMGF1","SHA3-256withRSASSA-PSS"}, 
            HsmMethods.metRsaSha3Pss256, "metRsaSha3Pss256",
            registry).getHash();
         
    public static final int metRsaSha3Pss384 =  new CommandId("SHA3384withRSA/PSS" ,
            new String[]{"SHA3-384withRSA/PSS","RSApaddingPSSwithSHA3384","SHA3384withRSAandMGF1/PSS","SHA3-384WITHRSAANDMGF1","SHA3-384withRSASSA-PSS"}, 
            HsmMethods.metRsaSha3Pss384, "metRsaSha3Pss384",
            registry).getHash();
         
    public static final int metRsaSha3Pss512 =  new CommandId("SHA3512withRSA/PSS" ,
            new String[]{"SHA3-512withRSA/PSS","RSApaddingPSSwithSHA3512","SHA3512withRSAandMGF1/PSS","SHA3-512WITHRSAANDMGF1","SHA3-512withRSASSA-PSS"}, 
            HsmMethods.metRsaSha3Pss512, "metRsaSha3Pss512",
            registry).getHash();
         
    /**
     * Unlike the PSS entries above, these PKCS entries also list dotted identifiers in both bare
     * and "OID."-prefixed form.
     */
    public static final int metRsaSha3Pkcs224 =  new CommandId("SHA3224withRSA" ,
            new String[]{"RSApaddingPKCSwithSHA3224","SHA3224withRSApaddingPKCS","SHA3-224withRSAEncryption","SHA3-224withRSA","SHA3-224/RSA","2.16.840.1.101.3.4.3.13","OID.2.16.840.1.101.3.4.3.13"}, 
            HsmMethods.metRsaSha3Pkcs224, "metRsaSha3Pkcs224",
            registry).getHash();
         
    public static final int metRsaSha3Pkcs256 =  new CommandId("SHA3256withRSA" ,
            new String[]{"RSApaddingPKCSwithSHA3256","SHA3256withRSApaddingPKCS","SHA3-256withRSAEncryption","SHA3-256withRSA","SHA3-256/RSA","2.16.840.1.101.3.4.3.14","OID.2.16.840.1.101.3.4.3.14"}, 
            HsmMethods.metRsaSha3Pkcs256, "metRsaSha3Pkcs256",
            registry).getHash();
         
    public static final int metRsaSha3Pkcs384 =  new CommandId("SHA3384withRSA" ,
            new String[]{"RSApaddingPKCSwithSHA3384","SHA3384withRSApaddingPKCS","SHA3-384withRSAEncryption","SHA3-384withRSA","SHA3-384/RSA","2.16.840.1.101.3.4.3.15","OID.2.16.840.1.101.3.4.3.15"}, 
            HsmMethods.metRsaSha3Pkcs384, "metRsaSha3Pkcs384",
            registry).getHash();
         
    public static final int metRsaSha3Pkcs512 =  new CommandId("SHA3512withRSA" ,
            new String[]{"RSApaddingPKCSwithSHA3512","SHA3512withRSApaddingPKCS","SHA3-512withRSAEncryption","SHA3-512withRSA","SHA3-512/RSA","2.16.840.1.101.3.4.3.16","OID.2.16.840.1.101.3.4.3.16"}, 
            HsmMethods.metRsaSha3Pkcs512, "metRsaSha3Pkcs512",
            registry).getHash();
         
    /**
     * The NONE entries from here through NONESHA1withRSA/PSS all use the alias-free constructor,
     * so each supplies only its primary name. The field name puts Pss before Sha3, while the label
     * puts Sha3 first (metRsaNoneSha3Pss224).
     */
    public static final int metRsaNonePssSha3224 =  new CommandId("NONESHA3224withRSA/PSS" ,
            HsmMethods.metRsaNoneSha3Pss224, "metRsaNoneSha3Pss224",
            registry).getHash();
         
    public static final int metRsaNonePssSha3256 =  new CommandId("NONESHA3256withRSA/PSS" ,
            HsmMethods.metRsaNoneSha3Pss256, "metRsaNoneSha3Pss256",
            registry).getHash();
         
    public static final int metRsaNonePssSha3384 =  new CommandId("NONESHA3384withRSA/PSS" ,
            HsmMethods.metRsaNoneSha3Pss384, "metRsaNoneSha3Pss384",
            registry).getHash();
         
    public static final int metRsaNonePssSha3512 =  new CommandId("NONESHA3512withRSA/PSS" ,
            HsmMethods.metRsaNoneSha3Pss512, "metRsaNoneSha3Pss512",
            registry).getHash();
         
    /**
     * The field names here read NoneSha3Pkcs, matching their labels, unlike the PSS block just
     * above, where the order differs.
     */
    public static final int metRsaNoneSha3Pkcs224 =  new CommandId("NONESHA3224withRSA" ,
            HsmMethods.metRsaNoneSha3Pkcs224, "metRsaNoneSha3Pkcs224",
            registry).getHash();
         
    public static final int metRsaNoneSha3Pkcs256 =  new CommandId("NONESHA3256withRSA" ,
            HsmMethods.metRsaNoneSha3Pkcs256, "metRsaNoneSha3Pkcs256",
            registry).getHash();
         
    public static final int metRsaNoneSha3Pkcs384 =  new CommandId("NONESHA3384withRSA" ,
            HsmMethods.metRsaNoneSha3Pkcs384, "metRsaNoneSha3Pkcs384",
            registry).getHash();
         
    public static final int metRsaNoneSha3Pkcs512 =  new CommandId("NONESHA3512withRSA" ,
            HsmMethods.metRsaNoneSha3Pkcs512, "metRsaNoneSha3Pkcs512",
            registry).getHash();
         
    /**
     * Declared after the SHA-3 NONE entries rather than beside the SHA-1 ones. Declaration order
     * is the order in which each CommandId is constructed against the registry.
     */
    public static final int metRsaNonePssSha1 =  new CommandId("NONESHA1withRSA/PSS" ,
            HsmMethods.metRsaNoneSha1Pss160, "metRsaNoneSha1Pss160",
            registry).getHash();
         
    /**
     * The alias lists follow the SHA-3 ECDSA pattern: a DSAwith form, the hyphenated names, and a
     * dotted identifier in both forms.
     */
    public static final int metDsaSha3224 =  new CommandId("SHA3224withDSA" ,
            new String[]{"DSAwithSHA3224","SHA3-224withDSA","SHA3-224/DSA","2.16.840.1.101.3.4.3.5","OID.2.16.840.1.101.3.4.3.5"}, 
            HsmMethods.metDsaSha3224, "metDsaSha3224",
            registry).getHash();
         
    public static final int metDsaSha3256 =  new CommandId("SHA3256withDSA" ,
            new String[]{"DSAwithSHA3256","SHA3-256withDSA","SHA3-256/DSA","2.16.840.1.101.3.4.3.6","OID.2.16.840.1.101.3.4.3.6"}, 
            HsmMethods.metDsaSha3256, "metDsaSha3256",
            registry).getHash();
         
    public static final int metDsaSha3384 =  new CommandId("SHA3384withDSA" ,
            new String[]{"DSAwithSHA3384","SHA3-384withDSA","SHA3-384/DSA","2.16.840.1.101.3.4.3.7","OID.2.16.840.1.101.3.4.3.7"}, 
            HsmMethods.metDsaSha3384, "metDsaSha3384",
            registry).getHash();
         
    public static final int metDsaSha3512 =  new CommandId("SHA3512withDSA" ,
            new String[]{"DSAwithSHA3512","SHA3-512withDSA","SHA3-512/DSA","2.16.840.1.101.3.4.3.8","OID.2.16.840.1.101.3.4.3.8"}, 
            HsmMethods.metDsaSha3512, "metDsaSha3512",
            registry).getHash();
         
    /**
     * The pre-hash EdDSA entries carry no aliases, so none of the generic EdDSA entry's alias
     * strings are attached to them.
     */
    public static final int metEddsaPh =  new CommandId("EdDSAPh" ,
            HsmMethods.metEddsaPh, "metEddsaPh",
            registry).getHash();
         
    public static final int metEddsaPhNone =  new CommandId("EdDSAPhNone" ,
            HsmMethods.metEddsaPhNone, "metEddsaPhNone",
            registry).getHash();
         
    /**
     * Last entry. Any constant added after it is still initialised before a static method below
     * runs, because class initialisation completes every static field initialiser before the first
     * static call proceeds.
     */
    public static final int metSchnorrBip0340 =  new CommandId("SchnorrBip0340" ,
            HsmMethods.metSchnorrBip0340, "metSchnorrBip0340",
            registry).getHash();



    /**
     * Takes one of the int values above and delegates to the registry. What comes back for a hash
     * not produced here is decided there.
     */
    public static String getName(int hashCode) {
        return registry.getName(hashCode);
    }
    /**
     * Works in the opposite direction to getName: a name or alias string goes in and an int comes
     * out, to be compared with the fields above.
     */
    public static int getConstant(String key) {
        return registry.getConstant(key);
    }
    /**
     * Exposes the CommandId objects themselves, which is the only way from this class to reach
     * anything besides the stored hashes.
     */
    public static Collection<CommandId> getCommands(){
        return registry.getCommands();
    }
         
}
