/*
 * Declares a type annotation, readable at runtime, that names the SQL script namespace of a class.
 */
package com.obrifen.jdbc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定 SQL 脚本名称空间。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Script {

    String value() default "default";
}
