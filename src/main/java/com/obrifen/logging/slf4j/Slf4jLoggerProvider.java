/*
 * Plugs SLF4J into LoggerProvider, reporting it usable only when SLF4J is bound to a real backend.
 */
package com.obrifen.logging.slf4j;

import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerProvider;

import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLoggerFactory;

public class Slf4jLoggerProvider implements LoggerProvider {
    @Override
    public boolean isAvailable() {
        // Catching Throwable means a missing SLF4J jar makes the provider report itself
        // unavailable instead of failing.
        try {
            return !LoggerFactory.getILoggerFactory().getClass()
                    .equals(NOPLoggerFactory.class);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public Logger getLogger(final Class<?> targetClass) {
        return new Slf4jLogger(targetClass);
    }

    @Override
    public String getName() {
        return "slf4j";
    }
}
