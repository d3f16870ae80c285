package com.garvebex.xu.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @param value 保存userId的session的key值，其值为空的情况下，尝试从默认的SessionKey中读取(sysuserid,userId,userID)
 * @param expectedValue 期望的值，其值为空的情况下，仅检查session存在
 * @param errorCode 但条件不满足时的错误代码
 * @param errorMessage 但条件不满足时的错误消息
 * @param throwWhenFailed 当条件不满足时是否抛出异常
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface CheckSession {
	String value() default "";
	String expectedValue() default "";
	/**
	 * Passed to OperationException when the check fails and throwWhenFailed is true.
	 */
	int errorCode() default -100;
	String errorMessage() default "";
	/**
	 * When false, a failure puts -1 into the first argument, which must then be a Map.
	 */
	boolean throwWhenFailed() default true;
}
