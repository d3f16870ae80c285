/*
 * Marks a method for begin and end tracking logs; TrackInterceptor logs at info when value is
 * "info" and at debug for any other value.
 */
package com.garvebex.xu.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 作业跟踪
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Track {
	String value() default "info";
	String msg() default "";
	boolean withParameters() default false;
}
