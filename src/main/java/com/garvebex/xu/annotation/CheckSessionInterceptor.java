/*
 * Before a @CheckSession method runs, reads the current request's HTTP session and decides whether
 * a user value is present, or equals an expected value. On failure it either throws
 * OperationException with the configured code and message, or, when throwWhenFailed is false, lets
 * the method run and marks its first argument map. The method can then test that mark with
 * CheckSessionUtils.isValidSession.
 */
package com.garvebex.xu.annotation;

import com.garvebex.xu.framework.exception.OperationException;

import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
@Aspect
public class CheckSessionInterceptor {
		
	@Pointcut("@annotation(com.garvebex.xu.annotation.CheckSession)")
	public void checkSession(){
	}
	
	/**
	 * 检查session
	 * @param joinPoint
	 */
	@Before("checkSession()")
	public void beforeAdvice(JoinPoint joinPoint) {
		// Needs a request bound to the current thread; getSession() creates a session when none
		// exists.
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		HttpServletRequest request = attributes.getRequest();
		HttpSession session = request.getSession();
		
		MethodSignature signature = (MethodSignature)joinPoint.getSignature();
		Method method = signature.getMethod();
		CheckSession checkSession = method.getAnnotation(CheckSession.class);
		
		String sessionKey = checkSession.value();
		String expectedValue = checkSession.expectedValue();
		int errorCode = checkSession.errorCode();
		String errorMessage = checkSession.errorMessage();
		boolean throwWhenFailed = checkSession.throwWhenFailed();
		
		boolean failed = false;
		if( session != null){
			errorMessage = StringUtils.isEmpty(errorMessage)? "当前会话信息不存在": errorMessage;
			
			Object sessionValue = null;
			// If sysuserid is unset but userId holds 42, sessionValue becomes 42 and userID is not
			// read.
			if( StringUtils.isEmpty(sessionKey)){
				sessionValue = session.getAttribute("sysuserid");
				if( sessionValue == null){
					sessionValue = session.getAttribute("userId");
				}
				if( sessionValue == null){
					sessionValue = session.getAttribute("userID");
				}
			}else{
				sessionValue = session.getAttribute(sessionKey);
			}
			
			if( StringUtils.isEmpty(expectedValue)){
				if( sessionValue == null){
					failed = true;
				}
			}else{
				// Compared as text, so expectedValue "42" matches an Integer 42 stored in the
				// session.
				if( sessionValue == null || !expectedValue.equals(sessionValue.toString())){
					failed = true;
				}
			}
		}else{
			failed = true;
		}
		
		if( failed && throwWhenFailed){
			throw new OperationException(errorCode, errorMessage, null);
		}
		if(failed){
			Object[] args = joinPoint.getArgs();
			if(args.length > 0){
				// The first argument must be a Map that accepts puts, or the cast or the put
				// throws.
				Map<String, Object> inParameters = (Map<String, Object>)args[0];
				inParameters.put(CheckSessionUtils.DEFAULT_CHECK_SESSION_KEY_NAME, -1);
			}
		}
	}
	
}
