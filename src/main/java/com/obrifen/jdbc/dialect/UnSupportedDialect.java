/*
 * Fallback dialect whose paging SQL and table-existence check both throw
 * UnSupportedDialectException, so callers relying on either must handle it.
 */
package com.obrifen.jdbc.dialect;

import java.sql.Connection;

/**
 * <pre>
 * Description：UnSupportedDialect
 * </pre>
 *
 */
public class UnSupportedDialect extends Dialect {

	@Override
	public String getLimitSQL(String sql, int offset, int limit) {
		throw new UnSupportedDialectException("Unsupported database dialect, please concat paging sql by yourself!");
	}

	@Override
	public String getTestSQL() {
		return "";
	}

	/**
	 * Unlike the other dialects here, the table check is overridden too, so it fails instead of
	 * running inherited logic.
	 */
	@Override
	public boolean checkTableExists(String tableName, Connection conn) {
		throw new UnSupportedDialectException("Unsupported database dialect, checkTableExists() not supported!");
	}

}
