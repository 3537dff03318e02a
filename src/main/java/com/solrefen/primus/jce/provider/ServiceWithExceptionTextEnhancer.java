/*
 * Wraps a Provider.Service so that a NoSuchAlgorithmException from newInstance is rethrown with
 * its causes' texts included, while creation and parameter checks go to the wrapped service. A
 * per-thread flag is set while the wrapped newInstance runs. During that window wrap returns
 * services unwrapped, so lookups made while an instance is being created are not wrapped again,
 * and in() reports whether the current thread is inside it.
 */
package com.solrefen.primus.jce.provider;

import com.solrefen.primus.jce.logger.ExceptionTextEnhancer;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;
import java.util.Map;

/**
 * Wraps a provider service so that the texts of thrown NoSuchAlgorithmExceptions include their causes.
 */
public class ServiceWithExceptionTextEnhancer extends Provider.Service {

    private static final ThreadLocal<Boolean> in = new ThreadLocal<Boolean>();

    private final Provider.Service service;

    public static Provider.Service wrap(Provider.Service service) {
        Boolean previouslyIn = in.get();
        if (null != previouslyIn && previouslyIn) {
            return service;
        }

        if (null == service) {
            throw new IllegalArgumentException("service argument null");
        }
        return new ServiceWithExceptionTextEnhancer(service);
    }

    public static boolean in() {
        Boolean previouslyIn = in.get();
        return null != previouslyIn && previouslyIn;
    }

    private ServiceWithExceptionTextEnhancer(Provider.Service service) {
        // Copies provider, type, algorithm and class name, but passes aliases and attributes as
        // null, so the wrapper carries none of them.
        super(service.getProvider(), service.getType(), service.getAlgorithm(), service.getClassName(), (List<String>)null, (Map<String, String>)null);
        assert null != service;
        this.service = service;
    }

    @Override
    public Object newInstance(final Object ctrParamObj) throws NoSuchAlgorithmException {
        try {
            in.set(true);
            return service.newInstance(ctrParamObj);
        } catch (NoSuchAlgorithmException e) {
            throw ExceptionTextEnhancer.ensureCausingExceptionTextInclusion(e, true);
        } finally {
            in.set(false);
        }
    }

    @Override
    public boolean supportsParameter(Object parameter) {
        return service.supportsParameter(parameter);
    }

}
