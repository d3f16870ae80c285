/*
 * Marks a method whose successful return triggers a follow-up call; value holds a bean name and a
 * method name joined by a dot, and the annotation can repeat through AndThens.
 */
package com.garvebex.xu.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 作业后操作
 * 
 * value 处理方法的bean名称和方法名，如：orderService.resetStatus
 * withParameters true表示后续处理方法除了增加一个参数之外，还需要原方法的参数
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Repeatable(AndThens.class)
public @interface AndThen {
	String value();
	boolean withParameters() default false;
}
