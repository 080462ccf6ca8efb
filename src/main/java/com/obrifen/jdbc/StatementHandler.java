/*
 * A callback that takes a JDBC Statement and returns a result of type T.
 */
package com.obrifen.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statement处理
 *
 *
 * @param <T>
 */
public interface StatementHandler<T> {

	T handle(Statement statement) throws SQLException;
	
	
}
