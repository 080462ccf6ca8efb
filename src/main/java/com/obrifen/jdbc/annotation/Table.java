package com.obrifen.jdbc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 类注解，在类上指定关联的数据库表
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
public @interface Table {

	/**
	 * 指定数据库实体对象关联的数据库表
	 * @return 数据库表名称
	 */
	String value() default "";
}
