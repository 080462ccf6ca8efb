package com.obrifen.jdbc.dialect;

/**
 * Sybase database dialect.
 *
 */
public class SybaseDialect extends Dialect {

  @Override
  protected String getLimitSQL(String sql, int offset, int limit) {
    throw new UnsupportedOperationException("Sybase auto paging SQL not supported default for now, please write it your own.");
  }

  @Override
  public String getTestSQL() {
    throw new UnsupportedOperationException("Sybase TestSQL not supported default for now, please config it in your <datasource><test-sql>...</test-sql></datasource>.");
  }

}
