/*
 * Wraps a standard AlgorithmParameters object and forwards every engine call to it unchanged. The
 * delegate is chosen once, in the constructor, from the algorithm name. Camellia uses an AES
 * parameters object, OAEP uses OAEP, and any other name is looked up under its own name after a
 * warning is logged. Because every method delegates, rules such as initialising only once and the
 * supported encoding formats come from the delegate.
 */
package com.solrefen.primus.jce.spi;

import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi0.SunObjects;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class PrimusAlgorithmParametersSpi extends AlgorithmParametersSpi {

    private final String algorithm;

    private final AlgorithmParameters algorithmParameters;

    public PrimusAlgorithmParametersSpi() {
        // The algorithm name comes from SpiHelper.getLastAlgorithm for the "AlgorithmParameters"
        // service type.
        this(SpiHelper.getLastAlgorithm("AlgorithmParameters"));
    }

    protected PrimusAlgorithmParametersSpi(final String algorithm) {
        this.algorithm = algorithm;
        // Camellia parameters are held by the AES parameters implementation. Only these two names
        // are mapped; every other name falls through to the lookup below.
        if (Algorithm.isEquivalent(algorithm, "Camellia"))
            this.algorithmParameters = SunObjects.getAlgorithmParametersInstanceHard("AES");
        else if (Algorithm.isEquivalent(algorithm, "OAEP"))
            this.algorithmParameters = SunObjects.getAlgorithmParametersInstanceHard("OAEP");
        else {
            // A warning is logged whenever this fallback is used; the name itself is passed
            // through unchanged.
            Loggers.WARN_LOG.log("PrimusAlgorithmParametersSpi " + algorithm + " called");
            this.algorithmParameters = SunObjects.getAlgorithmParametersInstanceHard(algorithm);
        }
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        // An AlgorithmParameters object can be initialised only once, so a second init on this
        // wrapper throws from the delegate.
        algorithmParameters.init(paramSpec);
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        algorithmParameters.init(params);
    }

    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        algorithmParameters.init(params, format);
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
            throws InvalidParameterSpecException {
        return algorithmParameters.getParameterSpec(paramSpec);
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        return algorithmParameters.getEncoded();
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        return algorithmParameters.getEncoded(format);
    }

    @Override
    protected String engineToString() {
        return algorithmParameters.toString();
    }

}
