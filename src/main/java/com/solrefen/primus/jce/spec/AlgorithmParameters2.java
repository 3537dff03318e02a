package com.solrefen.primus.jce.spec;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParameters that are already initialised with a given spec. They hand the spec back
 * through getParameterSpec but have no encoding.
 */
public class AlgorithmParameters2 extends AlgorithmParameters {

    /**
     * @param spec the parameters
     * @param provider the provider to report, may be null
     * @param algorithm the algorithm name to report
     */
    public AlgorithmParameters2(AlgorithmParameterSpec spec, Provider provider, String algorithm) {
        super(new SpecHolder(), provider, algorithm);
        try {
            init(spec);
        } catch (InvalidParameterSpecException e) {
            // SpecHolder accepts every spec
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holds the spec; it is returned to any request for a class it is an instance of.
     */
    private static final class SpecHolder extends AlgorithmParametersSpi {
        private AlgorithmParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
            this.spec = paramSpec;
        }

        @Override
        protected void engineInit(byte[] params) throws IOException {
            throw new IOException("no encoding");
        }

        @Override
        protected void engineInit(byte[] params, String format) throws IOException {
            throw new IOException("no encoding");
        }

        @Override
        protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
            if (paramSpec != null && paramSpec.isInstance(spec)) {
                return paramSpec.cast(spec);
            }
            throw new InvalidParameterSpecException("parameters are a "
                + (spec == null ? null : spec.getClass().getName()) + ", not a "
                + (paramSpec == null ? null : paramSpec.getName()));
        }

        @Override
        protected byte[] engineGetEncoded() throws IOException {
            throw new IOException("no encoding");
        }

        @Override
        protected byte[] engineGetEncoded(String format) throws IOException {
            throw new IOException("no encoding");
        }

        @Override
        protected String engineToString() {
            return String.valueOf(spec);
        }
    }
}
