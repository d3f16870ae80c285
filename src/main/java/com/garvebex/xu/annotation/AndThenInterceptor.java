/*
 * Runs the follow-up declared by @AndThen after an annotated method returns normally. The advice
 * skips the follow-up only when the method returns a negative Integer; null and other values go
 * ahead. processAndThen is shared with AndThensInterceptor: it looks up the bean in the
 * application context, then picks how to call it from the return value and withParameters.
 */
package com.garvebex.xu.annotation;

import com.garvebex.xu.env.Environment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.lang.ArrayUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
@Aspect
public class AndThenInterceptor implements Ordered {
	
	@Pointcut("@annotation(com.garvebex.xu.annotation.AndThen)")
	public void andThen(){
	}
	
	/**
	 * 业务成功作业
	 * @param joinPoint
	 */
	@AfterReturning(pointcut="andThen()",returning="returnValue")
	public void afterReturningAdvice(JoinPoint joinPoint, Object returnValue) {
		// A result of -1 stops the follow-up; 0, 5, null or a String all go on to it.
		if(returnValue == null || !(returnValue instanceof Integer)){
			//do nothing
		}else if((Integer)returnValue < 0){
			return;
		}
		
		MethodSignature signature = (MethodSignature)joinPoint.getSignature();
		Method method = signature.getMethod();
		AndThen andThen = method.getAnnotation(AndThen.class);
		
		processAndThen(method, andThen, joinPoint, returnValue);
	}
	
	@Override
	public int getOrder() {
		// AndThensInterceptor returns the same order value.
		return 0;
	}

	public static void processAndThen(Method method, AndThen andThen, JoinPoint joinPoint, Object returnValue){
		String nextProcess = andThen.value();
		boolean withParameters = andThen.withParameters();
		
		// The value must contain a dot: "orderService.resetStatus" gives bean orderService and
		// method resetStatus, while a value without a dot leaves one item, so items[1] throws.
		String[] items = nextProcess.split("\\.");
		String beanId = items[0];
		String methodName = items[1];
		// Looked up by name on every call, not cached.
		Object processor = Environment.getApplicationContext().getBean(beanId);
		Method processMethod = null;
		
		// A null result with withParameters false calls a no-argument method of that name.
		if( returnValue == null && !(withParameters)){
			processMethod = ReflectionUtils.findMethod(processor.getClass(), methodName);
			ReflectionUtils.invokeMethod(processMethod, processor);
		}else if(withParameters){
			// The result comes first, then the original arguments: result 3 with args (a, b) calls
			// method(3, a, b). Errors here are rethrown, as in the other branches.
			Object[] parameters = new Object[1];
			parameters[0] = returnValue;
			parameters = ArrayUtils.addAll(parameters, joinPoint.getArgs());
			
			try {
				MethodUtils.invokeMethod(processor, methodName, parameters);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				ReflectionUtils.handleReflectionException(e);
			}
		}else{
			// Otherwise a one-argument method accepting the result's class (or a supertype, or its
			// primitive) receives the result alone.
			Class[] clazzes = new Class[1];
			clazzes[0] = returnValue.getClass();
			if(withParameters){
				clazzes = (Class[])ArrayUtils.addAll(clazzes, method.getParameterTypes());
			}
			processMethod = MethodUtils.getMatchingAccessibleMethod(processor.getClass(), methodName, clazzes);
			ReflectionUtils.invokeMethod(processMethod, processor, returnValue);
		}
	}

}
