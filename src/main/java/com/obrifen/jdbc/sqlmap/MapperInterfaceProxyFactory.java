/*
 * Creates a JDK dynamic proxy implementing just the given mapper interface, with every call
 * handled by a MapperInterfaceProxy bound to that interface and handler.
 */
package com.obrifen.jdbc.sqlmap;

import com.obrifen.jdbc.JdbcHandler;

import java.lang.reflect.Proxy;

class MapperInterfaceProxyFactory {
	
	@SuppressWarnings("unchecked")
	static <T> T newInstance(Class<T> mapperInterface, JdbcHandler jdbcHandler){
		MapperInterfaceProxy<T> proxy = new MapperInterfaceProxy<T>(mapperInterface, jdbcHandler);
		return (T) Proxy.newProxyInstance(mapperInterface.getClassLoader(), new Class[]{mapperInterface}, proxy);
	}
	
	private MapperInterfaceProxyFactory() {
	}
}
