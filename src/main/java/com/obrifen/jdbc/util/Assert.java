/*
 * Argument checks that throw IllegalArgumentException with the given message instead of letting
 * bad values flow further.
 */
package com.obrifen.jdbc.util;

/**
 * 参数校验工具，校验失败时抛出IllegalArgumentException
 */
public final class Assert {

    private Assert() {
    }

    public static void notNull(Object object) {
        notNull(object, "[Assertion failed] - this argument is required; it must not be null");
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Relies on JdbcUtils.isEmpty, so whitespace-only text fails just like null.
     */
    public static void notEmpty(String text, String message) {
        if (JdbcUtils.isEmpty(text)) {
            throw new IllegalArgumentException(message);
        }
    }

}
