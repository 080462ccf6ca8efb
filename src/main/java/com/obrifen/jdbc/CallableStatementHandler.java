package com.obrifen.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * @param <T> the result type
 */
public interface CallableStatementHandler<T> {

	T handle(CallableStatement statement) throws SQLException;

}
