/*
 * Wraps each @Track method in begin and end log lines inside a tracking context held by
 * SysLoggerContext. The before advice opens the context and logs the declaring type and method
 * name. The after advice logs the end marker and then clears the context. Both ends pick the log
 * level from Track.value.
 */
package com.garvebex.xu.annotation;

import com.garvebex.xu.framework.log.SysLoggerContext;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class TrackInterceptor {
	private final static Logger log = LoggerFactory.getLogger(TrackInterceptor.class);
	
	@Pointcut("@annotation(com.garvebex.xu.annotation.Track)")
	public void track(){
	}
	
	/**
	 * 作业跟踪开始
	 * @param joinPoint
	 */
	@Before("track()")
	public void beforeAdvice(JoinPoint joinPoint) {
		// The context opened here is cleared after the method ends, whether it returns or throws.
		SysLoggerContext.initMyTrackContext();
		
		MethodSignature signature = (MethodSignature)joinPoint.getSignature();
		Method method = signature.getMethod();
		Track track = method.getAnnotation(Track.class);
		
		// The match is exact and case-sensitive, so "INFO" or "warn" both log at debug.
		if("info".equals(track.value())){
			SysLoggerContext.info(log, "[##tracking-begin##]"+signature.getDeclaringTypeName()+"."+method.getName() );
		}else{
			SysLoggerContext.debug(log, "[##tracking-begin##]"+signature.getDeclaringTypeName()+"."+method.getName() );
		}
	}
	
	/**
	 * 作业跟踪结束
	 * @param joinPoint
	 */
	@After("track()")
	public void afterReturningAdvice(JoinPoint joinPoint) {
		MethodSignature signature = (MethodSignature)joinPoint.getSignature();
		Method method = signature.getMethod();
		Track track = method.getAnnotation(Track.class);
		if("info".equals(track.value())){
			SysLoggerContext.info(log, "[##tracking-end##]" );
		}else{
			SysLoggerContext.debug(log, "[##tracking-end##]" );
		}
		// Cleared last so that the end line is still written inside the tracking context.
		SysLoggerContext.clearMyTrackContext();
	}

}
