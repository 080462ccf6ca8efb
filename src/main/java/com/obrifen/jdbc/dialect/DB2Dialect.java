/*
 * Pages DB2 queries by numbering rows with ROWNUMBER() OVER() around the wrapped query; offset 20
 * with limit 10 keeps RN_ 21 through 30.
 */
package com.obrifen.jdbc.dialect;

/**
 * DB2 dialect.
 *
 */
public class DB2Dialect extends Dialect {

  @Override
  protected String getLimitSQL(String sql, int offset, int limit) {
    return "SELECT * FROM (SELECT TMP_.*, ROWNUMBER() OVER() AS RN_ FROM (" + sql + ") AS TMP_) AS TB_TMP_ WHERE TB_TMP_.RN_ > " + offset + " AND TB_TMP_.RN_ <= " + (offset + limit);
  }

  @Override
  public String getTestSQL() {
    return "SELECT 1 FROM SYSIBM.SYSDUMMY1";
  }
}
