/*
 * Offers a non-pooling connection provider and always reports itself available.
 */
package com.obrifen.jdbc.connection;

/**
 * 非池化的默认连接提供类。
 *
 */
public class NonPoolingConnectionProviderAutoStarter implements ConnectionProviderAutoStarter{

	@Override
	public boolean available() {
		return true;
	}

	@Override
	public ConnectionProvider getProvider() {
		// Each call returns a new provider instance; none is cached.
		return new NonPoolingConnectionProvider();
	}

}
