/*
 * Builds paged SQL by appending LIMIT count then OFFSET, and checks connections with a plain
 * select 1.
 */
package com.obrifen.jdbc.dialect;

/**
 * H2 dialect.
 *
 */
public class H2Dialect extends Dialect {

  @Override
  protected String getLimitSQL(String sql, int offset, int limit) {
    return sql + " LIMIT " + limit + " OFFSET " + offset;
  }

  @Override
  public String getTestSQL() {
    return TEST_SQL_SELECT_1;
  }
}
