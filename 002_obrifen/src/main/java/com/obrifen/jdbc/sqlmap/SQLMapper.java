package com.obrifen.jdbc.sqlmap;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SQLMapper {
	private static final int DEFAULT_CACHE_LIMIT = 1000;

	private final LinkedHashMap<String, MappedSQL> preparsedSQLCache;

	private SQLMapper() {
		this.preparsedSQLCache = new LinkedHashMap<String, MappedSQL>(DEFAULT_CACHE_LIMIT, 0.75F, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, MappedSQL> eldest) {
				return size() > DEFAULT_CACHE_LIMIT;
			}
		};
	}

	public static final SQLMapper getMapper() {
		return SingletonSQLMapHolder.INSTANCE;
	}

	public PreparedSQL parseSQL(String sql, Map<String, Object> valuesMap) {
		if ((sql == null) || (sql.length() == 0)) {
			throw new DynamicSQLSyntaxException("The SQL statement can not be empty!");
		}

		MappedSQL mappedSql = this.preparsedSQLCache.get(sql);
		if (mappedSql != null) {
			return mappedSql.substitute(valuesMap);
		}
		synchronized (this.preparsedSQLCache) {
			mappedSql = this.preparsedSQLCache.get(sql);
			if (mappedSql == null) {
				mappedSql = DynamicSQLParser.parseDynamicNamedSqlStatement(sql);
				preparsedSQLCache.put(sql, mappedSql);
			}
			return mappedSql.substitute(valuesMap);
		}
	}

	private static class SingletonSQLMapHolder {
		static final SQLMapper INSTANCE = new SQLMapper();
	}
}
