package com.obrifen.jdbc.dialect;

/**
 * SQL Server 2000 dialect.
 *
 */
public class SQLServer2000Dialect extends Dialect {

  @Override
  protected String getLimitSQL(String sql, int offset, int limit) {
    throw new UnsupportedOperationException("SQLServer2000 auto paging SQL not supported default for now, please write it your own.");
  }

  @Override
  public String getTestSQL() {
    throw new UnsupportedOperationException("SQLServer2000 TestSQL not supported default for now, please config it in your <datasource><test-sql>...</test-sql></datasource>.");
  }

}
