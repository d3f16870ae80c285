/*
 * Runs every follow-up listed in an @AndThens container, one after another in array order, after
 * the method returns normally. It uses the same negative-Integer skip rule and calls
 * AndThenInterceptor.processAndThen for each entry.
 */
package com.garvebex.xu.annotation;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class AndThensInterceptor implements Ordered {
	
	@Pointcut("@annotation(com.garvebex.xu.annotation.AndThens)")
	public void andThens(){
	}
	
	/**
	 * 业务成功作业
	 * @param joinPoint
	 */
	@AfterReturning(pointcut="andThens()",returning="returnValue")
	public void afterReturningAdvice(JoinPoint joinPoint, Object returnValue) {
		if(returnValue == null || !(returnValue instanceof Integer)){
			//do nothing
		}else if((Integer)returnValue < 0){
			return;
		}
		
		MethodSignature signature = (MethodSignature)joinPoint.getSignature();
		Method method = signature.getMethod();
		AndThens andThens = method.getAnnotation(AndThens.class);
		AndThen[] andThenAnnos = andThens.value();
		AndThen andThen = null;
		
		// An exception thrown by one follow-up propagates out of the advice, so later entries in
		// the array do not run.
		for(int i = 0; i< andThenAnnos.length; i++){
			andThen = andThenAnnos[i];
			AndThenInterceptor.processAndThen(method, andThen, joinPoint, returnValue);
		}
	}
	
	@Override
	public int getOrder() {
		return 0;
	}

}
