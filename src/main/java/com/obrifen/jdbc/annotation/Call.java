/*
 * Declares a method annotation, readable at runtime, that gives a stored procedure's namespace, an
 * optional result mapping type and an optional explicit call statement.
 */
package com.obrifen.jdbc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only value is required; resultType and script default to empty strings.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Call {

    /** 指定存储过程命名空间。 */
    String value();

    /** 指定存储过程的执行结果如何映射为 Java 对象类型。 */
    String resultType() default "";

    /** 存储过程的调用语句，如果指定该参数，将忽略根据名称空间、存储过程名称等信息自动生成的语句。 */
    String script() default "";
}
