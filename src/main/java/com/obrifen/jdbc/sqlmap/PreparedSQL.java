package com.obrifen.jdbc.sqlmap;

/**
 * The preparedStatement ready container
 *
 */
public class PreparedSQL {

    /* For preparedStatement */
    private String preparedSql;
    private Object[] paramValues;
    private String[] namedNames;
    {
        preparedSql = "";
        paramValues = new Object[0];
        // For name parameter
        namedNames = new String[0];
    }

    /**
     * Construt with no object
     */
    protected PreparedSQL() {
        super();
    }

    /**
     * construt with preparedSQL & values
     * 
     * @param sql
     * @param paramValues
     */
    protected PreparedSQL(String sql, Object[] paramValues) {
        super();
        if (sql != null) {
            this.preparedSql = sql;
        }
        if (paramValues != null) {
            this.paramValues = paramValues;
        }
    }

    /* For preparedStatement */

    /**
     * @return the preparedSql
     */
    public String getPreparedStatementSQL() {
        return preparedSql;
    }

    /**
     * @param sql the preparedSql to set
     */
    protected void setPreparedStatementSQL(String sql) {
        if (sql != null) {
            this.preparedSql = sql;
        }
    }

    /**
     * @return the paramValues
     */
    public Object[] getPreparedStatementParameterValues() {
        return paramValues;
    }

    /**
     * @param values the paramValues to set
     */
    protected void setPreparedStatementParameterValues(Object[] values) {
        if (values != null) {
            this.paramValues = values;
        }
    }

    /*For NamedParameter */

    /**
     * @return the namedNames
     */
    public String[] getNamedParameterNames() {
        return namedNames;
    }

    /**
     * @param paramNames the namedNames to set
     */
    protected void setNamedParameterNames(String[] paramNames) {
        if (paramNames != null) {
            this.namedNames = paramNames;
        }
    }

}
