package com.obrifen.jdbc.dialect;

import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * <pre>
 * Description：Dialect抽象定义
 * </pre>
 *
 */
public abstract class Dialect {
	private static final Logger LOGGER = LoggerFactory.getLogger(Dialect.class);
	static final String TEST_SQL_SELECT_1 = "select 1";
	static String[] TABLE_TYPES = new String[] { "TABLE" };

	/**
	 * Limit and offset.
	 * @param sql
	 * @param offset
	 * @param limit
	 * @return
	 */
	protected abstract String getLimitSQL(String sql, final int offset, final int limit);

	public abstract String getTestSQL();

	public boolean checkTableExists(String tableName, Connection conn) {
		if (tableName == null || tableName.length() == 0) {
			throw new IllegalArgumentException("Argument `tableName` is required.");
		}

		ResultSet rs = null;
		try {
			DatabaseMetaData meta = conn.getMetaData();
			rs = meta.getTables(null, null, tableName, TABLE_TYPES);
			return rs.next();
		} catch (SQLException e) {
			LOGGER.error("Dialect use `DatabaseMetaData#getTables(null,null,tablename,{\"TABLE\"})` check table exists failed, caused by: ", e);
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOGGER.error("Dialect#checkTableExists() failed to close ResultSet, caused by: ", e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOGGER.error("Dialect#checkTableExists() failed to close Connection, caused by: ", e);
				}
			}
		}
	}

	public final String getPaginationSQL(String sql, int page, int pagesize) {
		int offset = page < 1 ? 0 : (page - 1) * pagesize;
		int limit = pagesize < 0 ? 0 : pagesize;
		try {
			return getLimitSQL(sql, offset, limit);
		} catch (Exception e) {
			throw new UnSupportedDialectException(e);
		}
	}

	public final static Dialect getDialect(String driverClass, String driverUrl) {
		if (JdbcUtils.isEmpty(driverClass) || JdbcUtils.isEmpty(driverUrl)) {
			return new UnSupportedDialect();
		}

		String lowerDriverClass = driverClass.toLowerCase(Locale.ENGLISH);
		String lowerDriverUrl = driverUrl.toLowerCase(Locale.ENGLISH);

		if (lowerDriverClass.indexOf("mysql") > -1 || lowerDriverUrl.indexOf(":mysql:") > -1) {
			return new MySQLDialect();
		} else if (lowerDriverClass.indexOf("oracle") > -1 || lowerDriverUrl.indexOf(":oracle:") > -1) {
			return new OracleDialect();
		} else if (lowerDriverClass.indexOf("postgresql") > -1 || lowerDriverUrl.indexOf(":postgresql:") > -1) {
			return new PostgreSQLDialect();
		} else if (lowerDriverClass.indexOf("vertica") > -1 || lowerDriverUrl.indexOf(":vertica:") > -1) {
			return new VerticaDialect();
		} else if (lowerDriverClass.indexOf("hive") > -1 || lowerDriverUrl.indexOf(":hive2:") > -1) {
			return new HiveDialect();
		} else if (lowerDriverClass.indexOf("sqlite") > -1 || lowerDriverUrl.indexOf(":sqlite:") > -1) {
			return new SQLiteDialect();
		} else if (lowerDriverClass.indexOf(".mariadb.") > -1 || lowerDriverUrl.indexOf(":mariadb:") > -1) {
			return new MariaDBDialect();
		} else if (lowerDriverClass.indexOf("greenplum") > -1 || lowerDriverUrl.indexOf(":greenplum:") > -1) {
			return new GreenplumDialect();
		} else if (lowerDriverClass.indexOf(".avatica.") > -1 || lowerDriverUrl.indexOf(":avatica:") > -1) {
			return new AvaticaDialect();
		} else if (lowerDriverClass.indexOf("ibm.db2.") > -1 || lowerDriverUrl.indexOf(":db2:") > -1) {
			return new DB2Dialect();
		} else if (lowerDriverClass.indexOf("sybase") > -1 || lowerDriverUrl.indexOf(":sybase:") > -1) {
			return new SybaseDialect();
		} else if (lowerDriverClass.indexOf(".h2.") > -1 || lowerDriverUrl.indexOf(":h2:") > -1) {
			return new H2Dialect();
		} else if (lowerDriverClass.indexOf("hsqldb") > -1 || lowerDriverUrl.indexOf(":hsqldb:") > -1) {
			return new HSQLDialect();
		} else if (lowerDriverClass.indexOf("microsoft.jdbc.sqlserver") > -1 || lowerDriverUrl.indexOf(":microsoft:sqlserver:") > -1) {
			return new SQLServer2000Dialect();
		} else if (lowerDriverClass.indexOf("microsoft.sqlserver") > -1 || lowerDriverUrl.indexOf(":sqlserver:") > -1) {
			return new SQLServer2005Dialect();
		}

		return new UnSupportedDialect();
	}

	@Override
	public String toString() {
		return this.getClass().getName();
	}

}
