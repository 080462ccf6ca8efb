package com.obrifen.jdbc.resultset.wrapper;

import com.obrifen.jdbc.util.LRUCache;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public final class RowProcessor {

    static <T> T mapRow(ResultSet rs, Class<T> beanClass, int[] columnToFieldsMapping, String cascadeAggregatePrefix) {
        if (rs == null || beanClass == null || columnToFieldsMapping == null || columnToFieldsMapping.length == 0) {
            return null;
        }
        boolean nonMapped = true;
        for (int i : columnToFieldsMapping) {
            if (i != PROPERTY_NOT_FOUND) {
                nonMapped = false;
                break;
            }
        }
        if (nonMapped) {
            return null;
        }

        try {

            BeanClassWrapper<T> beanWrapper = process(beanClass);
            BeanClassWrapper.Property[] props = beanWrapper.getFieldProperties();
            T obj = beanWrapper.newBeanInstance();

            if (props == null || props.length == 0) {
                return obj;
            }

            BeanClassWrapper.Property fieldProp = null;
            int hasSetted = 0;
            int cols = columnToFieldsMapping.length - 1;
            for (int i = 1; i <= cols; i++) {
                if (columnToFieldsMapping[i] == PROPERTY_NOT_FOUND) {
                    continue;
                }
                fieldProp = props[columnToFieldsMapping[i]];
                fieldProp.setValue(obj, processColumn(rs, i, fieldProp.getType()));
                hasSetted++;
            }

            // 如果还剩下字段未被设定，并且存在聚合类型的字段，则采用递归进行处理
            if (hasSetted < cols && beanWrapper.hasAggregateFields()) {

                ResultSetMetaData rsmd = rs.getMetaData();

                for (int j = 0, n = props.length; j < n; j++) {
                    // 取出所有聚合类型的
                    fieldProp = props[j];
                    if (fieldProp.isAggregateType()) {
                        // 将其所有的字段进行qualify，即查找出其在列中的合格的名称，然后递归处理，处理失败或成功
                        int[] aggregateMappings = mapColumnsToAggregateFieldIndex(rsmd, fieldProp,
                                cascadeAggregatePrefix);
                        Object aggregateFieldObj = RowProcessor.mapRow(rs, fieldProp.getType(), aggregateMappings,
                                (cascadeAggregatePrefix != null ? cascadeAggregatePrefix : EMPTY_STRING) + fieldProp.getAggregatePrefix());
                        // 将聚合处理后的对象进行设定
                        fieldProp.setValue(obj, aggregateFieldObj);
                    }
                }

            }

            return obj;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * <p>
     * Determines the java bean field index for each resultset column.
     * </p>
     * <p/>
     * If the JavaBean field name is null or no such literal property is
     * exists, the field name of this column will be resolved by using the
     * {@linkplain BeanClassWrapper}, otherwise the property index will be
     * mapped and returned.
     *
     * @param rsmd      The <code>ResultSetMetaData</code> containing column
     *                  information.
     * @param beanClass The JavaBean class instance which contains the fields
     *                  mapped with db fields.
     * @return An int array with column index to field index mappings. The 0th
     * element is meaningless because JDBC column indexing starts at 1.
     */
    public static int[] mapColumnsToBeanFieldsIndex(ResultSetMetaData rsmd, Class<?> beanClass) throws SQLException {
        int cols = rsmd.getColumnCount();
        int[] mappings = new int[cols + 1];
        Arrays.fill(mappings, PROPERTY_NOT_FOUND);
        if (Map.class.isAssignableFrom(beanClass)) {
            // Map类型的不进行字段检查处理
            return mappings;
        }

        BeanClassWrapper<?> classWrapper = process(beanClass);
        BeanClassWrapper.Property[] beanProps = classWrapper.getFieldProperties();
        for (int i = 1; i <= cols; i++) {
            String colName = rsmd.getColumnLabel(i);
            if (null == colName || colName.length() == 0) {
                colName = rsmd.getColumnName(i);
            }
            for (int j = 0, n = beanProps.length; j < n; j++) {
                if (beanProps[j].match(colName)) {
                    // already process the case word no need for ignoring case
                    mappings[i] = j;
                    break;
                }
            }
        }

        return mappings;
    }

    /**
     * <p>
     * Determines the java bean field index for the each resultset column of the
     * aggrate field.
     * </p>
     * <p/>
     * If the JavaBean field name is null or no such literal property is
     * exists, the field name of this column will be resolved by using the
     * {@linkplain BeanClassWrapper}, otherwise the property index will be
     * mapped and returned.
     *
     * @param rsmd               The <code>ResultSetMetaData</code> containing
     *                           column information.
     * @param aggregateField     the aggregate field to be mapped
     * @param cascadeUpperPrefix the cascade prefix specified by the upper level
     *                           field, used if the field is a cascaded field of
     *                           upper level field.
     * @return An int array with column index to field index mappings. The 0th
     * element is meaningless because JDBC column indexing starts at 1.
     */
    static int[] mapColumnsToAggregateFieldIndex(ResultSetMetaData rsmd, BeanClassWrapper.Property aggregateField,
                                                 String cascadeUpperPrefix) throws SQLException {
        int cols = rsmd.getColumnCount();
        int[] mappings = new int[cols + 1];
        Arrays.fill(mappings, PROPERTY_NOT_FOUND);

        if (Map.class.isAssignableFrom(aggregateField.getType())) {
            // Map类型的不进行字段检查处理
            return mappings;
        }

        BeanClassWrapper<?> typeClassWrapper = process(aggregateField.getType());
        BeanClassWrapper.Property[] typeBeanProps = typeClassWrapper.getFieldProperties();

        final String aggregatePrefix = ((cascadeUpperPrefix != null ? cascadeUpperPrefix : EMPTY_STRING)
                + aggregateField.getAggregatePrefix()).toLowerCase(Locale.ENGLISH);
        int prefixLen = aggregatePrefix.length();

        for (int i = 1; i <= cols; i++) {
            String colName = rsmd.getColumnLabel(i);
            if (null == colName || colName.length() == 0) {
                colName = rsmd.getColumnName(i);
            }
            if (colName.toLowerCase(Locale.ENGLISH).startsWith(aggregatePrefix)) {
                String noPrefixColname = colName.substring(prefixLen);

                for (int j = 0, n = typeBeanProps.length; j < n; j++) {
                    if (typeBeanProps[j].match(noPrefixColname)) {
                        // already process the case word no need for
                        // ignoring case
                        mappings[i] = j;
                        break;
                    }
                }
            }
        }

        return mappings;
    }

    /**
     * <p>
     * Converts a <code>ResultSet</code> column into an object. Simple
     * implementations could just call <code>rs.getObject(index)</code> while
     * more complex implementations could perform type manipulation to match the
     * column's type to the bean property type.
     * </p>
     * <p/>
     * This implementation calls the appropriate <code>ResultSet</code> getter
     * method for the given property type to perform the type conversion. If the
     * property type doesn't match one of the supported <code>
     * ResultSet</code> types, <code>getObject</code> is called.
     * </p>
     *
     * @param rs    The <code>ResultSet</code> currently being processed. It is
     *              positioned on a valid row before being passed into this
     *              method.
     * @param index The current column index being processed.
     * @param type  The property type to convert to.
     * @return The object from the <code>ResultSet</code> at the given column
     * index after optional type processing or <code>null</code> if the
     * column value was SQL NULL.
     * @throws SQLException if a database access error occurs
     */
    public static Object processColumn(ResultSet rs, int index, Class<?> type) throws SQLException {

        if (type == null) {

            return rs.getObject(index);

        } else if (String.class == type || CharSequence.class.isAssignableFrom(type)) {

            String value = rs.getString(index);
            return value != null ? value : EMPTY_STRING;

        } else if (int.class == type || Integer.class == type) {

            return rs.getInt(index);

        } else if (long.class == type || Long.class == type) {

            return rs.getLong(index);

        } else if (double.class == type || Double.class == type) {

            return rs.getDouble(index);

        } else if (float.class == type || Float.class == type) {

            return rs.getFloat(index);

        } else if (BigDecimal.class == type) {

            return rs.getBigDecimal(index);

        } else if (Timestamp.class == type) {

            return rs.getTimestamp(index);

        } else if (Date.class == type) {

            return rs.getTimestamp(index);

        } else if (Time.class == type) {

            return rs.getTime(index);

        } else if (Clob.class.isAssignableFrom(type)) {

            return rs.getClob(index);

        } else if (Blob.class.isAssignableFrom(type)) {

            return rs.getBlob(index);

        } else if (boolean.class == type || Boolean.class == type) {

            return rs.getBoolean(index);

        } else if (short.class == type || Short.class == type) {

            return rs.getShort(index);

        } else if (byte.class == type || Byte.class == type) {

            return rs.getByte(index);

        } else if (byte[].class == type) {// Can used for char/varchar field db

            return rs.getBytes(index);

        } else {

            return rs.getObject(index);
        }

    }

    public static <T> BeanClassWrapper<T> process(Class<T> beanClass) {
        String beanName = beanClass.getName();
        BeanClassWrapper<T> wrapper = BEANCLASS_CACHE.get(beanName);
        if (wrapper != null) {
            return wrapper;
        }
        synchronized (BEANCLASS_CACHE) {
            wrapper = BEANCLASS_CACHE.get(beanName);
            if (wrapper != null) {
                return wrapper;
            }
            wrapper = new BeanClassWrapper<T>(beanClass);
            BEANCLASS_CACHE.put(beanName, wrapper);
            return wrapper;
        }
    }

    /**
     * <code>PROPERY_NOT_FOUND</code>, The value which is associated with not
     * mapped field mapping of db result.
     */
    private static final int PROPERTY_NOT_FOUND = -1;

    /**
     * <code>DEF_BEANCLASS_CACHE_LIMIT</code>, the default limit for bean class
     * cache.
     */
    private static final int DEF_BEANCLASS_CACHE_LIMIT = 1000;

    /**
     * BeanClassWrapper Cache.
     *
     * @see BeanClassWrapper
     */
    private static final LRUCache<String, BeanClassWrapper> BEANCLASS_CACHE = new LRUCache<String, BeanClassWrapper>(DEF_BEANCLASS_CACHE_LIMIT);

    private static final String EMPTY_STRING = "";

    /**
     * Convert the current <code>ResultSet</code> row into an instance of the
     * given bean class, using the column to field index mappings.
     *
     * @param rs                    The <code>ResultSet</code> to process.
     * @param beanClass             The bean class to instantiate.
     * @param columnToFieldsMapping column index to field index mappings.
     * @return The populated bean, or <code>null</code> if no column is mapped
     * or the mapping failed.
     */
    public static <T> T mapRow(ResultSet rs, Class<T> beanClass, int[] columnToFieldsMapping) {
        return mapRow(rs, beanClass, columnToFieldsMapping, null);
    }

    /**
     * <p>
     * If a null value is returned from resultset and its type is VARCHAR/CHAR
     * or other type which can be maped to String, will return an empty
     * String(""). Otherwise the original value will be returned.
     * </p>
     *
     * @param rs    The <code>ResultSet</code> to process.
     * @param index db result index.
     * @param rsmd  The <code>ResultSetMetaData</code> of <code>rs</code>.
     * @return the column value, String.EMPTY instead of NULL for character
     * columns.
     * @throws SQLException
     */
    public static Object nullCheckColumnValue(ResultSet rs, int index, ResultSetMetaData rsmd) throws SQLException {
        Object value = rs.getObject(index);
        if (value != null) {
            return value;
        }

        int colType = rsmd.getColumnType(index);
        if (Types.CHAR == colType ||
                Types.VARCHAR == colType ||
                Types.LONGVARCHAR == colType ||
                Types.CLOB == colType ||
                Types.NCHAR == colType ||
                Types.NVARCHAR == colType ||
                Types.LONGNVARCHAR == colType ||
                Types.NCLOB == colType

                ) {
            value = "";
        }

        return value;
    }

}
