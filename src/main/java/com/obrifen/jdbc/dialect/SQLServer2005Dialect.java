/*
 * Dialect for SQL Server 2005 whose paging call always throws, so callers must write their own
 * offset and limit query.
 */
package com.obrifen.jdbc.dialect;

/**
 * Auto paging SQL is not supported.
 *
 */
public class SQLServer2005Dialect extends Dialect {

	@Override
	protected String getLimitSQL(String sql, int offset, int limit) {
		throw new UnsupportedOperationException("SQLServer2005 auto paging SQL not supported default for now, please write it your own.");
	}

	@Override
	public String getTestSQL() {
		return "";
	}

}
