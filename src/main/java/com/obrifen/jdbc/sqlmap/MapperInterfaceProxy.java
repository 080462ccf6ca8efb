/*
 * Acts as the invocation handler behind a mapper interface proxy. Object methods get
 * identity-based answers, default methods run their own bodies against the proxy, and any other
 * method is resolved through MapperInterfaceMethodsCache, executed with the shared JdbcHandler,
 * and its result coerced to the declared return type by convert.
 */
package com.obrifen.jdbc.sqlmap;

import com.obrifen.jdbc.JdbcHandler;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * SQL映射接口的动态代理：Object的方法及default方法由代理自身执行，其余方法执行其映射的SQL
 */
class MapperInterfaceProxy<T> implements InvocationHandler {

	private final Class<T> mapperInterface;
	private final JdbcHandler jdbcHandler;

	MapperInterfaceProxy(Class<T> mapperInterface, JdbcHandler jdbcHandler) {
		this.mapperInterface = mapperInterface;
		this.jdbcHandler = jdbcHandler;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (Object.class == method.getDeclaringClass()) {
			switch (method.getName()) {
			case "equals":
				// Equality and hash are by proxy identity, so two proxies of one interface are
				// never equal.
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "MapperProxy<" + mapperInterface.getName() + ">@" + Integer.toHexString(System.identityHashCode(proxy));
			default:
				// Any other Object method runs on this handler instead of the proxy.
				return method.invoke(this, args);
			}
		}
		if (method.isDefault()) {
			return invokeDefaultMethod(proxy, method, args);
		}
		MapperMethod mapperMethod = MapperInterfaceMethodsCache.get(method);
		if (mapperMethod == null) {
			throw new MapperSQLException("Cannot find any SQL configed on method <" + method + ">");
		}
		return convert(mapperMethod.execute(jdbcHandler, args), method.getReturnType());
	}

	private static Object invokeDefaultMethod(Object proxy, Method method, Object[] args) throws Throwable {
		Class<?> declaringClass = method.getDeclaringClass();
		MethodHandles.Lookup lookup;
		try {
			// Java 9+
			Method privateLookupIn = MethodHandles.class.getMethod("privateLookupIn", Class.class, MethodHandles.Lookup.class);
			// Looked up reflectively; when absent, as on Java 8, the catch builds a private-access
			// Lookup through its non-public constructor instead.
			lookup = (MethodHandles.Lookup) privateLookupIn.invoke(null, declaringClass, MethodHandles.lookup());
		} catch (NoSuchMethodException e) {
			// Java 8
			Constructor<MethodHandles.Lookup> constructor = MethodHandles.Lookup.class.getDeclaredConstructor(Class.class, int.class);
			constructor.setAccessible(true);
			lookup = constructor.newInstance(declaringClass, MethodHandles.Lookup.PRIVATE);
		}
		// unreflectSpecial bound to the proxy runs the interface's own default body without
		// re-entering invoke; a null argument array becomes an empty one.
		return lookup.unreflectSpecial(method, declaringClass).bindTo(proxy).invokeWithArguments(args == null ? new Object[0] : args);
	}

	/**
	 * 将驱动返回的数值（及布尔值）、数组元素转换为方法的返回类型
	 */
	static Object convert(Object result, Class<?> returnType) {
		if (result == null || returnType.isInstance(result)) {
			return result;
		}
		// Object arrays are rebuilt element by element, e.g. {Long 1, Long 2} for an int[] return
		// becomes int[]{1, 2}.
		if (result instanceof Object[] && returnType.isArray()) {
			Object[] values = (Object[]) result;
			Object array = Array.newInstance(returnType.getComponentType(), values.length);
			for (int i = 0; i < values.length; i++) {
				Array.set(array, i, convert(values[i], returnType.getComponentType()));
			}
			return array;
		}
		if (result instanceof Number) {
			Number n = (Number) result;
			if (returnType == int.class || returnType == Integer.class) {
				return n.intValue();
			} else if (returnType == long.class || returnType == Long.class) {
				return n.longValue();
			} else if (returnType == short.class || returnType == Short.class) {
				return n.shortValue();
			} else if (returnType == byte.class || returnType == Byte.class) {
				return n.byteValue();
			} else if (returnType == double.class || returnType == Double.class) {
				return n.doubleValue();
			} else if (returnType == float.class || returnType == Float.class) {
				return n.floatValue();
			} else if (returnType == boolean.class || returnType == Boolean.class) {
				// Numbers map to boolean by a non-zero test on intValue, e.g. BigDecimal 0 gives
				// false, Long 3 gives true, and 0.5 gives false because it truncates to 0.
				return n.intValue() != 0;
			}
		}
		// Any other combination is returned unchanged.
		return result;
	}

	@Override
	public String toString() {
		return "MapperInterfaceProxy<" + mapperInterface.getName() + ">";
	}
}
