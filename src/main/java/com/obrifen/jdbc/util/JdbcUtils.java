/*
 * Static helpers used around JDBC calls: string checks and lenient number parsing, binding
 * positional parameters, SQL logging, tidying driver URLs and identifiers, JSON escaping, and
 * stripping comments from SQL outside quoted text. The methods share no state beyond the logger
 * used by printSQL.
 */
package com.obrifen.jdbc.util;

import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

/**
 * JDBC相关工具方法
 */
public final class JdbcUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcUtils.class);

    private JdbcUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 是否为可直接从单列读取的标量类型（基本类型及其包装类、字符串、数值、日期时间、二进制、大对象及Object）
     */
    public static boolean isScalarType(Class<?> type) {
        // Enums return false before the checks below; because these are subtype checks,
        // StringBuilder, BigDecimal and java.sql.Timestamp all count as scalar.
        if (type == null || type.isEnum()) {
            return false;
        }
        return type.isPrimitive() || type == Object.class || type == Boolean.class || type == Character.class
                || type == byte[].class || CharSequence.class.isAssignableFrom(type)
                || Number.class.isAssignableFrom(type) || java.util.Date.class.isAssignableFrom(type)
                || Clob.class.isAssignableFrom(type) || Blob.class.isAssignableFrom(type);
    }

    /**
     * Surrounding whitespace is allowed; null, blank, non-numeric and out-of-range input all fall
     * back to defaultValue, e.g. " 42 " gives 42 and "4.2" gives the default.
     */
    public static int toInt(String str, int defaultValue) {
        if (isEmpty(str)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long toLong(String str, long defaultValue) {
        if (isEmpty(str)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 按顺序填充PreparedStatement参数，null值按参数的类型设置为NULL
     */
    public static void fillStatement(PreparedStatement pstmt, Object[] params) throws SQLException {
        if (params == null || params.length == 0) {
            return;
        }
        // JDBC parameter indexes start at 1, so params[i] binds to index i + 1.
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
                pstmt.setObject(i + 1, params[i]);
                continue;
            }
            // setNull needs an SQL type, so it is read from the parameter metadata, with VARCHAR
            // used when the driver cannot report it.
            int sqlType = Types.VARCHAR;
            try {
                sqlType = pstmt.getParameterMetaData().getParameterType(i + 1);
            } catch (SQLException e) {
                // 驱动不支持获取参数类型时按VARCHAR处理
            }
            pstmt.setNull(i + 1, sqlType);
        }
    }

    public static boolean supportsBatchUpdates(Connection conn) throws SQLException {
        return conn.getMetaData().supportsBatchUpdates();
    }

    public static void printSQL(String sql, Object[] params) {
        // deepToString also renders nested arrays, such as byte[] parameters, element by element.
        LOGGER.info("SQL: " + sql + (params == null ? "" : "\nParameters: " + Arrays.deepToString(params)));
    }

    public static void printSQL(String sql, Map<String, Object> paramsMap) {
        LOGGER.info("SQL: " + sql + (paramsMap == null ? "" : "\nParameters: " + paramsMap));
    }

    /**
     * 将异常及其所有cause的信息追加到消息之后
     */
    public static String fillExceptionMessages(String message, Throwable e) {
        StringBuilder messages = new StringBuilder(message);
        // The walk stops at a null cause or at an exception that is its own cause; e.g. "failed"
        // with an SQLException caused by an IOException yields three lines: the message, the
        // SQLException's message and the IOException's message.
        for (Throwable cause = e; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            messages.append("\n").append(cause.getMessage());
        }
        return messages.toString();
    }

    /**
     * 去掉连接URL中?或;之后的参数
     */
    public static String cleanDriverUrl(String driverUrl) {
        if (driverUrl == null) {
            return null;
        }
        String url = driverUrl.trim();
        int end = url.length();
        // The URL is cut at whichever of ? and ; comes first, e.g.
        // "jdbc:h2:mem:x;DB_CLOSE_DELAY=-1" becomes "jdbc:h2:mem:x"; a URL without either is
        // returned trimmed.
        for (char c : new char[] { '?', ';' }) {
            int idx = url.indexOf(c);
            if (idx != -1 && idx < end) {
                end = idx;
            }
        }
        return url.substring(0, end).trim();
    }

    /**
     * 返回连接URL中jdbc:之后的子协议（小写），如：jdbc:mysql://... 返回mysql
     */
    public static String getDriverType(String driverUrl) {
        if (driverUrl == null) {
            return null;
        }
        String url = driverUrl.trim();
        if (!startsWithIgnoreCase(url, "jdbc:")) {
            return null;
        }
        // Index 5 is just past "jdbc:"; the subprotocol runs to the next colon or, if there is
        // none, to the end, e.g. "JDBC:H2:mem:x" gives "h2".
        int end = url.indexOf(':', 5);
        return (end == -1 ? url.substring(5) : url.substring(5, end)).toLowerCase();
    }

    /**
     * 只保留SQL标识符中的合法字符（字母、数字、_、$、.）
     */
    public static String cleanSQLField(String field) {
        if (field == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(field.length());
        for (char c : field.toCharArray()) {
            // Character.isLetterOrDigit also accepts non-ASCII letters; spaces, quotes, semicolons
            // and other punctuation are dropped, so "a b;--" becomes "ab".
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 按JSON字符串转义（引号、反斜杠及控制字符），null返回空串
     */
    public static String escapeJSON(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static boolean startsWithIgnoreCase(String str, String prefix) {
        return str != null && prefix != null && str.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * 去掉引号之外的注释
     * @param src SQL
     * @param stringOpens 字符串开始引号
     * @param stringCloses 与开始引号一一对应的结束引号
     * @param slashStarComments 是否去掉/* ... *&#47;注释
     * @param slashSlashComments 是否去掉//注释
     * @param hashComments 是否去掉#注释
     * @param dashDashComments 是否去掉--注释
     */
    public static String stripComments(String src, String stringOpens, String stringCloses,
            boolean slashStarComments, boolean slashSlashComments, boolean hashComments, boolean dashDashComments) {
        if (src == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(src.length());
        int len = src.length();
        int i = 0;
        while (i < len) {
            char c = src.charAt(i);
            // stringOpens and stringCloses must be non-null and aligned by position, because the
            // closing quote is read at the same index as the opening one.
            int quote = stringOpens.indexOf(c);
            if (quote != -1) {
                char close = stringCloses.charAt(quote);
                // A quoted run is copied as is up to its closing quote, or to the end if it is
                // unclosed; a doubled quote as in 'it''s' is copied as two adjacent runs, so
                // comment markers inside quotes survive.
                int end = src.indexOf(close, i + 1);
                end = end == -1 ? len : end + 1;
                out.append(src, i, end);
                i = end;
            } else if (slashStarComments && src.startsWith("/*", i)) {
                int end = src.indexOf("*/", i + 2);
                // An unclosed block comment removes the rest of the text.
                i = end == -1 ? len : end + 2;
            } else if ((slashSlashComments && src.startsWith("//", i)) || (hashComments && c == '#')
                    || (dashDashComments && src.startsWith("--", i))) {
                int end = src.indexOf('\n', i);
                // A line comment stops before the newline, which is then copied, so line breaks
                // are kept; e.g. "select 1 -- x\nfrom t" becomes "select 1 \nfrom t".
                i = end == -1 ? len : end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

}
