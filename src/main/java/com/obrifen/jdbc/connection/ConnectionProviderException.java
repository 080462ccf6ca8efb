/*
 * Signals a failure while a ConnectionProvider obtains a Connection; it extends DBException rather
 * than SQLException, and each constructor forwards its message and cause unchanged.
 */
package com.obrifen.jdbc.connection;

import com.obrifen.jdbc.DBException;

/**
 * ConnectionProvider获取Connection过程中抛出的异常
 */
public class ConnectionProviderException extends DBException {

    private static final long serialVersionUID = 1L;

    public ConnectionProviderException() {
        super();
    }

    public ConnectionProviderException(Throwable cause) {
        super(cause);
    }

    public ConnectionProviderException(String msg) {
        super(msg);
    }

    public ConnectionProviderException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
