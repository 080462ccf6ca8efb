/*
 * Passes a configuration value through every PropertyValueResolver that ServicesLoader finds, in
 * list order, each one receiving the previous one's output. With none registered, the value comes
 * back unchanged. The list is loaded once, when the class initializes.
 */
package com.obrifen.jdbc.config;

import com.obrifen.jdbc.util.ServicesLoader;

import java.util.List;

/**
 * 将配置项值依次交给通过{@link java.util.ServiceLoader}加载的{@link PropertyValueResolver}处理（如：解密、从外部配置中心取值）
 */
public final class ExternalServiceLoadedPropertyValueResolver {

	/**
	 * 配置项值解析器，在META-INF/services/com.obrifen.jdbc.config.ExternalServiceLoadedPropertyValueResolver$PropertyValueResolver中注册
	 */
	public interface PropertyValueResolver {

		/**
		 * The key lets a resolver act only on some items; the returned value replaces the input
		 * for the next resolver.
		 */
		String resolvePropertyValue(String key, String value);
	}

	private static final List<PropertyValueResolver> RESOLVERS = ServicesLoader.loadServices(PropertyValueResolver.class);

	private ExternalServiceLoadedPropertyValueResolver() {
	}

	static String resolvePropertyValue(String key, String value) {
		String resolved = value;
		for (PropertyValueResolver resolver : RESOLVERS) {
			resolved = resolver.resolvePropertyValue(key, resolved);
		}
		return resolved;
	}

}
