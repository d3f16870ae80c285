/*
 * Container that lets @AndThen repeat on one method; repeated @AndThen annotations are stored
 * here, and AndThensInterceptor runs them in declaration order.
 */
package com.garvebex.xu.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 作业后操作，可以有多个
 * 
 * value [{value: "orderService.resetStatus", withParameters: false}]
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface AndThens {
	AndThen[] value();
}
