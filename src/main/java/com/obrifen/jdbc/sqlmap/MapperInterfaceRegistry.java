/*
 * Public entry point that checks the mapper type and handler, then returns a proxy whose annotated
 * or file-configured methods run their SQL through that handler.
 */
package com.obrifen.jdbc.sqlmap;

import com.obrifen.jdbc.JdbcHandler;
import com.obrifen.jdbc.util.Assert;

/**
 * <p>标注有{@link com.obrifen.jdbc.annotation.Select Select}、{@link com.obrifen.jdbc.annotation.Insert Insert}、
 * {@link com.obrifen.jdbc.annotation.Call Call}、{@link com.obrifen.jdbc.annotation.Update Update}、
 * {@link com.obrifen.jdbc.annotation.Delete Delete}等注解的接口方法Method，根据接口方法的参数值自动执行注解的SQL语句。
 */
public final class MapperInterfaceRegistry {
	
	public static <T> T getMapperInterfaceInstance(Class<T> mapperInterface, JdbcHandler jdbcHandler) {
		Assert.notNull(mapperInterface);
		Assert.notNull(jdbcHandler);

		// JDK proxies can implement only interfaces, so a class argument is rejected here with
		// IllegalArgumentException before any proxy is built.
		if (!mapperInterface.isInterface()) {
            throw new IllegalArgumentException("Mapper Interface<" + mapperInterface.getName() + "> must be an interface.");
        }
		
		return MapperInterfaceProxyFactory.newInstance(mapperInterface, jdbcHandler);
	}
	
	private MapperInterfaceRegistry() {
	}
}
