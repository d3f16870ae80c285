/*
 * Spring AOP aspect that wraps every @MessageMapping handler method with log-context setup and
 * teardown.
 */
package com.garvebex.xu.ws;

import com.garvebex.xu.framework.log.SysLoggerContext;

import javax.servlet.http.HttpSession;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.stereotype.Component;

/**
 * 对修饰@MessageMapping的方法，在调用前后做处理以加入日志等功能
 */
@Aspect
@Component
public class MessageMappingInterceptor {
	
	@Pointcut("@annotation(org.springframework.messaging.handler.annotation.MessageMapping)")
    public void messageMapping(){}
	
	/**
	 * A log context is initialised first; when the first argument is a SimpMessageHeaderAccessor,
	 * the HTTP session kept in the WebSocket session attributes is attached to it as well.
	 */
	@Before("messageMapping()")
	public void beforeAdvice(JoinPoint point) {
		SysLoggerContext.initContext();
		Object[] args = point.getArgs();
		if (args != null && args.length > 0 && args[0] != null && args[0] instanceof SimpMessageHeaderAccessor) {
			SimpMessageHeaderAccessor headerAccessor = (SimpMessageHeaderAccessor)args[0];
			HttpSession httpSession = SessionUtils.getHttpSession(headerAccessor);
			SysLoggerContext.initWebSocketLogContext(httpSession);
		}
	}
	
	@AfterReturning("messageMapping()")
	public void afterReturningAdvice(JoinPoint point) {
		SysLoggerContext.clearLogContext();
	}
	
}
