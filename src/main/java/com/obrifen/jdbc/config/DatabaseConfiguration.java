/*
 * Wraps one Properties set that describes a single connection pool and exposes typed getters with
 * defaults over it. Values are trimmed on read. Numeric getters fall back to fixed defaults
 * through JdbcUtils, and booleans are false unless the text parses as true. The driver class, XA
 * class and test SQL fall back to values derived from the driver URL or dialect. The dialect is
 * resolved lazily once, and ConfigurationManager attaches the sequence generator after
 * construction.
 */
package com.obrifen.jdbc.config;

import com.obrifen.jdbc.dialect.Dialect;
import com.obrifen.jdbc.sequence.SequenceGenerator;
import com.obrifen.jdbc.util.JdbcUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * 单个数据源（或主从数据源中的一个master、slave节点）的配置项，配置项名称与XML配置元素同名
 */
public class DatabaseConfiguration {

	/**
	 * Pool identity such as "orders-slave-1", which differs from the data source name held in the
	 * properties.
	 */
	private final String id;

	/**
	 * Held directly rather than copied; parser-built instances share the parser's Properties
	 * object.
	 */
	private final Properties props;

	private Dialect dialect;

	/**
	 * volatile because it is set after construction and may be read from other threads.
	 */
	private volatile SequenceGenerator sequenceGenerator;

	public DatabaseConfiguration(String name, String driverClass, String driverUrl, String user, String password) {
		// The given name serves as both the id and the name property; null arguments are left
		// unset so the getters apply their fallbacks.
		this(name, new Properties());
		this.props.setProperty(ConfigSchema.NAME, name);
		setIfNotNull(ConfigSchema.DRIVER_CLASS, driverClass);
		setIfNotNull(ConfigSchema.DRIVER_URL, driverUrl);
		setIfNotNull(ConfigSchema.USER, user);
		setIfNotNull(ConfigSchema.PASSWORD, password);
	}

	public DatabaseConfiguration(String name, String driverUrl, String user, String password) {
		// A null driver class makes getDriverClass derive one from the URL.
		this(name, null, driverUrl, user, password);
	}

	/**
	 * @param id 连接池唯一标识：数据源名称，主从模式下加上master、slave序号
	 * @param props XML解析出的配置项
	 */
	DatabaseConfiguration(String id, Properties props) {
		this.id = id;
		this.props = props;
	}

	private void setIfNotNull(String key, String value) {
		if (value != null) {
			props.setProperty(key, value);
		}
	}

	private String get(String key) {
		String value = props.getProperty(key);
		// Trimming means "  true " still parses as true and padded numbers still convert.
		return value == null ? null : value.trim();
	}

	private int getInt(String key, int defaultValue) {
		return JdbcUtils.toInt(get(key), defaultValue);
	}

	private boolean getBoolean(String key) {
		return Boolean.parseBoolean(get(key));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return get(ConfigSchema.NAME);
	}

	public String getDriverClass() {
		String driverClass = get(ConfigSchema.DRIVER_CLASS);
		// When no class is configured, it looks up the type that JdbcUtils.getDriverType extracts
		// from the URL; an unknown type gives null.
		return JdbcUtils.isEmpty(driverClass) ? Defaults.getJdbcDriver(JdbcUtils.getDriverType(getDriverUrl())) : driverClass;
	}

	public String getDriverUrl() {
		return get(ConfigSchema.DRIVER_URL);
	}

	public String getUser() {
		return get(ConfigSchema.USER);
	}

	public String getPassword() {
		return get(ConfigSchema.PASSWORD);
	}

	public String getConnectionProvider() {
		return get(ConfigSchema.CONNECTION_PROVIDER);
	}

	public int getInitConnectionSize() {
		return getInt(ConfigSchema.INIT_CONNECTION_SIZE, 1);
	}

	public int getMinConnectionSize() {
		return getInt(ConfigSchema.MIN_CONNECTION_SIZE, 1);
	}

	public int getMaxConnectionSize() {
		return getInt(ConfigSchema.MAX_CONNECTION_SIZE, 10);
	}

	public int getAcquireIncrementSize() {
		return getInt(ConfigSchema.ACQUIRE_INCREMENT_SIZE, 1);
	}

	public int getAcquireRetryAttempts() {
		return getInt(ConfigSchema.ACQUIRE_RETRY_ATTEMPTS, 3);
	}

	/**
	 * @return 获取连接失败后重试的间隔（毫秒）
	 */
	public long getAcquireRetryDelay() {
		// Parsed as a long with a default of 1000 ms, unlike the int getters.
		return JdbcUtils.toLong(get(ConfigSchema.ACQUIRE_RETRY_DELAY), 1000L);
	}

	/**
	 * @return 获取连接的超时时间（秒）
	 */
	public int getConnectionTimeout() {
		return getInt(ConfigSchema.CONNECTION_TIMEOUT, 30);
	}

	/**
	 * @return 连接最大空闲时间（秒）
	 */
	public int getMaxConnectionIdletime() {
		return getInt(ConfigSchema.MAX_CONNECTION_IDLETIME, 600);
	}

	/**
	 * @return 连接最大存活时间（秒）
	 */
	public int getMaxConnectionLifetime() {
		return getInt(ConfigSchema.MAX_CONNECTION_LIFETIME, 1800);
	}

	/**
	 * @return 空闲连接检测周期（秒）
	 */
	public int getIdleConnectionTestPeriod() {
		return getInt(ConfigSchema.IDLE_CONNECTION_TEST_PERIOD, 60);
	}

	/**
	 * @return 未配置时使用数据库方言的测试SQL，为空串时返回null
	 */
	public String getTestSQL() {
		String testSQL = get(ConfigSchema.TEST_SQL);
		// Only an absent key falls back to the dialect; a value that is present but empty turns
		// into null instead of the dialect default.
		if (testSQL == null) {
			testSQL = getDialect().getTestSQL();
		}
		return JdbcUtils.isEmpty(testSQL) ? null : testSQL;
	}

	public boolean isTestConnectionCheckin() {
		return getBoolean(ConfigSchema.TEST_CONNECTION_CHECKIN);
	}

	public boolean isTestConnectionCheckout() {
		return getBoolean(ConfigSchema.TEST_CONNECTION_CHECKOUT);
	}

	/**
	 * @return Statement查询超时时间（秒），0为不限制
	 */
	public int getQueryTimeout() {
		return getInt(ConfigSchema.QUERY_TIMEOUT, 0);
	}

	public boolean isShowSQL() {
		return getBoolean(ConfigSchema.SHOW_SQL);
	}

	public boolean isMonitorEnable() {
		return getBoolean(ConfigSchema.MONITOR_ENABLE);
	}

	public int getWeight() {
		return getInt(ConfigSchema.WEIGHT, 1);
	}

	public String getXaDataSourceClassName() {
		String xaClass = get(ConfigSchema.XA_DATASOURCE_CLASS);
		// Same fallback as getDriverClass, but keyed with the "xa:" prefix that Defaults uses for
		// XA data source classes.
		return JdbcUtils.isEmpty(xaClass) ? Defaults.getJdbcDriver("xa:" + JdbcUtils.getDriverType(getDriverUrl())) : xaClass;
	}

	/**
	 * @return 自定义配置项（&lt;customize&gt;及非标准常量），键不含前缀
	 */
	public Map<String, String> getCustomize() {
		Map<String, String> customize = new HashMap<>();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(ConfigSchema.CUSTOMIZE_PREFIX)) {
				// Each call builds a new map, turning "gdkdb.customize.poolName" into "poolName".
				customize.put(key.substring(ConfigSchema.CUSTOMIZE_PREFIX.length()), get(key));
			}
		}
		return customize;
	}

	public synchronized Dialect getDialect() {
		// Computed once from the first driver class and URL seen; later property changes do not
		// affect it, and synchronized stops two threads from building it at the same time.
		if (dialect == null) {
			dialect = Dialect.getDialect(getDriverClass(), getDriverUrl());
		}
		return dialect;
	}

	/**
	 * @return 由&lt;sequencer&gt;配置的序列生成器，未配置时返回null
	 */
	public SequenceGenerator getSequenceGenerator() {
		return sequenceGenerator;
	}

	void setSequenceGenerator(SequenceGenerator sequenceGenerator) {
		this.sequenceGenerator = sequenceGenerator;
	}

	private static String quote(String value) {
		// null prints as bare null; any other value is JSON-escaped and quoted.
		return value == null ? "null" : '"' + JdbcUtils.escapeJSON(value) + '"';
	}

	@Override
	public String toString() {
		StringBuilder json = new StringBuilder("{\"id\":").append(quote(id));
		// Keys are sorted for stable output, and the password value is printed as "******".
		for (String key : new TreeSet<>(props.stringPropertyNames())) {
			String value = ConfigSchema.PASSWORD.equals(key) ? "******" : get(key);
			json.append(",").append(quote(key)).append(":").append(quote(value));
		}
		return json.append("}").toString();
	}

}
