/*
 * Exercises quorum-controlled keys against one HsmStandIn started for the whole class.
 * LoggedIn.start brings it up with user quorum, registers the shared PrimusProvider and logs in;
 * LoggedIn.stop logs out, removes the provider and closes it. Keys come from generate, which sets
 * an ambient access policy and preset name and then clears both. policy builds the usual two-blob
 * policy, and approve turns approver indices into signed tokens over an operation's challenge.
 * Each test registers an authorization for a private key with PrimusAuthorization.setAuthorization
 * before the guarded operation, and clear unsets any leftover access policy after every test.
 */
package com.solrefen.primus.stubs.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.PrimusAccess;
import com.solrefen.primus.jce.PrimusAccessGroup;
import com.solrefen.primus.jce.PrimusAccessNamedBlob;
import com.solrefen.primus.jce.PrimusAccessToken;
import com.solrefen.primus.jce.PrimusApprovalToken;
import com.solrefen.primus.jce.PrimusAuthorization;
import com.solrefen.primus.jce.PrimusAuthorizationInsufficientException;
import com.solrefen.primus.jce.PrimusAuthorizationToken;
import com.solrefen.primus.jce.PrimusName;
import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.PrimusSignature;
import com.solrefen.primus.jce.PrimusWrap;
import com.solrefen.primus.jce.spi0.AuthorizationException;
import com.solrefen.primus.jce.spi0.StatusIds;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Quorum access policies and approvals against the stand-in. */
class QuorumJobsTest {

    static {
        // Set in the static initializer, ahead of the first provider use in start, so the broker
        // only ever reads -1; the session tests pass the same value.
        System.setProperty("com.solrefen.primus.jce.AsyncBroker.pingIntervalSeconds", "-1");
    }

    /**
     * Shared by all tests; started in start and closed only through LoggedIn.stop.
     */
    private static HsmStandIn hsm;
    /**
     * Three EC key pairs kept outside the HSM, whose private halves sign approvals in approve;
     * tests name approvers by index 0 to 2.
     */
    private static final KeyPair[] approvers = new KeyPair[3];
    /**
     * Public half of the HSM key named quorum-integrity; getAccess is asked to sign exports with
     * that name, and the first test checks such a signature against this key.
     */
    private static PublicKey integrity;
    /**
     * One instance for the class, because the helpers request services from this object and
     * LoggedIn.stop removes it by its name.
     */
    private static final PrimusProvider primus = new PrimusProvider();

    @BeforeAll
    static void start() throws Exception {
        // Must come before generate, since creating the integrity key needs the login and the
        // configured endpoint.
        hsm = LoggedIn.start(primus, "quorum", "quorum-pw");
        // Approver keys come from the default JDK provider, not primus, so their private keys are
        // local objects that approve can sign with.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        for (int i = 0; i < approvers.length; i++) {
            approvers[i] = g.generateKeyPair();
        }
        // Generated with a null policy, unlike the quorum-guarded keys it later signs exports for.
        integrity = generate("quorum-integrity", null).getPublic(); // signs the exported key attributes
    }

    @AfterAll
    static void stop() {
        LoggedIn.stop(hsm, primus);
    }

    @AfterEach
    void clear() {
        // Runs after every test, so no access policy outlives it, even one set outside generate.
        PrimusAccess.unsetAccess();
    }

    /** A key pair in the HSM, generated under the given access policy (or none). */
    private static KeyPair generate(String name, PrimusAccess access) throws Exception {
        // Defaults to EC; the RSA tests call the three-argument form.
        return generate(name, access, "EC");
    }

    private static KeyPair generate(String name, PrimusAccess access, String alg) throws Exception {
        // Policy and name are ambient state read by the generator; the finally clears both so a
        // failed generation does not pass them on to the next key created.
        PrimusAccess.setAccess(access);
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance(alg, primus);
            // Only EC gets a curve; any other algorithm gets a 2048-bit size, which is what the
            // RSA tests rely on.
            if (alg.equals("EC")) {
                g.initialize(new ECGenParameterSpec("secp256r1"));
            } else {
                g.initialize(2048);
            }
            // Set right before generateKeyPair so the preset name goes to this pair.
            PrimusName.presetName(name);
            return g.generateKeyPair();
        } finally {
            PrimusName.unsetName();
            PrimusAccess.unsetAccess();
        }
    }

    /** Signing needs `quorum` of the three approvers; changing the policy needs all three. */
    private static PrimusAccess policy(int quorum) {
        // The same three approvers back both blobs and only the thresholds differ: policy(2) lets
        // any two of three sign, while ChangeAttributes still needs all 3.
        PublicKey[] pubs = {approvers[0].getPublic(), approvers[1].getPublic(), approvers[2].getPublic()};
        // Signing uses a group named approvers and ChangeAttributes an unnamed one; read-back
        // checks expect Signing at index 0 and ChangeAttributes at index 1.
        return new PrimusAccess(
                new PrimusAccessNamedBlob("Signing", new PrimusAccessToken(0, 0, new PrimusAccessGroup("approvers", pubs, quorum))),
                new PrimusAccessNamedBlob("ChangeAttributes", new PrimusAccessToken(0, 0, new PrimusAccessGroup(pubs, 3))));
    }

    /** The approvals of the given approvers over a challenge. */
    private static PrimusAuthorization approve(byte[] challenge, int... who) {
        // One token per listed index, duplicates included: approve(c, 0, 0) yields two tokens from
        // approver 0, which the first test shows counts only once.
        PrimusAuthorizationToken[] tokens = new PrimusAuthorizationToken[who.length];
        for (int i = 0; i < who.length; i++) {
            PrivateKey priv = approvers[who[i]].getPrivate();
            // Each token is an ECDSA signature over the challenge by that approver, carrying the
            // public key that is looked up in the policy group.
            tokens[i] = new PrimusAuthorizationToken(challenge, "SHA256withECDSA", priv, approvers[who[i]].getPublic());
        }
        return new PrimusAuthorization(tokens);
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        // Asks primus explicitly so the HSM does the signing and enforces the authorization
        // registered for the key.
        Signature s = Signature.getInstance("SHA256withECDSA", primus);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    @Test
    void policyKeyReadBackAndApprovedSign() throws Exception {
        // a delay of one minute given in microseconds stays one minute
        assertEquals(60_000, new PrimusAccessToken(60_000_000, TimeUnit.MICROSECONDS, 0, TimeUnit.SECONDS).getDelay());
        // Quorum 2: two distinct group members must approve a signature.
        PrimusAccess access = policy(2);
        KeyPair kp = generate("quorum-key", access);

        // Exports the key's policy signed by the HSM key named quorum-integrity; that signature is
        // fetched afterwards through PrimusSignature.getSignature.
        PrimusAccess read = PrimusAccess.getAccess(kp.getPrivate(), "quorum-integrity", "SHA256withECDSA");
        assertEquals(2, read.getBlobs().length);
        // Blobs are compared by position, so getAccess must return them in the order policy built
        // them.
        assertArrayEquals(access.getBlob("Signing").getTokens(), read.getBlobs()[0].getTokens());
        assertArrayEquals(access.getBlob("ChangeAttributes").getTokens(), read.getBlobs()[1].getTokens());
        // the export is signed by the integrity key
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(integrity);
        // The signature covers the raw encoded export, not the parsed blobs.
        v.update(read.getUnderlyingEncoded());
        assertTrue(v.verify(PrimusSignature.getSignature().getEncoding()));

        byte[] data = "pay 100 to Bob".getBytes(StandardCharsets.UTF_8);
        // The challenge binds operation and data, so approvals over it cover signing this exact
        // message only.
        byte[] challenge = PrimusApprovalToken.generateChallenge(PrimusApprovalToken.OPERATION_SIGN, data);
        // the same approver twice counts once: too few
        PrimusAuthorization.setAuthorization(kp.getPrivate(), approve(challenge, 0, 0));
        assertThrows(PrimusAuthorizationInsufficientException.class, () -> sign(kp.getPrivate(), data));
        // a signature by a key outside the group does not count either
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair stranger = g.generateKeyPair();
        // Combines approver 1 with a stranger's token; only one group member remains, below quorum
        // 2.
        PrimusAuthorization.setAuthorization(kp.getPrivate(), new PrimusAuthorization(approve(challenge, 1),
                new PrimusAuthorization(new PrimusAuthorizationToken(challenge, "SHA256withECDSA", stranger.getPrivate(), stranger.getPublic()))));
        assertThrows(PrimusAuthorizationInsufficientException.class, () -> sign(kp.getPrivate(), data));

        // Approvers 0 and 2 are two distinct members, meeting quorum 2; this authorization
        // replaces the earlier insufficient ones.
        PrimusAuthorization.setAuthorization(kp.getPrivate(), approve(challenge, 0, 2));
        byte[] sig = sign(kp.getPrivate(), data);
        // v uses the default JDK provider, so the HSM's output must be an ordinary ECDSA signature
        // over data.
        v.initVerify(kp.getPublic());
        v.update(data);
        assertTrue(v.verify(sig));
    }

    @Test
    void modifyPolicyNeedsItsOwnQuorum() throws Exception {
        // Signing needs all three approvers here, and ChangeAttributes always does under policy.
        KeyPair kp = generate("quorum-modify", policy(3));
        // Target policy: Signing drops to one approver, ChangeAttributes stays at three.
        PrimusAccess relaxed = policy(1);
        // A modify challenge is computed over the payload of the new policy, so these approvals
        // cover only this particular change.
        byte[] challenge = PrimusApprovalToken.generateChallenge(PrimusApprovalToken.OPERATION_MODIFY,
                PrimusAccess.getModifyAccessPayload(relaxed));

        // Two approvals fall short of the three that ChangeAttributes requires.
        PrimusAuthorization.setAuthorization(kp.getPrivate(), approve(challenge, 0, 1));
        // modifyAccess hands on the HSM's refusal as the plain authorization error
        AuthorizationException e = assertThrows(AuthorizationException.class, () -> modify(kp, relaxed));
        // An unmet quorum comes back as EXTENDED_KEY_ATTRIBUTES_TOKEN_NOT_FOUND, the same status
        // the unwrap test expects.
        assertEquals(StatusIds.EXTENDED_KEY_ATTRIBUTES_TOKEN_NOT_FOUND, e.getStatus());

        // All three approvers meet the ChangeAttributes quorum, so the change is applied.
        PrimusAuthorization.setAuthorization(kp.getPrivate(), approve(challenge, 0, 1, 2));
        PrimusAccess.modifyAccess(kp.getPrivate(), relaxed);
        PrimusAccess read = PrimusAccess.getAccess(kp.getPrivate(), "quorum-integrity", "SHA256withECDSA");
        // Only the Signing blob is compared, the part whose threshold moved from 3 to 1.
        assertArrayEquals(relaxed.getBlob("Signing").getTokens(), read.getBlobs()[0].getTokens());

        // one approval now suffices for signing
        byte[] data = "one is enough".getBytes(StandardCharsets.UTF_8);
        // Approver 1 alone now authorizes the signature under the relaxed quorum of 1.
        PrimusAuthorization.setAuthorization(kp.getPrivate(),
                approve(PrimusApprovalToken.generateChallenge(PrimusApprovalToken.OPERATION_SIGN, data), 1));
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(kp.getPublic());
        v.update(data);
        assertTrue(v.verify(sign(kp.getPrivate(), data)));

        // a policy change that needs no approval goes without an authorization
        PublicKey[] pubs = {approvers[0].getPublic()};
        // A ChangeAttributes quorum of 0 over a one-key group asks for no approvals, so modify
        // below runs with no authorization registered for this key.
        KeyPair free = generate("quorum-free", new PrimusAccess(
                new PrimusAccessNamedBlob("Signing", new PrimusAccessToken(0, 0, new PrimusAccessGroup(pubs, 1))),
                new PrimusAccessNamedBlob("ChangeAttributes", new PrimusAccessToken(0, 0, new PrimusAccessGroup(pubs, 0)))));
        modify(free, relaxed);
        read = PrimusAccess.getAccess(free.getPrivate(), "quorum-integrity", "SHA256withECDSA");
        assertArrayEquals(relaxed.getBlob("Signing").getTokens(), read.getBlobs()[0].getTokens());
    }

    @Test
    void approvedDecryptAndBlockUnblock() throws Exception {
        // One token object serves both the Block and Unblock blobs, each with quorum 1.
        PublicKey[] pubs = {approvers[0].getPublic(), approvers[1].getPublic(), approvers[2].getPublic()};
        PrimusAccessToken one = new PrimusAccessToken(0, 0, new PrimusAccessGroup(pubs, 1));
        // RSA, so generate picks 2048 bits; decryption is approved below with OPERATION_SIGN
        // challenges and two approvers, matching the Signing quorum of 2.
        KeyPair kp = generate("quorum-rsa", new PrimusAccess(
                new PrimusAccessNamedBlob("Signing", new PrimusAccessToken(0, 0, new PrimusAccessGroup(pubs, 2))),
                new PrimusAccessNamedBlob("Block", one), new PrimusAccessNamedBlob("Unblock", one)), "RSA");
        byte[] secret = "the vault code".getBytes(StandardCharsets.UTF_8);
        // Encryption uses the JDK provider and the public key; only decryption needs the HSM and
        // its approvals.
        Cipher enc = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        enc.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        byte[] ct = enc.doFinal(secret);
        // The challenge is built over the ciphertext, so these approvals cover decrypting exactly
        // ct.
        byte[] challenge = PrimusApprovalToken.generateChallenge(PrimusApprovalToken.OPERATION_SIGN, ct);
        PrimusAuthorization.setAuthorization(kp.getPrivate(), approve(challenge, 0, 1));
        assertArrayEquals(secret, decrypt(kp.getPrivate(), ct));

        // Block challenges carry no data; approver 2 alone meets the Block quorum of 1.
        PrimusAuthorization.setAuthorization(kp.getPrivate(),
                approve(PrimusApprovalToken.generateChallenge(PrimusApprovalToken.OPERATION_BLOCK, null), 2));
        PrimusKeyAttributes.setKeyAccessFlag(kp.getPrivate(), PrimusKeyAttributes.ACCESS_BLOCKED, true);
        // The decrypt authorization is set again because the block one replaced it; a valid quorum
        // still fails while the key is blocked.
        PrimusAuthorization.setAuthorization(kp.getPrivate(), approve(challenge, 0, 1));
        AuthorizationException e = assertThrows(AuthorizationException.class, () -> decrypt(kp.getPrivate(), ct));
        // Blocked is reported with its own status, distinct from an unmet quorum.
        assertEquals(StatusIds.EXTENDED_KEY_ATTRIBUTES_OBJECT_BLOCKED, e.getStatus());

        // Approver 1 alone unblocks; decryption then succeeds with a different pair, 1 and 2, so
        // any two of three serve.
        PrimusAuthorization.setAuthorization(kp.getPrivate(),
                approve(PrimusApprovalToken.generateChallenge(PrimusApprovalToken.OPERATION_UNBLOCK, null), 1));
        PrimusKeyAttributes.setKeyAccessFlag(kp.getPrivate(), PrimusKeyAttributes.ACCESS_BLOCKED, false);
        PrimusAuthorization.setAuthorization(kp.getPrivate(), approve(challenge, 1, 2));
        assertArrayEquals(secret, decrypt(kp.getPrivate(), ct));
    }

    private static byte[] decrypt(PrivateKey key, byte[] ct) throws Exception {
        // Decrypts through primus so the private key is used inside the HSM under its
        // authorization.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", primus);
        c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(ct);
    }

    /**
     * Wraps modifyAccess for use in lambdas; it declares no checked exceptions, so the
     * AuthorizationException it lets through is unchecked.
     */
    private static void modify(KeyPair kp, PrimusAccess access) {
        PrimusAccess.modifyAccess(kp.getPrivate(), access);
    }
    @Test
    void approvedUnwrapIntoANamedKey() throws Exception {
        PublicKey[] pubs = {approvers[0].getPublic(), approvers[1].getPublic(), approvers[2].getPublic()};
        // The policy has only a Signing blob with quorum 2, and the unwrap below is refused with
        // one approval and accepted with two.
        KeyPair kp = generate("quorum-kek", new PrimusAccess(
                new PrimusAccessNamedBlob("Signing", new PrimusAccessToken(0, 0, new PrimusAccessGroup(pubs, 2)))), "RSA");
        // Exactly 16 ASCII bytes, so the wrapped key is AES-128 and fills one AES block.
        byte[] raw = "sixteen byte key".getBytes(StandardCharsets.UTF_8);
        // Wrapped with the JDK provider and the public key, giving the PKCS#1 blob that
        // rsaUnwrapPkcs takes.
        Cipher w = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        w.init(Cipher.WRAP_MODE, kp.getPublic());
        byte[] blob = w.wrap(new SecretKeySpec(raw, "AES"));
        // The unwrap challenge covers both the blob and the name quorum-unwrapped, the same name
        // preset for the created key below.
        byte[] challenge = PrimusApprovalToken.generateChallenge(PrimusApprovalToken.OPERATION_UNWRAP,
                PrimusWrap.getUnwrapPayload(blob, "quorum-unwrapped", null));
        PrimusName.presetName("quorum-unwrapped");
        try {
            PrimusAuthorization.setAuthorization(kp.getPrivate(), approve(challenge, 2));
            // A single approval against quorum 2 is refused with the token-not-found status.
            AuthorizationException e = assertThrows(AuthorizationException.class, () -> PrimusWrap.rsaUnwrapPkcs(kp.getPrivate(), blob));
            assertEquals(StatusIds.EXTENDED_KEY_ATTRIBUTES_TOKEN_NOT_FOUND, e.getStatus());
            PrimusAuthorization.setAuthorization(kp.getPrivate(), approve(challenge, 0, 2));
            PrimusName.presetName("quorum-unwrapped"); // a preset name serves one key
            SecretKey key = PrimusWrap.rsaUnwrapPkcs(kp.getPrivate(), blob);
            // One 16-byte block with NoPadding encrypts in a single step inside the HSM under the
            // unwrapped key.
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding", primus);
            c.init(Cipher.ENCRYPT_MODE, key);
            Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding");
            jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"));
            // Decrypting the HSM ciphertext with the original raw bytes proves the unwrapped key
            // holds exactly those bytes.
            assertArrayEquals(raw, jdk.doFinal(c.doFinal(raw)));
        } finally {
            // Clears the preset even when an assertion fails, so no later key picks up the name.
            PrimusName.unsetName();
        }
    }
}
