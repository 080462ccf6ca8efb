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
 * To handle the typical data beans and their fields to make an exploration for
 * feature methods. This is an <strong>internal</strong> usage class.</p>
 * @see RowProcessor#process(Class)
 */
public class BeanClassWrapper<T> {

    /** Field access(setter) features. */
    static final int NOT_WRITABLE_FIELD = Modifier.STATIC | Modifier.FINAL | Modifier.NATIVE;
    /** Method invocation features. */
    static final int NOT_ACCESSIBLE_METHOD = Modifier.NATIVE | Modifier.STATIC;

    private Class<T> beanClass;
    private Constructor<T> constructor;
    private Property[] fieldProperties;

    private boolean hasAggregateField = false;

    /** To explore the features for a specified java bean class. */
    BeanClassWrapper(Class<T> forClass) {
        beanClass = forClass;
        try {
            constructor = beanClass.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        registerFields();
    }

    /** Extract Meta data. */
    void registerFields() {
        List<Property> properties = new ArrayList<>();
        Class<?> targetClass = beanClass;
        Field[] declaredFields = null;
        Field field = null;
        Property fieldProperty = null;

        while (targetClass != Object.class) {
            declaredFields = targetClass.getDeclaredFields();
            for (int i = 0, n = declaredFields.length; i < n; i++) {
                field = declaredFields[i];
                if ((field.getModifiers() & BeanClassWrapper.NOT_WRITABLE_FIELD) == 0) {
                    fieldProperty = new Property(field);
                    if (fieldProperty.isAggregateType)
                        hasAggregateField = true;
                    properties.add(fieldProperty);
                }
            }
            targetClass = targetClass.getSuperclass();
        }
        fieldProperties = properties.toArray(new Property[properties.size()]);
    }

    /** Instantiates this class type object. */
    public T newBeanInstance() throws Exception {
        return constructor.newInstance();
    }

    /** @return field properties of the bean class. */
    public Property[] getFieldProperties() {
        return fieldProperties;
    }

    /**
     * Whether the bean class has aggregate fieldS that have the property
     * <code>isAggregateType</code> is <code>true</code>.
     */
    public boolean hasAggregateFields() {
        return hasAggregateField;
    }

    /**
     * A field of java bean mapping to a column or more columns of a
     * <code>ResultSet</code> .
     */
    public static class Property {
        private String name;
        private Field field;
        private Method setter;
        private Class<?> type;

        private boolean isScalarType = true;

        private boolean isAggregateType = false;

        private String customSetter = null;
        private String aggregatePrefix;

        private Set<String> fieldAliases = new HashSet<String>();

        /** To initialize a bean's field. */
        Property(Field field) {
            this.field = field;
            this.field.setAccessible(true);

            name = field.getName();
            type = field.getType();
            isScalarType = JdbcUtils.isScalarType(type);

            fieldAliases.add(name.toLowerCase(Locale.ENGLISH));

            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);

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
                } else if (!isScalarType && !type.isEnum()) {
                    aggregatePrefix = name + '.';
                    isAggregateType = true;
                }

                if (!JdbcUtils.isEmpty(fieldColumn.setter())) {
                    customSetter = fieldColumn.setter();
                    setter = customSetter;
                }
            }

                try {
                    Method m = field.getDeclaringClass().getDeclaredMethod(setter, type);
                    if ((m.getModifiers() & BeanClassWrapper.NOT_ACCESSIBLE_METHOD) == 0) {
                        this.setter = m;
                        this.setter.setAccessible(true);
                    }

                } catch (NoSuchMethodException ex) {
                    if (customSetter != null) {
                        Method[] mm = field.getDeclaringClass().getMethods();
                        for (Method m : mm) {
                            if (m.getName().equals(customSetter) && m.getParameterTypes() != null
                                    && m.getParameterTypes().length == 1
                                    && JdbcUtils.isScalarType(m.getParameterTypes()[0])
                                    && (m.getModifiers() & BeanClassWrapper.NOT_ACCESSIBLE_METHOD) == 0) {

                                this.setter = m;
                                this.setter.setAccessible(true);
                                break;
                            }
                        }
                    }
                } catch (SecurityException se) {
                }
        }

        public void setValue(Object instance, Object value) {
            Object parsedVal = value;
            if (type.isEnum() && customSetter == null) {
                try {
                    parsedVal = type.getMethod("valueOf", String.class).invoke(null, value);
                } catch (Exception e) {
                    parsedVal = null;
                }
            }

            if (setter != null) {
                try {
                    setter.invoke(instance, parsedVal);
                } catch (Exception e) {
                    try {
                        // check any overloading setter
                        Method m = field.getDeclaringClass().getDeclaredMethod(customSetter,
                                parsedVal.getClass());
                        if ((m.getModifiers() & BeanClassWrapper.NOT_ACCESSIBLE_METHOD) == 0) {
                            m.setAccessible(true);
                            m.invoke(instance, parsedVal);
                        }
                    } catch (Exception e1) {
                        try {
                            // Fail-to-set normal field
                            field.set(instance, parsedVal);
                        } catch (Exception e2) {
                        }
                    }
                }

            } else {
                try {
                    // Fail-to-set normal field
                    field.set(instance, parsedVal);
                } catch (Exception e) {
                }
            }
        }

        void addAlias(String... aliases) {
            if (aliases != null && aliases.length > 0) {
                for (String alias : aliases) {
                    fieldAliases.add(alias.toLowerCase(Locale.ENGLISH));
                }
            }
        }

        Class<?> getType() {
            return type;
        }

        boolean match(String columnName) {
            return columnName != null ? fieldAliases.contains(columnName.toLowerCase(Locale.ENGLISH)) : false;
        }

        String getAggregatePrefix() {
            return aggregatePrefix;
        }

        boolean isScalarType() {
            return isScalarType;
        }

        boolean isAggregateType() {
            return isAggregateType;
        }

        @Override
        public String toString() {
            return "Property [name=" + field.getDeclaringClass().getName() + "#" + name + "<" + type.getName() + ">]";
        }
    }
}
