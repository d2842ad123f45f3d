/*
 * Runtime parameter annotation naming a simple-typed argument for #{name} placeholders; an
 * unannotated parameter is named arg0, arg1 and so on by position.
 */
package com.velletro.jdbc.frame.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//用于标记参数
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
    String value();//注解有且只有一个属性
}
