/*
 * Fetches and clears the HSM crypto log and syslog through a RequestBroker, and can ask the HSM to
 * sign the crypto log with a named attestation key. Every public fetch method leads to fetchLog0,
 * which sends one start command under a fresh transaction number and then repeats a continue
 * command under the same number. For each response, collect decodes the log-message parts into a
 * newline-terminated StringBuilder and gathers the signature parts into a list. That list is
 * reduced to at most one signature, which is written into element 0 of the caller's array. Times
 * arrive as milliseconds and are sent to the HSM as whole seconds.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.object.KeyReference;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi.PrimusKeyStoreSpi;
import com.solrefen.primus.jce.spi.PrimusSignatureSpi;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.StatusIds;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LogFetch {
    private final RequestBroker broker;
    /**
     * Read once per instance from configuration, with a default of false; when true, a signed
     * fetch that the HSM rejects with UNKNOWN_COMMAND is retried unsigned.
     */
    private final boolean fallBackToSignatureLessLogFetching = PrimusJceConfiguration.getBooleanProperty("fallBackToSignatureLessLogFetching", false);

    public LogFetch() {
        this(SharedTransport.getSharedTransport());
    }

    public LogFetch(Transport transport) {
        broker = RequestBroker.getBroker(transport);
    }

    public String fetchLog() {
        return fetchLog(JceCommands.START_CRYPTO_LOG,
                JceCommands.CONTINUE_CRYPTO_LOG,
                -1, (byte[][]) null, null, null);
    }

    public String fetchSyslog() {
        return fetchLog(JceCommands.START_SYSLOG_LOG,
                JceCommands.CONTINUE_CRYPTO_LOG,
                -1, (byte[][]) null, null, null);
    }

    public String fetchLog(long from) {
        return fetchLog(JceCommands.START_CRYPTO_LOG,
                JceCommands.CONTINUE_CRYPTO_LOG,
                from, (byte[][]) null, null, null);
    }

    public String fetchSyslog(long from) {
        return fetchLog(JceCommands.START_SYSLOG_LOG,
                JceCommands.CONTINUE_CRYPTO_LOG,
                from, (byte[][]) null, null, null);
    }

    // now with signature

    public String fetchLog(byte[][] signature, String attestationKeyName, char[] attestationKeyPassword, String signAlgorithm) {
        // The alias is checked before a key reference is built from it, so a rejected name fails
        // here without any request reaching the HSM.
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return fetchLog(JceCommands.START_CRYPTO_LOG,
                JceCommands.CONTINUE_CRYPTO_LOG,
                -1, signature, new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), signAlgorithm);
    }

    public String fetchLog(long from, byte[][] signature, String attestationKeyName, char[] attestationKeyPassword, String signAlgorithm) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return fetchLog(JceCommands.START_CRYPTO_LOG,
                JceCommands.CONTINUE_CRYPTO_LOG,
                from, signature, new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), signAlgorithm);
    }

    /**
     * Retries the whole fetch for two kinds of failure, each time with a new transaction number
     * from fetchLog0; any other SpiException propagates unchanged.
     */
    private String fetchLog(int startCommand, int continueCommand, long from, byte[][] signature, KeyReference attestationKeyReference, String signAlgorithm) {
        // tries counts attempts on SESSION_NOT_FOUND: it starts at 4, the fourth such failure
        // decrements it to 0 and is rethrown, so at most four attempts are made for that status.
        for (int tries = 4; ; ) {
            try {
                List<byte[]> signatureCollector = new LinkedList<>();
                String log = fetchLog0(startCommand, continueCommand, from, signatureCollector, attestationKeyReference, signAlgorithm);
                // The caller's array acts as an out-parameter: only element 0 is written, and a
                // null or empty array means the signature is discarded.
                if ((signature != null) && (signature.length >= 1)) {
                    signature[0] = condenseSignatureCollection(signatureCollector);
                }
                return log;
            } catch (SpiException e) {
                int status = e.getStatus();
                if (status == StatusIds.SESSION_NOT_FOUND) {
                    if (--tries <= 0) {
                        throw e;
                    }
                    continue;
                }
                // UNKNOWN_COMMAND leads to an unsigned fetch only when the fallback is enabled and
                // there is something signature-related to drop; this fallback does not use up
                // tries.
                if (status == StatusIds.UNKNOWN_COMMAND) {
                    if (!fallBackToSignatureLessLogFetching) {
                        throw e;
                    }
                    // After one fallback all three are null, so a second UNKNOWN_COMMAND lands
                    // here and is thrown.
                    if ((signature == null) && (attestationKeyReference == null) && (signAlgorithm == null)) {
                        throw e;
                    }
                    // Element 0 is set to null before the local reference is dropped, so the
                    // caller sees no signature from the unsigned retry.
                    if ((signature != null) && (signature.length != 0)) {
                        signature[0] = null;
                    }
                    signature = null;
                    attestationKeyReference = null;
                    signAlgorithm = null;
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Reduces the collected signatures to a single result: a null or empty list yields null, one
     * element is returned as is, and two or more raise IllegalStateException with a message such
     * as "2 signatures returned".
     */
    private static byte[] condenseSignatureCollection(List<byte[]> signatureCollector) {
        if (signatureCollector == null) {
            return null;
        }
        final int size = signatureCollector.size();
        if (size == 0) {
            return null;
        }
        if (size == 1) {
            return signatureCollector.get(0);
        }
        throw new IllegalStateException(size + " signatures returned");
    }

    // helpers

    private String fetchLog0(int startCommand, int continueCommand, long from, List<byte[]> signatureCollector, KeyReference attestationKeyReference, String signAlgorithm) {
        return fetchLog0((OutputStream)null, startCommand, continueCommand, from, signatureCollector, attestationKeyReference, signAlgorithm);
    }

    private String fetchLog0(OutputStream output, int startCommand, int continueCommand, long from, List<byte[]> signatureCollector, KeyReference attestationKeyReference, String signAlgorithm) {

        // The same number tags the start request and every continue request of this fetch, and the
        // asserts check that the responses carry it back.
        final int session = HsmTransactionNumber.INSTANCE.next();

        StringBuilder sb = new StringBuilder();
        boolean deterministicSignature = false;

        Payload payload = new Payload();

        // -1 means no time part is sent; otherwise the milliseconds are truncated to seconds and
        // narrowed to int, so from = 1500 gives 1.
        if (from != -1) {
            payload.add(new PayloadPart(PayloadTypes.C_TIME, (int) TimeUnit.MILLISECONDS.toSeconds(from)));
        }

        if ((attestationKeyReference != null) && (signAlgorithm != null)) {

            // One-element array used as an out-parameter: the lookup returns the algorithm
            // constant and reports through element 0 whether that algorithm is deterministic.
            boolean[] deterministicFlag = new boolean[1];
            final int alg = DeterministicSignature.findSignatureAlgorithmsConstantThrowIae(signAlgorithm, deterministicFlag);
            deterministicSignature = deterministicFlag[0];
            payload.add(new PayloadPart(PayloadTypes.CRYPTOMETHOD_INT32, alg));
            // Deterministic algorithms also send the hash algorithm derived from the signature
            // algorithm constant.
            if (deterministicSignature) {
                final int hash = DeterministicSignature.signatureAlgorithmToHashAlgorithm(alg);
                payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, hash));
            }

            KeyReferenceSerialization.serialize(attestationKeyReference, payload);

            // Only the crypto log start command is switched to its signed form; any other start
            // command is sent unchanged along with the signing parts.
            if (startCommand == JceCommands.START_CRYPTO_LOG) {
                startCommand = JceCommands.START_SIGNED_CRYPTO_LOG;
            }
        }

        Request startRequest = new Request(session, startCommand, payload);
        Response startResponse = broker.getResponseForRequest(startRequest);
        assert startResponse.getHsmTransactionId() == session;
        int startStatus = startResponse.getStatus();
        // If the start response reports NO_MORE_LOGS, the fetch ends before any status check,
        // giving an empty string and no collected signature.
        if (startStatus == StatusIds.NO_MORE_LOGS) {
            return sb.toString();
        }

        try {
            SpiHelper.checkStatus(startStatus);
        } catch (SpiException e) {
            // Before the status error is rethrown,
            // DeterministicSignature.checkDeterministicSignaturesUnavailable receives it together
            // with whether a deterministic algorithm was requested.
            DeterministicSignature.checkDeterministicSignaturesUnavailable(e, deterministicSignature);
            throw e;
        }

        int signaturesBefore = (signatureCollector == null) ? 0 : signatureCollector.size();
        collect( output, sb, startResponse.getPayload(), signatureCollector, signAlgorithm );

        // Continue requests repeat while the previous batch added no signature. The loop stops
        // once a batch delivers a signature or the HSM answers NO_MORE_LOGS, and any other
        // non-success status throws from checkStatus.
        for (int signaturesAfter = (signatureCollector == null) ? 0 : signatureCollector.size(); signaturesBefore == signaturesAfter; signaturesAfter = (signatureCollector == null) ? 0 : signatureCollector.size()) {
            Request req = new Request(session, continueCommand);
            Response r = broker.getResponseForRequest(req);
            assert r != null;
            assert r.getHsmTransactionId() == session;
            int s = r.getStatus();
            if (s == StatusIds.NO_MORE_LOGS) {
                break;
            } else {
                SpiHelper.checkStatus(s);
            }
            // The count is taken before collect so that the loop condition can see whether this
            // batch added a signature.
            signaturesBefore = (signatureCollector == null) ? 0 : signatureCollector.size();
            collect( output, sb, r.getPayload() , signatureCollector, signAlgorithm);
        }

        return sb.toString();
    }

    /**
     * Walks the parts of one response: LOG_MESSAGE parts are optionally copied raw to output and
     * appended as decoded text, SIGNATUREDATA_BYTES parts are post-processed and added to the
     * collector, and other part types are ignored.
     */
    private static void collect( OutputStream output, StringBuilder sb, Payload payload, List<byte[]> signatureCollector, String signAlgorithm ) {
        assert sb != null;
        assert payload != null;
        // With an output stream, the builder is emptied for each response, so the string returned
        // by fetchLog0 then holds only the text of the last collected batch, while output receives
        // every batch.
        if (output!=null) {
            sb.setLength(0);
        }
        for (PayloadPart pp : payload.getParts()) {
            assert pp != null;
            int type = pp.getType();
            if (type == PayloadTypes.LOG_MESSAGE) {
                byte[] data = pp.getData();
                assert data != null;
                if (output!=null) {
                    try {
                        // A copy of the bytes is written, and an IOException is wrapped in the
                        // unchecked PrimusProviderException.
                        output.write(data.clone());
                    } catch (IOException e) {
                        throw new PrimusProviderException(e);
                    }
                }
                String s = StringEncoding.decode(data);
                collect(sb, s);
            } else if (type == PayloadTypes.SIGNATUREDATA_BYTES) {
                byte[] sig = pp.getData();
                if (sig != null) {
                    // The caller's algorithm name is used for post-processing; after an unsigned
                    // fallback it is null.
                    String hsmLogSignAlgorithm = signAlgorithm;
                    sig = postprocess(hsmLogSignAlgorithm, sig);
                    if (signatureCollector != null) {
                        signatureCollector.add(sig);
                    }
                }
            }
        }
    }

    private static byte[] postprocess(String algorithm, byte[] in) {
        return PrimusSignatureSpi.postprocessSignature(algorithm, in);
    }

    /**
     * Appends one decoded message and adds a newline when a nonempty message lacks one: "a"
     * becomes "a\n", "b\n" is kept as is, and an empty string adds nothing.
     */
    private static void collect(StringBuilder sb, String logline) {
        assert sb != null;
        assert logline != null;
        sb.append(logline);
        int loglinelength = logline.length();
        if ((loglinelength > 0) && logline.charAt(loglinelength - 1) != '\n') {
            sb.append("\n");
        }
    }

    // clear

    public void clearLog() {
        clearLog(JceCommands.CLEAR_CRYPTO_LOG, -1);
    }

    public void clearSyslog() {
        clearLog(JceCommands.CLEAR_SYSLOG_LOG, -1);
    }

    public void clearLog(long to) {
        clearLog(JceCommands.CLEAR_CRYPTO_LOG, to);
    }

    public void clearSyslog(long to) {
        clearLog(JceCommands.CLEAR_SYSLOG_LOG, to);
    }

    /**
     * Sends one clear command with an optional upper time bound. The to value uses the same -1
     * convention and millisecond-to-second truncation as from, and a non-success status throws
     * from checkStatus.
     */
    private void clearLog(int clearCommand, long to) {
        final int session = HsmTransactionNumber.INSTANCE.next();
        Payload p = new Payload();
        if (to != -1) {
            p.add(new PayloadPart(PayloadTypes.C_TIME, (int) TimeUnit.MILLISECONDS.toSeconds(to)));
        }
        Request req = new Request(session, clearCommand, p);
        Response r = broker.getResponseForRequest(req);
        SpiHelper.checkStatus(r);
    }

    /**
     * One second in nanoseconds (1,000,000,000), matching the whole-second truncation applied to
     * from and to.
     */
    public static long getHsmLogTimeResolutionNanos() {
        return TimeUnit.SECONDS.toNanos(1);
    }
    public String fetchLog( OutputStream output ) {
        return fetchLog(output,  JceCommands.START_CRYPTO_LOG,
                JceCommands.CONTINUE_CRYPTO_LOG,
                -1, (byte[][]) null, null, null);
    }

    public String fetchLog(OutputStream output, long from) {
        return fetchLog( output, JceCommands.START_CRYPTO_LOG,
                JceCommands.CONTINUE_CRYPTO_LOG,
                from, (byte[][]) null, null, null);
    }

    public String fetchLog( OutputStream output, byte[][] signature, String attestationKeyName, char[] attestationKeyPassword, String signAlgorithm ) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return fetchLog( output, JceCommands.START_CRYPTO_LOG,
                JceCommands.CONTINUE_CRYPTO_LOG,
                -1, signature, new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), signAlgorithm);
    }

    public String fetchLog( OutputStream output, long from, byte[][] signature, String attestationKeyName, char[] attestationKeyPassword, String signAlgorithm) {
        PrimusKeyStoreSpi.checkRejectAliases(attestationKeyName);
        return fetchLog( output, JceCommands.START_CRYPTO_LOG,
                JceCommands.CONTINUE_CRYPTO_LOG,
                from, signature, new PlainNamedKeyReference(attestationKeyName, attestationKeyPassword), signAlgorithm);
    }
    /**
     * Handles the result the same way as the retrying variant, but makes a single attempt: there
     * is no SESSION_NOT_FOUND retry and no unsigned fallback.
     */
    private String fetchLog(OutputStream output, int startCommand, int continueCommand, long from, byte[][] signature, KeyReference attestationKeyReference, String signAlgorithm) {
        List<byte[]> signatureCollector = new LinkedList<>();
        String log = fetchLog0(output, startCommand, continueCommand, from, signatureCollector, attestationKeyReference, signAlgorithm);
        if ((signature != null) && (signature.length >= 1)) {
            signature[0] = condenseSignatureCollection(signatureCollector);
        }
        return log;
    }
}
