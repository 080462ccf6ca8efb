/*
 * Pages by appending LIMIT count then OFFSET, and checks connections with select 1;
 * GreenplumDialect inherits both.
 */
package com.obrifen.jdbc.dialect;

/**
 * PostgreSQL dialect.
 *
 */
public class PostgreSQLDialect extends Dialect {

  @Override
  protected String getLimitSQL(String sql, int offset, int limit) {
    return sql + " LIMIT " + limit + " OFFSET " + offset;
  }

  @Override
  public String getTestSQL() {
    return TEST_SQL_SELECT_1;
  }
}
