/*
 * Pages with the LIMIT offset, count form, offset first, and checks connections with select 1.
 */
package com.obrifen.jdbc.dialect;

/**
 * MySQL dialect.
 *
 */
public class MySQLDialect extends Dialect {

  @Override
  protected String getLimitSQL(String sql, int offset, int limit) {
    return sql + " LIMIT " + offset + ", " + limit;
  }

  @Override
  public String getTestSQL() {
    return TEST_SQL_SELECT_1;
  }
}
