package com.obrifen.jdbc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在子类的抽象方法上使用，针对抽象属性列表（以 setXXX 形式）的对象进行数据库操作、事务管理等。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Update {

    /**
     * 若执行当前 UPDATE 操作使用的 SQL 脚本名称，则 需添加名称空间， 格式：namespace:sql_name。
     * 如：com.obrifen.jdbc.ISystemDao:Update_sys_user_by_id
     */
    String value();

    /**
     * 是否批量操作。
     */
    boolean batch() default false;

    /**
     * 批量提交大小
     */
    int batchSize() default 200;

    /**
     * 直接为当前 annotation 指定备用的 SQL 语句，避免因某种原因指定 UPDATE 脚本中 SQL 标签值未能自动加载到此的情况。 <p>
     * 【注意】：
     * 1、若使用此项，则忽略注解中 value 项的值，即不执行默认的 UPDATE 脚本（针对此注解所在的方法）；<br>
     */
    String script() default "";
}
