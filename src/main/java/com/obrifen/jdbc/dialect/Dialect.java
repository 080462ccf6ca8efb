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
 * The database Dialects.
 *
 */
public abstract class Dialect {
  private static final Logger LOGGER = LoggerFactory.getLogger(Dialect.class);

  static final String TEST_SQL_SELECT_1 = "select 1";
  static String[] TABLE_TYPES = { "TABLE" };

  /**
   * Get the real SQL string with paging information.
   * 
   * @param sql the origin SQL string
   * @param offset the offset in record
   * @param limit fetch size
   * @return SQL with paging information
   */
  protected abstract String getLimitSQL(String sql, int offset, int limit);

  /**
   * Get the TestSQL used to test Connection is valid or not for current database.
   * 
   * @return the test SQL
   */
  public abstract String getTestSQL();

  /**
   * Check the given table name is exists in the database or not.
   * 
   * @param tableName the table name
   * @return true if table is exists, false otherwise
   * @throws IllegalArgumentException if tableName is null or length is 0
   */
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
      LOGGER.error(
          "Dialect use `DatabaseMetaData#getTables(null,null,tablename,{\"TABLE\"})` check table exists failed, caused by: ",
          e);
      return false;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          LOGGER.error("Dialect#checkTableExists() failed to close ResultSet, caused by: ", e);
        }
      } // end if
    } // end try
  }

  /**
   * Get the paging SQL.
   * 
   * @param sql the origin SQL.
   * @param page current page number
   * @param pagesize page size
   * @return paging SQL
   */
  public final String getPaginationSQL(String sql, int page, int pagesize) {
    int offset = page < 1 ? 0 : (page - 1) * pagesize;
    int limit = pagesize < 0 ? 0 : pagesize;

    try {
      return getLimitSQL(sql, offset, limit);
    } catch (Exception e) {
      throw new UnSupportedDialectException(e);
    }
  }

  /**
   * Gets suitable dialect by connection driver class and url.
   * 
   * @param driverClass Connection driver class
   * @param driverUrl Connection driver url
   * @return Dialect instance
   */
  public final static Dialect getDialect(String driverClass, String driverUrl) {
    if (JdbcUtils.isEmpty(driverClass) || JdbcUtils.isEmpty(driverUrl)) {
      return new UnSupportedDialect();
    }

    String lowerDriverClass = driverClass.toLowerCase(Locale.ENGLISH);
    String lowerDriverUrl = driverUrl.toLowerCase(Locale.ENGLISH);

    if (lowerDriverClass.indexOf("mysql") > -1 || lowerDriverUrl.indexOf(":mysql:") > -1) {
      return new MySQLDialect();
    }

    if (lowerDriverClass.indexOf("oracle") > -1 || lowerDriverUrl.indexOf(":oracle:") > -1) {
      return new OracleDialect();
    }

    if (lowerDriverClass.indexOf("postgresql") > -1 || lowerDriverUrl.indexOf(":postgresql:") > -1) {
      return new PostgreSQLDialect();
    }

    if (lowerDriverClass.indexOf("vertica") > -1 || lowerDriverUrl.indexOf(":vertica:") > -1) {
      return new VerticaDialect();
    }

    if (lowerDriverClass.indexOf("hive") > -1 || lowerDriverUrl.indexOf(":hive2:") > -1) {
      return new HiveDialect();
    }

    if (lowerDriverClass.indexOf("sqlite") > -1 || lowerDriverUrl.indexOf(":sqlite:") > -1) {
      return new SQLiteDialect();
    }

    if (lowerDriverClass.indexOf(".mariadb.") > -1 || lowerDriverUrl.indexOf(":mariadb:") > -1) {
      return new MariaDBDialect();
    }

    if (lowerDriverClass.indexOf("greenplum") > -1 || lowerDriverUrl.indexOf(":greenplum:") > -1) {
      return new GreenplumDialect();
    }

    if (lowerDriverClass.indexOf(".avatica.") > -1 || lowerDriverUrl.indexOf(":avatica:") > -1) {
      return new AvaticaDialect();
    }

    if (lowerDriverClass.indexOf("ibm.db2.") > -1 || lowerDriverUrl.indexOf(":db2:") > -1) {
      return new DB2Dialect();
    }

    if (lowerDriverClass.indexOf("sybase") > -1 || lowerDriverUrl.indexOf(":sybase:") > -1) {
      return new SybaseDialect();
    }

    if (lowerDriverClass.indexOf(".h2.") > -1 || lowerDriverUrl.indexOf(":h2:") > -1) {
      return new H2Dialect();
    }

    if (lowerDriverClass.indexOf("hsqldb") > -1 || lowerDriverUrl.indexOf(":hsqldb:") > -1) {
      return new HSQLDialect();
    }

    // microsoft sqlserver
    if (lowerDriverClass.indexOf("microsoft.jdbc.sqlserver") > -1
        || lowerDriverUrl.indexOf(":microsoft:sqlserver:") > -1) {
      // 2000
      return new SQLServer2000Dialect();
    }

    if (lowerDriverClass.indexOf("microsoft.sqlserver") > -1
        || lowerDriverUrl.indexOf(":sqlserver:") > -1) {
      // 2005
      return new SQLServer2005Dialect();
    }

    return new UnSupportedDialect();
  }

  @Override
  public String toString() {
    return getClass().getName();
  }
}
