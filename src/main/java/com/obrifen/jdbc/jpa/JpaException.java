/*
 * Reports a failed entity operation as a DBException that carries a message, an underlying cause,
 * or both.
 */
package com.obrifen.jdbc.jpa;

import com.obrifen.jdbc.DBException;

/**
 * JPA实体操作失败时抛出的异常
 */
public class JpaException extends DBException {

    private static final long serialVersionUID = 1L;

    public JpaException(String msg) {
        super(msg);
    }

    public JpaException(Throwable cause) {
        super(cause);
    }

    public JpaException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
