package com.obrifen.jdbc.sqlmap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Mapper SQL容器
 */
public final class MapperSQLS {
	private Map<String, SQLCommand> sqls = Collections.emptyMap();

	/**
	 * 构造函数
	 */
	MapperSQLS(Map<String, SQLCommand> mapperSqls) {
		if (mapperSqls != null) {
			this.sqls = mapperSqls;
		}
	}

	/**
	 * 获取SQL命令
	 * 
	 * @param id
	 * @return
	 */
	SQLCommand getSQLCommand(String id) {
		return sqls.get(id);
	}

	/**
	 * 获取SQL
	 * 
	 * @param id
	 * @return
	 */
	public String getSQL(String id) {
		SQLCommand cmd = getSQLCommand(id);
		if (cmd == null) {
			return "";
		}
		return cmd.getSql();
	}

	/**
	 * 获取SQL
	 * 
	 * @param id
	 * @param context
	 * @return
	 */
	protected String getSQL(String id, Map<String, Object> context) {
		SQLCommand cmd = getSQLCommand(id);
		if (cmd == null) {
			return "";
		}
		return cmd.getSql(context);
	}

	/**
	 * 所有的SQL标识(ID)
	 * 
	 * @return
	 */
	public Set<String> keys() {
		return Collections.unmodifiableSet(sqls.keySet());
	}

	/**
	 * 判断SQL配置是否存在
	 * 
	 * @param id
	 * @return
	 */
	public boolean hasSQL(String id) {
		return sqls.containsKey(id);
	}
}
