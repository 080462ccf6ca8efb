/*
 * Appends LIMIT count then OFFSET for paging, and checks connections by selecting 1 from a system
 * users table.
 */
package com.obrifen.jdbc.dialect;

/**
 * HSQLDB dialect.
 *
 */
public class HSQLDialect extends Dialect {

  @Override
  protected String getLimitSQL(String sql, int offset, int limit) {
    return sql + " LIMIT " + limit + " OFFSET " + offset;
  }

  @Override
  public String getTestSQL() {
    return "SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS";
  }
}
