package com.obrifen.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * PreparedStatement Callback Handler
 * 
 * 
 * @param <T>
 *            the result type
 */
public interface PreparedStatementHandler<T> {

	/**
	 * execute a preparedStatement using {@code ps}.
	 * 
	 * @param ps
	 *            PreparedStatement
	 * @throws SQLException
	 *             SQLException
	 */
	T handle(PreparedStatement ps) throws SQLException;

}
