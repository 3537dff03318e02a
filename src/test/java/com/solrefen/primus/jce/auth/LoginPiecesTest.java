/*
 * Checks the client and HSM sides of the login against each other and round-trips the IES helpers
 * with software keys. ChapLogin and PasswordHash must derive the same 32-byte hash from a char
 * array, a string or UTF-8 bytes. A response from ChapLogin.sign must match Sign.sign only for the
 * right password and salt order. The IES tests cover tampering, a wrong recipient key, several
 * MAC, output order and receive-mode settings, and ChunkingGcm giving different output for equal
 * input when no random is passed.
 */
package com.solrefen.primus.jce.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrefen.primus.jce.PrimusIes;
import com.solrefen.primus.jce.ies.ChunkingGcm;
import com.solrefen.primus.jce.ies.ECies;
import com.solrefen.primus.jce.ies.ECiesStr;
import com.solrefen.primus.jce.ies.ECieska;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class LoginPiecesTest {

    /**
     * Four fixed bytes used as the signed magic and, later, as the plaintext to chunk.
     */
    private static final byte[] MAGIC = {0x11, 0x22, 0x33, 0x44};

    @Test
    void clientAndHsmAgreeOnPasswordHashAndSignaturesOnlyForTheRightPassword() {
        byte[] serverSalt = ChapLogin.generateLocalSalt();
        byte[] clientSalt = ChapLogin.generateLocalSalt();
        // client: typed password as chars; HSM: stored password as a string
        byte[] clientHash = ChapLogin.passwordHash("pass phrase ä".toCharArray());
        // The non-ASCII letter makes the match depend on both sides encoding the text the same
        // way, which the UTF-8 byte overload below confirms.
        byte[] hsmHash = PasswordHash.getPasswordHash("pass phrase ä");
        assertArrayEquals(hsmHash, clientHash);
        assertArrayEquals(hsmHash, PasswordHash.getPasswordHash("pass phrase ä".getBytes(StandardCharsets.UTF_8)));
        assertEquals(32, hsmHash.length);

        byte[] clientResponse = ChapLogin.sign(clientHash, MAGIC, serverSalt, clientSalt);
        // diffs returning 0 is treated as a match and any other value as a mismatch.
        assertEquals(0, Credentials.diffs(Sign.sign(hsmHash, MAGIC, serverSalt, clientSalt), clientResponse));

        byte[] wrongHash = ChapLogin.passwordHash("pass phrase a".toCharArray());
        byte[] wrongResponse = ChapLogin.sign(wrongHash, MAGIC, serverSalt, clientSalt);
        assertNotEquals(0, Credentials.diffs(Sign.sign(hsmHash, MAGIC, serverSalt, clientSalt), wrongResponse));
        // salts and magic are signed too: swapped salts do not verify
        assertNotEquals(0, Credentials.diffs(ChapLogin.sign(clientHash, MAGIC, clientSalt, serverSalt), clientResponse));
    }

    @Test
    void iesRoundTripWithSoftwareKeys() throws Exception {
        PrimusIes sender = new PrimusIes(PrimusIes.Mode.DER);
        KeyPair recipient = sender.generateKeyPair();
        sender.initKey(recipient.getPublic()); // ephemeral sender key
        sender.initMode(Cipher.ENCRYPT_MODE);
        byte[] plain = "a secret for the recipient".getBytes(StandardCharsets.US_ASCII);
        byte[] encrypted = sender.doFinal(plain);
        // ISO-8859-1 maps each byte to one char, so the check sees every byte; it only shows the
        // plaintext does not appear verbatim.
        assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("secret"));

        assertArrayEquals(plain, decrypt(recipient, encrypted));
        byte[] tampered = encrypted.clone();
        // Flipping the lowest bit of the last byte must make decryption fail rather than return
        // altered plaintext.
        tampered[tampered.length - 1] ^= 1;
        assertThrows(RuntimeException.class, () -> decrypt(recipient, tampered));
        KeyPair other = new PrimusIes(PrimusIes.Mode.DER).generateKeyPair();
        // Any exception is accepted for a key pair the message was not encrypted to.
        assertThrows(Exception.class, () -> decrypt(other, encrypted));
    }

    @Test
    void iesWithACipherDecryptsInUnwrapModeWithoutAMacAndWithTwoMacCopies() throws Exception {
        KeyPair keys = ECieska.generateDefaultKeyPair();
        byte[] plain = "a secret for the recipient".getBytes(StandardCharsets.US_ASCII);
        // Each pair is a sender at index 0 and a receiver at index 1 of the same class, set up
        // alike except for mode. Three settings run: HMACSHA256 with order "om" received in
        // UNWRAP_MODE, no MAC in DECRYPT_MODE, and HMACSHA256 with order "omm" in DECRYPT_MODE.
        for (ECies[] pair : new ECies[][] {{new ECies(), new ECies()}, {new ECiesStr(), new ECiesStr()}}) {
            for (Object[] setting : new Object[][] {{"HMACSHA256", "om", Cipher.UNWRAP_MODE},
                    {null, "om", Cipher.DECRYPT_MODE}, {"HMACSHA256", "omm", Cipher.DECRYPT_MODE}}) {
                for (int i = 0; i < 2; i++) {
                    // Both ends get the same private and public key, so one key pair serves as
                    // sender and recipient.
                    pair[i].initKeys(keys.getPrivate(), keys.getPublic());
                    pair[i].initCipher("AES/CBC/PKCS5Padding");
                    pair[i].setMacMode((String) setting[0]);
                    pair[i].setOutputOrder((String) setting[1]);
                    pair[i].initMode(i == 0 ? Cipher.ENCRYPT_MODE : (Integer) setting[2]);
                }
                assertArrayEquals(plain, pair[1].crypt(pair[0].crypt(plain)));
            }
        }
    }

    @Test
    void chunkingWithoutAGivenRandomEncryptsEachStreamUnderFreshIvs() throws Exception {
        ChunkingGcm chunker = new ChunkingGcm();
        // The same key and input are encrypted twice, so the two outputs can differ only through
        // randomness the chunker picks itself.
        chunker.init(16, (SecureRandom) null);
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        ByteArrayOutputStream first = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
        chunker.encrypt(new ByteArrayInputStream(MAGIC), first, key);
        chunker.encrypt(new ByteArrayInputStream(MAGIC), second, key);
        assertFalse(Arrays.equals(first.toByteArray(), second.toByteArray()));
    }

    private static byte[] decrypt(KeyPair keys, byte[] encrypted) throws GeneralSecurityException {
        // A new instance in the sender's DER mode decrypts with the given pair; doFinal throws
        // when decryption fails.
        PrimusIes recipient = new PrimusIes(PrimusIes.Mode.DER);
        recipient.initKeys(keys);
        recipient.initMode(Cipher.DECRYPT_MODE);
        return recipient.doFinal(encrypted);
    }
}
