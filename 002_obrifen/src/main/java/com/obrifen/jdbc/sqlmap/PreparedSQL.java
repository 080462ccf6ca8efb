package com.obrifen.jdbc.sqlmap;

public final class PreparedSQL {

	private String pSql;

	private Object[] paramValues;
	
	private String[] namedNames;

	protected PreparedSQL(String sql, Object[] paramValues) {
		this.pSql = ((sql != null) ? sql : "");
		this.paramValues = ((paramValues != null) ? paramValues : new Object[0]);
		this.namedNames = new String[0];
	}

	public String getPreparedStatementSQL() {
		return pSql;
	}

	public Object[] getPreparedStatementParameterValues() {
		return paramValues;
	}

	public String[] getNamedParameterNames() {
		return namedNames;
	}
	
	protected void setNamedParameterNames(String[] namedNames) {
		if (namedNames != null) {
			this.namedNames = namedNames;
		}
	}
	
	
}
