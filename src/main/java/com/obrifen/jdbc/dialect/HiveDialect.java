/*
 * Pages with LIMIT offset, count, or with just LIMIT count when offset is 0, and checks
 * connections with select 1.
 */
package com.obrifen.jdbc.dialect;

/**
 * Hive dialect.
 *
 */
public class HiveDialect extends Dialect {

  @Override
  protected String getLimitSQL(String sql, int offset, int limit) {
    return offset > 0 ? sql + " LIMIT " + offset + ", " + limit : sql + " LIMIT " + limit;
  }

  @Override
  public String getTestSQL() {
    return TEST_SQL_SELECT_1;
  }
}
