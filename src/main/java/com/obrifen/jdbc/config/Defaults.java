/*
 * Fixed lookup table from a database type key, as produced by JdbcUtils.getDriverType, to a
 * default JDBC driver class name, with "xa:"-prefixed keys for XA data source classes. Keys are
 * stored in lowercase and getJdbcDriver lowercases its argument, so a key such as "XA:TYPE" finds
 * "xa:type"; a null or unknown key gives null.
 */
package com.obrifen.jdbc.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 各数据库类型（JDBC URL子协议）默认的JDBC驱动类及XADataSource实现类（键为"xa:"+类型）
 */
final class Defaults {

	private static final Map<String, String> JDBC_DRIVERS = new HashMap<>();

	static {
		// Filled once when the class loads and never written afterwards.
		JDBC_DRIVERS.put("mysql", "com.mysql.jdbc.Driver");
		JDBC_DRIVERS.put("mariadb", "org.mariadb.jdbc.Driver");
		JDBC_DRIVERS.put("oracle", "oracle.jdbc.OracleDriver");
		JDBC_DRIVERS.put("postgresql", "org.postgresql.Driver");
		JDBC_DRIVERS.put("sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		JDBC_DRIVERS.put("db2", "com.ibm.db2.jcc.DB2Driver");
		JDBC_DRIVERS.put("h2", "org.h2.Driver");
		JDBC_DRIVERS.put("hsqldb", "org.hsqldb.jdbc.JDBCDriver");
		JDBC_DRIVERS.put("sqlite", "org.sqlite.JDBC");
		JDBC_DRIVERS.put("sybase", "com.sybase.jdbc4.jdbc.SybDriver");
		JDBC_DRIVERS.put("vertica", "com.vertica.jdbc.Driver");
		JDBC_DRIVERS.put("hive2", "org.apache.hive.jdbc.HiveDriver");
		JDBC_DRIVERS.put("avatica", "org.apache.calcite.avatica.remote.Driver");
		JDBC_DRIVERS.put("derby", "org.apache.derby.jdbc.ClientDriver");

		// Only some types have an XA entry; for the rest, the "xa:" lookup returns null and no XA
		// class is set.
		JDBC_DRIVERS.put("xa:mysql", "com.mysql.jdbc.jdbc2.optional.MysqlXADataSource");
		JDBC_DRIVERS.put("xa:mariadb", "org.mariadb.jdbc.MariaDbDataSource");
		JDBC_DRIVERS.put("xa:oracle", "oracle.jdbc.xa.client.OracleXADataSource");
		JDBC_DRIVERS.put("xa:postgresql", "org.postgresql.xa.PGXADataSource");
		JDBC_DRIVERS.put("xa:sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerXADataSource");
		JDBC_DRIVERS.put("xa:db2", "com.ibm.db2.jcc.DB2XADataSource");
		JDBC_DRIVERS.put("xa:h2", "org.h2.jdbcx.JdbcDataSource");
		JDBC_DRIVERS.put("xa:hsqldb", "org.hsqldb.jdbc.pool.JDBCXADataSource");
	}

	private Defaults() {
	}

	static String getJdbcDriver(String key) {
		return key == null ? null : JDBC_DRIVERS.get(key.toLowerCase());
	}

}
