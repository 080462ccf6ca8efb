package com.obrifen.jdbc.resultset.wrapper;

import com.obrifen.jdbc.annotation.ColumnMap;
import com.obrifen.jdbc.util.JdbcUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * <code>BeanClassWrapper</code> wraps the class type as JavaBean, and defines
 * its fields.
 *
 * @ClassName: BeanClassWrapper
 * @see RowProcessor
 */
public class BeanClassWrapper<T> {

    static final int NOT_WRITABLE_FIELD = (Modifier.FINAL | Modifier.STATIC | Modifier.NATIVE);

    static final int NOT_ACCESSIBLE_METHOD = Modifier.NATIVE | Modifier.STATIC;

    /**
     * <code>BeanClassWrapper</code> wraps the target class(super class has been
     * scanned), and build the {@link Property} for target class.
     *
     * @param forClass the target class
     * @see Property
     */
    BeanClassWrapper(Class<T> forClass) {
        beanClass = forClass;
        try {
            constructor = beanClass.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (Exception e) {
            throw new SecurityException(e);
        }
        registerFields();
    }
    
    /**
     * <code>registerFields</code> scans and builds the {@link Property} for the
     * javabean class and its super class.<br>
     * </p> The accessibility of the field is considered and bypassed when
     * calling the {@link Property#setValue(Object, Object)}.
     */
    final void registerFields() {
        List<Property> properties = new ArrayList<Property>();
        Class<?> targetClass = beanClass;
        Field[] declaredFields = null;
        Field field = null;
        Property fieldProperty = null;
        while (targetClass != Object.class) {
            declaredFields = targetClass.getDeclaredFields();
            for (int i = 0, n = declaredFields.length; i < n; i++) {
                field = declaredFields[i];
                if ((field.getModifiers() & NOT_WRITABLE_FIELD) == 0) {
                    fieldProperty = new Property(field);
                    if (fieldProperty.isAggregateType) {
                        hasAggregateField = true;
                    }
                    properties.add(fieldProperty);
                }
            }
            targetClass = targetClass.getSuperclass();
        }
        fieldProperties = properties.toArray(new Property[properties.size()]);
    }

    /**
     * {@link #constructor}
     *
     * @return new instance of type <code>&lt;T&gt;</code>
     * @throws Exception InstantiationException, IllegalAccessException,
     *                   IllegalArgumentException, InvocationTargetException
     * @see #constructor for details
     */
    public T newBeanInstance() throws Exception {
        return constructor.newInstance();
    }

    /**
     * {@link #fieldProperties}
     *
     * @return the fields of the bean to which the fields of the result set are
     * mapped.
     */
    public Property[] getFieldProperties() {
        return fieldProperties;
    }

    /**
     * {@link #hasAggregateField}
     *
     * @return whether any registered field is of aggregate type
     */
    public boolean hasAggregateFields() {
        return hasAggregateField;
    }

    /**
     * <code>Property</code>, which is the host the field mapping. <br>
     * </p>
     * This class wraps the {@linkplain Field}, {@linkplain Method} and aliases
     * of the java bean to support the reflection and performance improvement.
     *
     * @see Field, Method
     * @see setValue
     * @see match
     */
    public static class Property {
        /**
         * The name of the field.
         */
        private String name;

        /**
         * The reflection of a single field<code>(JavaBean)</code>.
         */
        private Field field;

        /**
         * The custom setter specified in the annotation or the default setter
         * for a field <code>(JavaBean)</code>.
         *
         * @see setter
         */
        private Method setter;

        /**
         * The java type of the field <code>(JavaBean)</code>, such as the
         * primitive type or custom type and etc. and for accelerating the value
         * parsing for the scalar type of field.
         */
        private Class<?> type;

        /**
         * <code>isScalarType</code>, determine whether the type is scalar type
         * which will be translated directly by {@linkplain JdbcUtils}.
         *
         * @see JdbcUtils.isScalarType
         */
        private boolean isScalarType = true;

        /**
         * <code>isAggregateType</code>, determine whether the type is aggregate
         * type like {@linkplain Map} or other java bean or not.
         */
        private boolean isAggregateType = false;

        /**
         * <code>customSetter</code>, the customized setter which is specified
         * in {@linkplain ColumnMap}, default is <b>null</b>.
         *
         * @see ColumnMap
         */
        private String customSetter = null;

        /**
         * <code>aggregatePrefix</code>, the prefix designated for the
         * aggregate field which to be mapped to the user customized type, such
         * as the {@linkplain HashMap} or other Java bean.
         */
        private String aggregatePrefix;

        /**
         * the aliases of the specified field in the annotation
         * {@linkplain ColumnMap}.
         *
         * @see ColumnMap
         * @see match
         */
        private Set<String> fieldAliases = new HashSet<String>();

        /**
         * <code>Property</code> takes a {@linkplain Field} and peform the
         * annotation processing for it, and builds its setter.<br>
         * </p>
         * This object can be set the value by using the
         * {@linkplain #setValue(Object, Object)}.<br>
         * </p>
         * Finally, it's the basic unit to map the db field and Java field.<br>
         * </p>
         * Notice: The setter of some field for javabean can be null if it's a
         * static or native method, or no such setter exists.
         *
         * @param field the field of the javabean
         */
        Property(Field field) {
            this.field = field;
            this.field.setAccessible(true);

            this.name = field.getName();
            this.type = field.getType();
            this.isScalarType = JdbcUtils.isScalarType(type);

            fieldAliases.add(name.toLowerCase(Locale.ENGLISH));
            String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);

            if (field.isAnnotationPresent(ColumnMap.class)) {
                ColumnMap fieldColumn = field.getAnnotation(ColumnMap.class);
                String[] aliases = fieldColumn.alias();
                if (aliases == null || aliases.length == 0) {
                    aliases = fieldColumn.aliases();
                }
                addAlias(aliases);

                if (!JdbcUtils.isEmpty(fieldColumn.aggregatePrefix())) {
                    aggregatePrefix = fieldColumn.aggregatePrefix();
                    isAggregateType = true;
                } else if (!isScalarType && !type.isEnum()) {//default : name.
                    aggregatePrefix = name + '.';
                    isAggregateType = true;
                }
                if (!JdbcUtils.isEmpty(fieldColumn.setter())) {
                    setterName = customSetter = fieldColumn.setter();
                }
            }
            try {
                Method m = field.getDeclaringClass().getDeclaredMethod(setterName, type);
                if ((m.getModifiers() & NOT_ACCESSIBLE_METHOD) == 0) {
                    setter = m;
                    setter.setAccessible(true);
                }
            } catch (NoSuchMethodException ex) {
                if (customSetter != null) {
                    Method[] mm = field.getDeclaringClass().getMethods();
                    for (Method m : mm) {
                        if (m.getName().equals(customSetter)
                                && m.getParameterTypes() != null
                                && m.getParameterTypes().length == 1
                                && JdbcUtils.isScalarType(m.getParameterTypes()[0])
                                && (m.getModifiers() & NOT_ACCESSIBLE_METHOD) == 0) {
                            setter = m;
                            setter.setAccessible(true);
                            break;
                        }
                    }
                }
            } catch (SecurityException e) {
                // ignore the excpetion while lookup the method
            }
        }//end constructor

        /**
         * <code>setValue</code> dumps the object by using the setter, if no
         * setter had been configured for current field, it will use the
         * {@link Field#set} to configure the object directly.<br>
         * </p>
         * If it's an <code>enum type</code> property, it will be converted to
         * <code>enum</code> object by using its static
         * <code>valueOf(String)</code>.
         *
         * @param instance
         * @param value
         */
        public void setValue(Object instance, Object value) {
            Object parsedVal = value;
            boolean finalSetSucc = false;
            if (type.isEnum() && JdbcUtils.isEmpty(customSetter)) {
                try {
                    // as an enum type if no customSetter specified.
                    parsedVal = type.getMethod("valueOf", String.class).invoke(null, value);
                } catch (Exception e) {
                    parsedVal = null;
                }
            }
            if (setter != null) {
                try {
                    setter.invoke(instance, parsedVal);
                    finalSetSucc = true;
                } catch (Exception e) {
                    if (parsedVal != null) {
                        // sometimes the setter cannot do the polymorphism,
                        // if the customSetter may have an overloading method.
                        try {
                            Method m = field.getDeclaringClass().getDeclaredMethod(setter.getName(), parsedVal.getClass());
                            if ((m.getModifiers() & NOT_ACCESSIBLE_METHOD) == 0) {
                                m.setAccessible(true);
                                m.invoke(instance, parsedVal);
                                finalSetSucc = true;
                            }
                        } catch (Exception e1) {
                            /* ignore */ }
                    }
                }
            }
            if (!finalSetSucc) {
                try {
                    field.set(instance, parsedVal);
                } catch (Exception e) {
                    /* ignore */}
            }
        }

        /**
         * <code>addAlias</code> register the aliases for the mapping between
         * the field in the result set and field in the java bean, which can be
         * specified by using the {@linkplain ColumnMap}.
         *
         * @param aliases aliases of bean field matching the field in the result
         *                set
         * @see ColumnMap
         */
        final void addAlias(String... aliases) {
            if (aliases != null && aliases.length > 0) {
                for (String alias : aliases) {
                    fieldAliases.add(alias.toLowerCase(Locale.ENGLISH));
                }
            }
        }

        /**
         * {@link #type}
         *
         * @return {@link #type}
         */
        Class<?> getType() {
            return type;
        }

        /**
         * {@link #fieldAliases}
         *
         * @param columnName the column or label of result set
         * @return {@code true} if the colname is match the current field or
         * it's alias.
         */
        boolean match(String columnName) {
            return columnName != null && fieldAliases.contains(columnName.toLowerCase(Locale.ENGLISH));
        }

        /**
         * {@link #aggregatePrefix}
         *
         * @return aggregate prefix
         */
        String getAggregatePrefix() {
            return aggregatePrefix;
        }

        /**
         * {@linkplain #isScalarType}
         *
         * @return whether the field type is scalar
         */
        boolean isScalarType() {
            return isScalarType;
        }

        /**
         * {@linkplain #isAggregateType}
         *
         * @return whether the field type is aggregate
         */
        boolean isAggregateType() {
            return isAggregateType;
        }

        /*
             * (non-Javadoc)
             *
             * @see java.lang.Object#toString() debug
             */
        @Override
        public String toString() {
            return "Property [name="
                    + field.getDeclaringClass().getName() + "#" + name + "<" + type.getName() + ">]";
        }

    }

    private Class<T> beanClass;

    private Constructor<T> constructor;

    private Property[] fieldProperties;

    private boolean hasAggregateField = false;

}
