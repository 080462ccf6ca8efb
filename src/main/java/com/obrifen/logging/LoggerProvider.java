package com.obrifen.logging;

public interface LoggerProvider {
    /**
     * Returns true if the loggerProvider is available.
     *
     * @return true if available
     */
    boolean isAvailable();

    /**
     * Creates a new Logger
     *
     * @param targetClass
     *            The class that is using the Logger
     * @return a new Logger
     */
    Logger getLogger(Class<?> targetClass);

    /**
     * Returns the loggerProvider name.
     *
     * @return the name of the loggerProvider
     */
    String getName();
}
