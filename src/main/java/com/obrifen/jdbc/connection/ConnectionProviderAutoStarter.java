package com.obrifen.jdbc.connection;

/**
 * 通过{@link java.util.ServiceLoader}自动扫描classpath下可用的connection-pool连接池
 * <p>
 * 并根据{@code available}判定返回相应的{@link ConnectionProvider}。
 * </p>
 *
 */
public interface ConnectionProviderAutoStarter {
	
	boolean available();
	
	ConnectionProvider getProvider();

}
