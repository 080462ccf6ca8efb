/*
 * Names the configuration keys, which match the XML element names, that the parser writes and
 * DatabaseConfiguration reads, plus internal keys carrying gdkdb or xa prefixes.
 * isDefaultDefinedConfigElements decides whether a constant is a standard item or must be stored
 * under the customize prefix.
 */
package com.obrifen.jdbc.config;

import java.util.Arrays;
import java.util.List;

/**
 * 数据源配置XML（META-INF/gdk-db-3.0.xsd）中定义的标准配置项元素
 */
final class ConfigSchema {

	static final String NAME = "name";
	static final String DRIVER_CLASS = "driver-class";
	static final String DRIVER_URL = "driver-url";
	static final String USER = "user";
	static final String PASSWORD = "password";
	static final String CONNECTION_PROVIDER = "connection-provider";
	static final String INIT_CONNECTION_SIZE = "init-connection-size";
	static final String MIN_CONNECTION_SIZE = "min-connection-size";
	static final String MAX_CONNECTION_SIZE = "max-connection-size";
	static final String ACQUIRE_INCREMENT_SIZE = "acquire-increment-size";
	static final String ACQUIRE_RETRY_ATTEMPTS = "acquire-retry-attempts";
	static final String ACQUIRE_RETRY_DELAY = "acquire-retry-delay";
	static final String CONNECTION_TIMEOUT = "connection-timeout";
	static final String MAX_CONNECTION_IDLETIME = "max-connection-idletime";
	static final String MAX_CONNECTION_LIFETIME = "max-connection-lifetime";
	static final String IDLE_CONNECTION_TEST_PERIOD = "idle-connection-test-period";
	static final String TEST_SQL = "test-sql";
	static final String TEST_CONNECTION_CHECKIN = "test-connection-checkin";
	static final String TEST_CONNECTION_CHECKOUT = "test-connection-checkout";
	static final String QUERY_TIMEOUT = "query-timeout";
	static final String SHOW_SQL = "show-sql";
	static final String MONITOR_ENABLE = "monitor-enable";
	static final String PLACEHOLDER_LOCATION = "placeholder-location";

	/**
	 * Custom items are stored under this prefix; getCustomize strips it again, so
	 * "gdkdb.customize.region" comes back as "region".
	 */
	static final String CUSTOMIZE_PREFIX = "gdkdb.customize.";
	/**
	 * Set from the weight attribute of a master or slave element and kept out of placeholder
	 * resolution.
	 */
	static final String WEIGHT = "gdkdb.masterslave.weight";
	static final String XA_DATASOURCE_CLASS = "xa.datasource.class";

	/**
	 * NAME and the prefixed internal keys are not in this list, so a constant named "name" is
	 * treated as a custom item.
	 */
	private static final List<String> DEFAULT_DEFINED_ELEMENTS = Arrays.asList(DRIVER_CLASS, DRIVER_URL, USER,
			PASSWORD, CONNECTION_PROVIDER, INIT_CONNECTION_SIZE, MIN_CONNECTION_SIZE, MAX_CONNECTION_SIZE,
			ACQUIRE_INCREMENT_SIZE, ACQUIRE_RETRY_ATTEMPTS, ACQUIRE_RETRY_DELAY, CONNECTION_TIMEOUT,
			MAX_CONNECTION_IDLETIME, MAX_CONNECTION_LIFETIME, IDLE_CONNECTION_TEST_PERIOD, TEST_SQL,
			TEST_CONNECTION_CHECKIN, TEST_CONNECTION_CHECKOUT, QUERY_TIMEOUT, SHOW_SQL, MONITOR_ENABLE,
			PLACEHOLDER_LOCATION);

	private ConfigSchema() {
	}

	/**
	 * 是否为标准数据源配置项元素，否则为自定义配置项
	 */
	static boolean isDefaultDefinedConfigElements(String key) {
		// Exact, case-sensitive match, because List.contains uses String.equals.
		return DEFAULT_DEFINED_ELEMENTS.contains(key);
	}

}
