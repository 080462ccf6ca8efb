package com.obrifen.jdbc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记类中的成员变量，手动指定其映射的数据库字段（列）名称。
 */
@Documented
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnMap {

    /**
     * @deprecated 改用 {@link #alias()}。
     */
    @Deprecated
    String[] aliases() default {};

    /**
     * 指定字段映射的列名（别名）。
     */
    String[] alias() default {};

    /**
     * 别名前缀。
     */
    String aggregatePrefix() default "";

    /**
     * 自定义 Setter。
     */
    String setter() default "";
}
