package com.obrifen.jdbc.resultset.wrapper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class is an typical JavaBean row-processor that wraps a JDBC
 * <code>ResultSet</code> row to a bean object.</p>
 * It uses the following rules to create the tuples:
 * <ul>
 * <li>determine which column of result set mapped to which field of the bean
 * class</li>
 * <li>read all columns data from result set object</li>
 * <li>map and set the column data to their corresponding fields of bean
 * object.</li>
 * </ul>
 * Note: this is an <strong>internal</strong> class.
 * </p>
 */
public final class RowProcessor {

    private static final int PROPERTY_NOT_FOUND = -1;
    /** The maximum number of cached <code>BeanClassWrapper</code> instances.  */
    private static final int DEF_BEANCLASS_CACHE_LIMIT = 1000;
    /** The shared LRU cache to hold the <code>BeanClassWrapper</code> instances.*/
    private static final LinkedHashMap<String, BeanClassWrapper> BEANCLASS_CACHE
            = new LinkedHashMap<String, BeanClassWrapper>(DEF_BEANCLASS_CACHE_LIMIT, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, BeanClassWrapper> eldest) {
                    return size() > DEF_BEANCLASS_CACHE_LIMIT;
                }
            };

    /** constant string for <em>empty</em> value.*/
    private static final String EMPTY_STRING = "";

    /**
     * To retrieve a bean class wrapper or earn a new one and put into the
     * cache.
     */
    public static <T> BeanClassWrapper<T> process(Class<T> beanClass) {
        String beanName = beanClass.getName();
        @SuppressWarnings("unchecked")
        BeanClassWrapper<T> wrapper = BEANCLASS_CACHE.get(beanName);
        if (wrapper != null) {
            return wrapper;
        }
        synchronized (BEANCLASS_CACHE) {
            wrapper = BEANCLASS_CACHE.get(beanName);
            if (wrapper != null) {
                return wrapper;
            } else {
                wrapper = new BeanClassWrapper<T>(beanClass);
                BEANCLASS_CACHE.put(beanName, wrapper);
                return wrapper;
            }
        }
    }

    /**
     * To process one row of <code>ResultSet</code> to a bean object with its aggregate
     * fields.
     * @param rs ResultSet object
     * @param beanClass the type of bean class
     * @param columnToFieldsMapping mapping index arrays
     *
     * @return typed bean object
     */
    public static <T> T mapRow(ResultSet rs, Class<T> beanClass, int[] columnToFieldsMapping) {
        return mapRow(rs, beanClass, columnToFieldsMapping, null);
    }

    /**
     * To process one row of <code>ResultSet</code> to a bean object with its aggregate
     * fields helped by prefixed name.
     * @param rs ResultSet object
     * @param beanClass the type of bean class
     * @param columnToFieldsMapping mapping index arrays, indexed from 1 of array as in <code>ResultSet </code>
     * @param cascadeAggregatePrefix aggregate prefix
     *
     * @return typed bean object
     */
    static <T> T mapRow(ResultSet rs, Class<T> beanClass, int[] columnToFieldsMapping, String cascadeAggregatePrefix) {
        if (rs == null || beanClass == null || columnToFieldsMapping == null || columnToFieldsMapping.length == 0)
            return null;

        boolean nonMapped = true;
        for (int i : columnToFieldsMapping) {
            if (i != -1) {
                nonMapped = false;
                break;
            }
        }

        if (nonMapped) return null;

        try {
            BeanClassWrapper<T> beanWrapper = process(beanClass);
            BeanClassWrapper.Property[] props = beanWrapper.getFieldProperties();
            T obj = beanWrapper.newBeanInstance();

            if (props == null || props.length == 0) return obj;

            // must be -1 for no-assigned field
            BeanClassWrapper.Property fieldProp = null;
            int hasSetted = 0;
            final int cols = columnToFieldsMapping.length - 1;

            for (int i = 1; i <= cols; ++i) {
                if (columnToFieldsMapping[i] != -1) {
                    fieldProp = props[columnToFieldsMapping[i]];
                    fieldProp.setValue(obj, processColumn(rs, i, fieldProp.getType()));
                    hasSetted++;
                }
            }

            // process aggregate fields when some columns are still unmapped
            if (hasSetted < cols && beanWrapper.hasAggregateFields()) {
                ResultSetMetaData rsmd = rs.getMetaData();
                for (int j = 0, n = props.length; j < n; j++) {
                    fieldProp = props[j];
                    if (fieldProp.isAggregateType()) {
                        int[] aggregateMappings = mapColumnsToAggregateFieldIndex(rsmd, fieldProp, cascadeAggregatePrefix);
                        Object aggregateFieldObj = mapRow(rs, fieldProp.getType(), aggregateMappings, fieldProp.getAggregatePrefix());
                        fieldProp.setValue(obj, aggregateFieldObj);
                    }
                }
            }

            return obj;

        } catch (Exception e) { // intercept normal exception
            e.printStackTrace();
            return null;
        }
    }


    /**
     * The method to match the field index of the bean for the output of
     * <code>getColumnLabel(int)</code> of <code>ResultSetMetaData</code> as an array
     * where <code>columns_length + 1 == mapping_arrays.length(0,1,2,3,4,...n)</code> and
     * the non-matched index is <code>-1 </code> (start with index 1 for JDBC
     * specification).
     * @param rsmd the instance of <code>ResultSetMetaData</code>
     * @param beanClass the bean class type
     * @return the integer arrays as the mappings of field to the columns of result set.
     */
    public static int[] mapColumnsToBeanFieldsIndex(ResultSetMetaData rsmd, Class<?> beanClass) throws SQLException {
        final int cols = rsmd.getColumnCount();
        int[] mappings = new int[cols + 1];
        Arrays.fill(mappings, PROPERTY_NOT_FOUND);

        BeanClassWrapper<?> classWrapper = process(beanClass);
        BeanClassWrapper.Property[] beanProps = classWrapper.getFieldProperties();
        for (int i = 1; i <= cols; i++) {
            String colName = rsmd.getColumnLabel(i);
            if (null == colName || colName.length() == 0) {
                colName = rsmd.getColumnName(i);
            }
            for (int j = 0, n = beanProps.length; j < n; j++) {
                if (beanProps[j].match(colName)) {
                    mappings[i] = j;
                    break;
                }
            }
        }

        return mappings;
    }

    /** To find out the matching bean fields by a field which is an aggregate type. */
    static int[] mapColumnsToAggregateFieldIndex(ResultSetMetaData rsmd,
            BeanClassWrapper.Property aggregateField, String cascadeAggregatePrefix) throws SQLException {
        final int cols = rsmd.getColumnCount();
        int[] mappings = new int[cols + 1];
        Arrays.fill(mappings, PROPERTY_NOT_FOUND);

        BeanClassWrapper<?> typeClassWrapper = process(aggregateField.getType());
        BeanClassWrapper.Property[] typeBeanProps = typeClassWrapper.getFieldProperties();

        String aggregatePrefix = (cascadeAggregatePrefix != null ? cascadeAggregatePrefix : "")
                + aggregateField.getAggregatePrefix();

        aggregatePrefix = aggregatePrefix.toLowerCase(Locale.ENGLISH);

        final int prefixLen = aggregatePrefix.length();

        for (int i = 1; i <= cols; i++) {
            String colName = rsmd.getColumnLabel(i);
            if (null == colName || EMPTY_STRING.equals(colName)) {
                colName = rsmd.getColumnName(i);
            }

            if (colName.toLowerCase(Locale.ENGLISH).startsWith(aggregatePrefix)) {
                final String noPrefixColname = colName.substring(prefixLen);
                for (int j = 0, n = typeBeanProps.length; j < n; j++) {
                    if (typeBeanProps[j].match(noPrefixColname)) {
                        mappings[i] = j;
                        break;
                    }
                }
            }
        }

        return mappings;
    }

    /**
     * Extract data from resultset.
     * @param rs ResultSet
     * @param index column index
     * @param type java class type for the filed.
     */
    public static Object processColumn(ResultSet rs, int index, Class<?> type)
            throws SQLException {

        if (type.equals(Date.class)) {
            return rs.getDate(index);

        } else if (type.equals(BigDecimal.class)) {
            return rs.getBigDecimal(index);

        } else if (type.equals(byte[].class)) {
            return rs.getBytes(index);

        } else if (type.equals(String.class) || type.equals(CharSequence.class)) {
            String value = rs.getString(index);
            return (value != null) ? value : "";

        } else if (type.equals(Byte.TYPE) || type.equals(Byte.class)) {
            return new Byte(rs.getByte(index));

        } else if (type.equals(Short.TYPE) || type.equals(Short.class)) {
            return new Short(rs.getShort(index));

        } else if (type.equals(Integer.TYPE) || type.equals(Integer.class)) {
            return new Integer(rs.getInt(index));

        } else if (type.equals(Long.TYPE) || type.equals(Long.class)) {
            return new Long(rs.getLong(index));

        } else if (type.equals(Float.TYPE) || type.equals(Float.class)) {
            return new Float(rs.getFloat(index));

        } else if (type.equals(Double.TYPE) || type.equals(Double.class)) {
            return new Double(rs.getDouble(index));

        } else if (type.equals(Boolean.TYPE) || type.equals(Boolean.class)) {
            return new Boolean(rs.getBoolean(index));

        } else if (type.equals(Timestamp.class)) {
            return rs.getTimestamp(index);

        } else {
            return rs.getObject(index);
        }
    }

    public static Object nullCheckColumnValue(ResultSet rs, int index, ResultSetMetaData rsmd) throws SQLException {
        Object value = rs.getObject(index);
        if (value == null) {
            int colType = rsmd.getColumnType(index);
            if (Types.CHAR == colType
                    || Types.VARCHAR == colType
                    || Types.LONGVARCHAR == colType
                    || Types.CLOB == colType
                    || Types.NCHAR == colType
                    || Types.NVARCHAR == colType
                    || Types.LONGNVARCHAR == colType
                    || Types.NCLOB == colType) {
                value = EMPTY_STRING;
            }
        }
        return value;
    }
}
