/*
 * Reports whether the Tomcat JDBC pool is loadable and builds a provider backed by it;
 * getProvider() does not repeat that check, so callers should call available() first.
 */
package com.obrifen.jdbc.connection.tomcatjdbc;

import com.obrifen.jdbc.connection.ConnectionProvider;
import com.obrifen.jdbc.connection.ConnectionProviderAutoStarter;

import org.apache.tomcat.jdbc.pool.DataSource;

public class TomcatJdbcPoolConnectionProviderAutoStarter implements ConnectionProviderAutoStarter {

	@Override
	public boolean available() {
		try {
			// fails if the Tomcat JDBC pool is not on the classpath
			DataSource.class.getName();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	public ConnectionProvider getProvider() {
		return new TomcatJdbcPoolConnectionProvider();
	}

}
