/*
 * Replaces ${key} placeholders in one configuration value with entries from the given placeholder
 * properties through a shared helper, returning the value untouched when it is null or there is
 * nothing to substitute with.
 */
package com.obrifen.jdbc.config;

import com.obrifen.jdbc.util.PropertyPlaceholderHelper;

import java.util.Properties;

/**
 * 以placeholder配置项替换配置项值中的${key}占位符，未知的占位符保持原样
 */
final class DefaultPropertyPlaceholderValueResolver {

	private static final PropertyPlaceholderHelper PLACEHOLDER_HELPER = new PropertyPlaceholderHelper("${", "}");

	private DefaultPropertyPlaceholderValueResolver() {
	}

	static String resolvePropertyValue(String value, Properties placeholders) {
		if (value == null || placeholders == null || placeholders.isEmpty()) {
			return value;
		}
		return PLACEHOLDER_HELPER.replacePlaceholders(value, placeholders);
	}

}
