/*
 * Pages Avatica queries with a standard OFFSET n ROWS FETCH NEXT m ROWS ONLY suffix; connections
 * are tested with VALUES 1.
 */
package com.obrifen.jdbc.dialect;

/**
 * Apache Calcite Avatica dialect.
 *
 */
public class AvaticaDialect extends Dialect {

  @Override
  protected String getLimitSQL(String sql, int offset, int limit) {
    return sql + " OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
  }

  @Override
  public String getTestSQL() {
    return "VALUES 1";
  }
}
