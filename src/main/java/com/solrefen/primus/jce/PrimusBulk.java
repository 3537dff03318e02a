package com.solrefen.primus.jce;

import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.monitoring.DaemonizingThreadFactory;
import com.solrefen.primus.jce.monitoring.Sleeper;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.security.InvalidAlgorithmParameterException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Bulk generation.
 */
public class PrimusBulk {

    private static final int maxConcurrencyDefault = 64;
    /**
     * Both settings are read once, when the class is loaded.
     */
    private static final int maxConcurrency = PrimusJceConfiguration.getIntegerProperty(PrimusBulk.class.getSimpleName() + ".maxConcurrency", maxConcurrencyDefault);
    private static final boolean deliverAllThrowables = PrimusJceConfiguration.getBooleanProperty(PrimusBulk.class.getSimpleName() + ".deliverAllThrowables", Boolean.TRUE);

    private static final ThreadFactory threadFactory = new DaemonizingThreadFactory(PrimusBulk.class.getSimpleName());

    /**
     * Generate several keys concurrently.
     *
     * This function blocks until all keys are generated.
     *
     * @param numberOfKeysToGenerate the number to generate
     * @param genParGen arguments for the key generator common among all generated keys.
     * @return the generated keys
     * @throws PrimusBulkException if any generation failed, with further failures added as suppressed
     */
    public static Object[] generate(final int numberOfKeysToGenerate, final Object... genParGen) throws PrimusBulkException {
        return generate(numberOfKeysToGenerate, false, genParGen);
    }

    /**
     * Generate several keys concurrently.
     *
     * This function blocks until all keys are generated.
     *
     * @param numberOfKeysToGenerate the number to generate
     * @param errorreturntypechosen  if true, throwables are returned as array elements instead of being thrown
     * @param genParGen arguments for the key generator common among all generated keys.
     * @return an array of generated keys and, if errorreturntypechosen, <code>Throwable</code> objects.
     * @throws PrimusBulkException if errorreturntypechosen is false and any generation failed
     */
    public static Object[] generate(final int numberOfKeysToGenerate, final boolean errorreturntypechosen, final Object... genParGen)
            throws PrimusBulkException {
        if (numberOfKeysToGenerate < 0) {
            throw new IllegalArgumentException("negative numberOfKeysToGenerate");
        }
        if (numberOfKeysToGenerate == 0) {
            return new Object[0];
        }
        if (genParGen == null) {
            throw new IllegalArgumentException("no generatorArguments");
        }
        // A key name is rejected because every task gets the same arguments, so all the keys would
        // share one name.
        for(final Object obj : genParGen) {
            if (obj instanceof String) {
                throw new IllegalArgumentException("can't specify key name with the bulk generate function");
            }
        }
        final Object[] results = new Object[numberOfKeysToGenerate];

        // The pool has at most maxConcurrency threads and never more threads than keys; a
        // configured value of zero or below makes newFixedThreadPool throw
        // IllegalArgumentException.
        final ExecutorService executor = Executors.newFixedThreadPool(Math.min(maxConcurrency, numberOfKeysToGenerate), threadFactory);
        for(int i = 0; i < numberOfKeysToGenerate; ++i) {
            final int index = i;
            // Each task writes only its own slot, so no two tasks ever write the same element.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        results[index] = PrimusName.generate(genParGen);
                    } catch(InvalidAlgorithmParameterException|RuntimeException e) {
                        results[index] = e;
                    } catch(Throwable t) {
                        results[index] = t;
                        if (!deliverAllThrowables) {
                            // Because the task runs through submit, a rethrown error is caught by
                            // the discarded Future, so the slot keeps it for the caller.
                            throw t;
                        }
                    }
                }
            });
        }
        executor.shutdown();
        try {
            // The wait has no practical time limit: it blocks until all tasks are done.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            // If the interruption is ignored, execution continues, and the results may still have
            // null slots for tasks that have not finished.
            if (!Sleeper.ignoreInterruptedExceptionWhileSleep()) {
                throw new RuntimeException(e);
            }
        }
        if (!deliverAllThrowables) {
            for(final Object result : results) {
                if (result instanceof Error) {
                    throw (Error) result;
                }
            }
        }
        if (!errorreturntypechosen) {

            // The first failure becomes the cause and later ones are added as suppressed; when
            // this throws, the keys that were generated are not returned.
            PrimusBulkException bulkException = null;

            for(Object result : results) {
                if (result instanceof Throwable) {
                    final Throwable throwable = (Throwable) result;
                    if (bulkException == null) {
                        bulkException = new PrimusBulkException(throwable);
                    } else {
                        AddSuppressed.addSuppressed(bulkException, throwable);
                    }
                }
            }

            if (bulkException != null) {
                throw bulkException;
            }
        }
        return results;
    }
}
