package com.obrifen.logging;

import java.util.ServiceLoader;

public final class LoggerFactory {

    private static final LoggerProvider PROVIDER = getProvider();

    /**
     * Gets the first available loggerProvider.
     *
     * @return the first available LoggerProvider found through the
     * {@link ServiceLoader}.
     * <p>
     * If none is available, an exception is thrown.
     */
    private static LoggerProvider getProvider() {
        for (LoggerProvider provider : ServiceLoader.load(LoggerProvider.class,
                LoggerProvider.class.getClassLoader())) {
            if (provider.isAvailable()) {
                provider.getLogger(LoggerFactory.class).debug(
                        String.format("Using %s logging", provider.getName()));
                return provider;
            }
        }

        throw new IllegalStateException(String.format("No %s found",
                LoggerProvider.class.getName()));
    }

    /**
     * Gets an instance of a Logger to use for logging for this class.
     *
     * @param logClass
     *            the class that desires logging
     * @return an instance of {@link Logger}
     */
    public static Logger getLogger(final Class<?> logClass) {
        return PROVIDER.getLogger(logClass);
    }

    private LoggerFactory() {
    }
}
