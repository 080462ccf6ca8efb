/*
 * Adapts the framework's Logger interface to SLF4J: each level check and log call is passed
 * unchanged to an SLF4J logger named after the target class, so output, levels and formatting
 * depend entirely on the SLF4J binding in use.
 */
package com.obrifen.logging.slf4j;

import com.obrifen.logging.Logger;

import org.slf4j.LoggerFactory;

public class Slf4jLogger implements Logger {

    /**
     * Obtained once per instance; messages are passed as plain strings, without SLF4J placeholder
     * arguments.
     */
    private final org.slf4j.Logger logger;

    public Slf4jLogger(final Class<?> targetClass) {
        this.logger = LoggerFactory.getLogger(targetClass);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    @Override
    public void debug(String msg) {
        logger.debug(msg);
    }

    @Override
    public void debug(String msg, Throwable t) {
        logger.debug(msg, t);
    }

    @Override
    public void info(String msg) {
        logger.info(msg);
    }

    @Override
    public void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    @Override
    public void warn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    @Override
    public void error(String msg) {
        logger.error(msg);
    }

    @Override
    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }
}
