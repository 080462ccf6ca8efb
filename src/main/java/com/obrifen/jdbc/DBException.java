/*
 * Unchecked exception that DBFactory throws for missing arguments and unknown datasources, and
 * uses to wrap failures, so callers need not declare it.
 */
package com.obrifen.jdbc;

/**
 * GDK-DB运行时异常
 */
public class DBException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DBException() {
        super();
    }

    public DBException(String msg) {
        super(msg);
    }

    public DBException(Throwable cause) {
        super(cause);
    }

    public DBException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
