/*
 * Generates DH or DSA domain parameters by sending a request to the HSM through a shared request
 * broker, then wraps the returned values in a standard AlgorithmParameters object. The algorithm
 * name is fixed when the object is built. engineInit only records the prime size in bits, which
 * defaults to 2048, and it ignores the SecureRandom. engineGenerateParameters picks a command from
 * the algorithm name, hands it to the static generateParameters, and records how long the call
 * took. Each instance takes one session number when it is built and sends it with every request.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.spi2.DSAParametersHelper;
import com.solrefen.primus.jce.stats.Statistics;
import com.solrefen.primus.jce.transport.SharedTransport;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

public class PrimusAlgorithmParameterGeneratorSpi extends AlgorithmParameterGeneratorSpi {

    private static final Statistics stats = Statistics.get(PrimusAlgorithmParameterGeneratorSpi.class);

    /**
     * Prime size in bits, used when engineInit is never called.
     */
    private static final int DEFAULTKEYSIZE = 2048;

    private final RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());

    /**
     * Drawn once per instance. generateParameters asserts that each response carries this same
     * number back.
     */
    private final int session = HsmTransactionNumber.INSTANCE.next();

    private final String algorithm;

    /**
     * Sent to the HSM as KEYSIZE_INT32. It is not range-checked here, so whatever engineInit
     * stored is passed on as it is.
     */
    private int size = DEFAULTKEYSIZE;

    public PrimusAlgorithmParameterGeneratorSpi() {
        // The algorithm name comes from SpiHelper.getLastAlgorithm for the
        // "AlgorithmParameterGenerator" service type.
        this(SpiHelper.getLastAlgorithm("AlgorithmParameterGenerator"));
    }

    protected PrimusAlgorithmParameterGeneratorSpi(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    protected void engineInit(int size, SecureRandom random) {
        // Only the size is kept; the SecureRandom argument is dropped.
        this.size = size;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // A null spec and any spec type other than the two below are rejected. Neither accepted
        // type adds anything beyond a size.
        if (genParamSpec == null) {
            throw new InvalidAlgorithmParameterException("null parameter specification");
        } else if (genParamSpec instanceof DHGenParameterSpec) {
            // Only the prime size is used; the exponent size in DHGenParameterSpec is discarded.
            engineInit(((DHGenParameterSpec)genParamSpec).getPrimeSize(), random);
        } else if (genParamSpec instanceof DSAParameterSpec) {
            // The bit length of p becomes the size, so a spec with a 2048-bit p gives size 2048;
            // its q and g are not sent.
            engineInit(((DSAParameterSpec)genParamSpec).getP().bitLength(), random);
        } else {
            throw new InvalidAlgorithmParameterException("unsupported parameter specification: "
                                                         + genParamSpec.getClass()
                                                                       .getName());
        }
    }

    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        stats.event("engineGenerateParameters");
        Loggers.API_LOG.log("generateParameters");
        long start = System.currentTimeMillis();
        int cmd;
        // Any name that isInequivalent to neither "DH" nor "DSA" fails here, before any request is
        // sent to the HSM.
        if (Algorithm.isEquivalent(algorithm, "DH"))
            cmd = JceCommands.CREATE_DH_KEY_PARAMS;
        else if (Algorithm.isEquivalent(algorithm, "DSA"))
            cmd = JceCommands.CREATE_DSA_KEY_PARAMS;
        else
            throw new PrimusProviderException("unsupported algorithm " + algorithm);
        // A null subPrimeSize means no SUB_PRIME_SIZE part is added, so the HSM receives only the
        // key size.
        AlgorithmParameters algorithmParameters = generateParameters(broker, session, cmd, size, null);
        // Timing is recorded only on success, because every failure throws before this point.
        long took = System.currentTimeMillis() - start;
        stats.min("engineGenerateParameters-took-millis-min", took);
        stats.max("engineGenerateParameters-took-millis-max", took);
        return algorithmParameters;
    }

    /**
     * Static so it can be reused with any broker and session. The payload holds the key size and,
     * only when subPrimeSize is non-null, the subprime size as an int.
     */
    static AlgorithmParameters generateParameters(RequestBroker broker,
                                                  int session,
                                                  int cmd,
                                                  int size,
                                                  Integer subPrimeSize) {
        Payload payload = new Payload();
        payload.add(new PayloadPart(PayloadTypes.KEYSIZE_INT32, size));
        if(subPrimeSize != null){
            payload.add(new PayloadPart(PayloadTypes.SUB_PRIME_SIZE, (int) subPrimeSize));
        }
        Request req = new Request(session, cmd, payload);
        final Response r = broker.getResponseForRequest(req);
        // Checked only when assertions are enabled. checkStatus runs before the payload is read,
        // so an error response never reaches the parsing step.
        assert r.getHsmTransactionId() == session;
        SpiHelper.checkStatus(r);

        // Both DH and DSA replies are parsed as DSA parameters. For DH, only p and g are carried
        // into the result; q is dropped.
        final DSAParameterSpec dsaOrDhParams = DSAParametersHelper.fetchDSAParams(r.getPayload());
        assert dsaOrDhParams != null;

        final AlgorithmParameters algorithmParameters;
        // Any command other than the two creation commands ends in a PrimusProviderException. An
        // InvalidParameterSpecException from init is wrapped in the same exception type.
        if (cmd == JceCommands.CREATE_DH_KEY_PARAMS)
            try {
                final DHParameterSpec dhParameterSpec =
                    new DHParameterSpec(dsaOrDhParams.getP(), dsaOrDhParams.getG());
                algorithmParameters = SunObjects.getAlgorithmParametersInstanceHard("DH");
                assert algorithmParameters != null;
                algorithmParameters.init(dhParameterSpec);
            } catch (InvalidParameterSpecException e) {
                throw new PrimusProviderException(e);
            }
        else if (cmd == JceCommands.CREATE_DSA_KEY_PARAMS)
            try {
                algorithmParameters = SunObjects.getAlgorithmParametersInstanceHard("DSA");
                assert algorithmParameters != null;
                algorithmParameters.init(dsaOrDhParams);
            } catch (InvalidParameterSpecException e) {
                throw new PrimusProviderException(e);
            }
        else
            throw new PrimusProviderException("unexpected");
        return algorithmParameters;
    }
}
