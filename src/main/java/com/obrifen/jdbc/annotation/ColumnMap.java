package com.obrifen.jdbc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * mappings the name of the database column to the field name of the entity object,
 * with <code>mapping</code> names in mind and field name select.
 *
 *
 */
@Documented
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnMap {

    /**
     * Gets the column mapping aliases on the database,
     * If the value length is equal, each corresponding to the database column,
     * If the database column unified prefixed only need to configure a {@link #aggregatePrefix()}
     *
     * @return
     * @deprecated 改用 {@link #alias()}。
     */
    @Deprecated
    String[] aliases() default {};

    /**
     * 实体字段名称对应数据库列名称别名
     *
     * @return
     */
    String[] alias() default {};

    /**
     * 数据库表的列(别名)名称前缀|后缀
     *
     * @return
     */
    String aggregatePrefix() default "";

    /**
     * 自定义对象类型字段映射方式分配到本属性上
     *
     * @return
     */
    String setter() default "";
}
