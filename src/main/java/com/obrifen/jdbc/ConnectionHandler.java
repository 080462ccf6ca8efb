package com.obrifen.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection Handler
 * 
 */
public interface ConnectionHandler<T> {

	/**
	 * @see JdbcHandler#execute(ConnectionHandler)
	 * 
	 * @param connection
	 *            The Connection
	 * @return the T
	 * @throws SQLException
	 */
	T handle(Connection connection) throws SQLException;

}
