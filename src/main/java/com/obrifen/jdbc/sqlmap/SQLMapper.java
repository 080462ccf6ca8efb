package com.obrifen.jdbc.sqlmap;

import com.obrifen.jdbc.util.JdbcUtils;

import java.util.Map;

public final class SQLMapper {

    private SQLMapper() {
        super();
    }

    public static final SQLMapper getMapper() {
        return SingletonSQLMapHolder.INSTANCE;
    }

    /**
     * 
     * @param mapperFile sqlmap file
     */
    public static final MapperSQLS getMapperSQLS(String mapperFile) {
        return MapperSQLConfiguration.getFileMapperSQLS(mapperFile);
    }

    /**
     * 
     * @param clzz The DAO/DO class
     */
    public static final MapperSQLS getMapperSQLS(Class<?> clzz) {
        return MapperSQLConfiguration.getFileMapperSQLS(clzz);
    }

    /**
     *
     * @param sql       the sql for template
     * @param valuesMap parameters
     * @throws DynamicSQLSyntaxException
     */
    public PreparedSQL parseSQL(String sql, Map<String, Object> valuesMap) {
        if (JdbcUtils.isEmpty(sql)) {
            throw new DynamicSQLSyntaxException("The SQL statement can not be empty!");
        }
        return NamedDynamicSQLParser.parse(sql, valuesMap);
    }

    /**
     * Lazy singleton holder, thread safe
     * 
     */
    private static class SingletonSQLMapHolder {
        static final SQLMapper INSTANCE = new SQLMapper();
    }
}
