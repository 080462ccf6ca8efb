/*
 * Declares a type annotation, readable at runtime, that names a mapping location for the annotated
 * class.
 */
package com.obrifen.jdbc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * value has no default, so every use must supply the location.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface MapperLocation {

    /**
     * 映射位置。
     *
     * @return String
     */
    String value();
}
