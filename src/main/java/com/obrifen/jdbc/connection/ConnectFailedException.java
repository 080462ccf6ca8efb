/*
 * Signals that a JDBC Connection could not be established; each constructor passes its optional
 * reason and cause straight to SQLException, so SQLException handlers also catch it.
 */
package com.obrifen.jdbc.connection;

import java.sql.SQLException;

/**
 * 建立Connection失败异常
 */
public class ConnectFailedException extends SQLException {

    private static final long serialVersionUID = 6934574823336224234L;

    public ConnectFailedException() {
        super();
    }

    public ConnectFailedException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public ConnectFailedException(String reason) {
        super(reason);
    }

    public ConnectFailedException(Throwable cause) {
        super(cause);
    }

}
