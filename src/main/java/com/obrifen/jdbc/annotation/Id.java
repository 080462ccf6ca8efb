/*
 * Declares a field annotation, readable at runtime, that marks a primary key and records its
 * generator type and an optional database sequence name.
 */
package com.obrifen.jdbc.annotation;

import com.obrifen.jdbc.jpa.IdGeneratorType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Id {

    /**
     * 主键生成器类型。
     *
     * @return 返回主键生成器类型
     */
    IdGeneratorType generator() default IdGeneratorType.NONE;

    /**
     * 数据库序列名称。
     */
    String sequence() default "";
}
