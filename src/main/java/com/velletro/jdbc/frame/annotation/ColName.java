/*
 * Runtime field annotation read during row mapping; its trimmed value names the result column, and
 * an empty value leaves the property unset.
 */
package com.velletro.jdbc.frame.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//数据列名标记
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ColName {
    String value() default "";
}
