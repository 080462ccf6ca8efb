/*
 * Classifies a SQL string by its leading keyword after trimming, removing comments and collapsing
 * whitespace, and tells which kinds only read data. getSQLType tests prefixes in a fixed order,
 * narrows select into SELECT_FOR_UPDATE with a regex, and rejects everything else.
 */
package com.obrifen.jdbc.util;

import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * SQL类型。
 * 
 */
public enum SQLType {

    SELECT,
    /**INSERT类型**/
    INSERT,
    /**UPDATE类型**/
    UPDATE,
    /**DELETE类型**/
    DELETE,
    /**SELECT... FOR UPDATE类型**/
    SELECT_FOR_UPDATE,
    /** REPLACE类型**/
    REPLACE,
    /** TRUNCATE类型	  **/
    TRUNCATE,

    /** CREATE类型**/
    CREATE,
    /** DROP类型**/
    DROP,

    /**
     * LOAD statements, counted as reads by isRead.
     */
    LOAD,

    /**
     * SHOW statements, counted as reads by isRead.
     */
    SHOW,
    /**ALTER类型**/
    ALTER;

    /**SELECT... FOR UPDATE正则表达式匹配模式**/
    private static final Pattern SELECT_FOR_UPDATE_PATTERN;
    static {
        // The pattern is anchored and must match the whole string, and "." does not cross line
        // breaks. It works here because getSQLType first collapses all whitespace into single
        // spaces.
        SELECT_FOR_UPDATE_PATTERN = Pattern.compile(
                "^select\\s+.*\\s+for\\s+update.*$", Pattern.CASE_INSENSITIVE);
    }

    /**
     * 是否为读数据
     * 
     * @return SELECT、SHOW、LOAD类型时返回true，否则返回false
     */
    public boolean isRead() {
        // SELECT falls through to the shared return true. SELECT_FOR_UPDATE and every write or DDL
        // type reach return false.
        switch (this) {
            case SELECT:
                // SELECT... FOR UPDATE一般伴随着修改数据，不属读数据
            case SHOW:
            case LOAD:
                return true;
        }
        return false;
    }

    /**
     * 判断SQL类型。
     * 
     * <p>支持的SQL类型有：
     * <ul>
     * <li>SELECT，SELECT...FOR UPDATE...，
     * <li>INSERT，UPDATE，DELETE，REPLACE
     * <li>TRUNCATE，DROP，CREATE，ALTER
     * <li>LOAD，SHOW
     * </ul>
     * 
     * <p>注：其余类型的SQL将被认为非法。
     * <p>注：SQL若有注释则自动去除注释。
     * <p>注：SELECT... FOR UPDATE类型的SQL，必须以"SELECT xxx FOR UPDATE"样式开头，其间可有注释。
     * 
     * @param sql 为<code>NULL</code>时，抛出&nbsp;<tt>SQLException</tt>
     * @return 返回判断的SQL类型
     * @throws SQLException 非法SQL时，抛出
     */
    public static SQLType getSQLType(String sql) throws SQLException {
        if (sql == null) {
            throw new SQLException("The `sql` param must not be null!");
        }

        // Trimming first keeps leading whitespace from defeating the prefix tests below.
        String noCommentsSql = sql.trim();
        if (noCommentsSql.indexOf("/*") > -1) {
            noCommentsSql = JdbcUtils.stripComments(noCommentsSql, "'\"", "'\"", true,
                    true, true, true);
        }
        // For example, "SELECT\n*\t FROM t" becomes "SELECT * FROM t", so the single-space
        // prefixes below match.
        noCommentsSql = noCommentsSql.replaceAll("\\s+", " ").trim();

        // Each prefix carries a trailing space, so "selectx" does not match. A bare "select" with
        // nothing after it also fails and ends in the exception.
        if (JdbcUtils.startsWithIgnoreCase(noCommentsSql, "select ")) {
            // The cheap " for " check skips the regex for most queries. For example, "select *
            // from t for update" gives SELECT_FOR_UPDATE, while "select * from t for share" fails
            // the regex and gives SELECT.
            if (noCommentsSql.toLowerCase().indexOf(" for ") > -1
                    && SELECT_FOR_UPDATE_PATTERN.matcher(noCommentsSql)
                            .matches()) {
                return SELECT_FOR_UPDATE;
            } else {
                return SELECT;
            }
        } else if (JdbcUtils.startsWithIgnoreCase(noCommentsSql, "insert ")) {
            return INSERT;
        } else if (JdbcUtils.startsWithIgnoreCase(noCommentsSql, "update ")) {
            return UPDATE;
        } else if (JdbcUtils.startsWithIgnoreCase(noCommentsSql, "delete ")) {
            return DELETE;
        } else if (JdbcUtils.startsWithIgnoreCase(noCommentsSql, "create ")) {
            return CREATE;
        } else if (JdbcUtils.startsWithIgnoreCase(noCommentsSql, "drop ")) {
            return DROP;
        } else if (JdbcUtils.startsWithIgnoreCase(noCommentsSql, "alter ")) {
            return ALTER;
        } else if (JdbcUtils
                .startsWithIgnoreCase(noCommentsSql, "replace ")) {
            return REPLACE;
        } else if (JdbcUtils
                .startsWithIgnoreCase(noCommentsSql, "truncate ")) {
            return TRUNCATE;
        } else if (JdbcUtils.startsWithIgnoreCase(noCommentsSql, "load ")) {
            return LOAD;
        } else if (JdbcUtils.startsWithIgnoreCase(noCommentsSql, "show ")) {
            return SHOW;
        } else {
            // 非法SQL类型
            throw new SQLException(
                    "Only SELECT, SELECT...FOR UPDATE..., INSERT, UPDATE, DELETE, REPLACE, TRUNCATE, CREATE, DROP, LOAD, SHOW and ALTER sql is supported!");
        }
    }
}
