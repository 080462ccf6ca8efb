/*
 * Builds Oracle-specific SQL for the shared dialect contract: paging by wrapping the query in
 * ROWNUM subqueries, a validation query against DUAL, and a table-existence check through JDBC
 * metadata limited to the connection user's schema.
 */
package com.obrifen.jdbc.dialect;

import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Oracle dialect.
 *
 */
public class OracleDialect extends Dialect {

  private static final Logger LOGGER = LoggerFactory.getLogger(OracleDialect.class);

  private static final String TEST_SQL = "SELECT 1 FROM DUAL";

  @Override
  public String getLimitSQL(String sql, int offset, int limit) {
    StringBuilder sb = new StringBuilder(sql.length() + 200);

    // With an offset, ROWNUM is saved as RN_ in a middle query so the outer query can skip rows;
    // for example, offset 20 and limit 10 keep ROWNUM <= 30, then RN_ > 20, giving rows 21 to 30.
    if (offset > 0) {
      sb.append("SELECT * FROM (SELECT ROW_.*, ROWNUM RN_ FROM (");
    } else {
      sb.append("SELECT * FROM (");
    }

    sb.append(sql);

    if (offset > 0) {
      sb.append(") ROW_ WHERE ROWNUM <=").append(offset + limit).append(") TB_TMP_ WHERE TB_TMP_.RN_ >").append(offset);
    } else {
      // With no offset, only the ROWNUM cap is needed.
      sb.append(") WHERE ROWNUM <= " + (offset + limit));
    }

    return sb.toString();
  }

  @Override
  public String getTestSQL() {
    return TEST_SQL;
  }

  @Override
  public boolean checkTableExists(String tableName, Connection conn) {
    if (tableName == null || tableName.length() == 0) {
      throw new IllegalArgumentException("Argument `tableName` is required.");
    }

    ResultSet rs = null;
    try {
      DatabaseMetaData meta = conn.getMetaData();
      // Only tables owned by the connecting user match, and tableName is passed as a pattern
      // exactly as given.
      rs = meta.getTables(null, meta.getUserName(), tableName, TABLE_TYPES);
      return rs.next();
    } catch (SQLException e) {
      LOGGER.error("OracleDialect#checkTableExists() failed, caused by: ", e);
      // A metadata failure is reported as the table being absent rather than thrown.
      return false;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          LOGGER.error("OracleDialect#checkTableExists() failed to close ResultSet, caused by: ", e);
        }
      } // end if
    } // end try
  }
}
