/*
 * Runtime method annotation holding the statement text with #{name} placeholders, its kind, and
 * the class each row maps to when selecting.
 */
package com.velletro.jdbc.frame.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
//SQL执行标记注解
public @interface SQL {
    //属性
    String value();//必填
    SqlType type() default SqlType.SELECT;//默认select
    Class<?> resultType() default Object.class;//返回结果类型  如果不填写，不能使用扫描批量查询方法
}
