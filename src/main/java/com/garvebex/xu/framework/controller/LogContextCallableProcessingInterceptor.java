/*
 * Carries SysLoggerContext state into Spring MVC's asynchronous Callable handling, which
 * DataController's load endpoints use. beforeConcurrentHandling passes the request on the servlet
 * thread before the Callable is submitted, and preProcess passes it again on the thread that runs
 * call(), so log calls inside the Callable see it. The other hooks add nothing.
 */
package com.garvebex.xu.framework.controller;

import com.garvebex.xu.framework.log.SysLoggerContext;

import java.util.concurrent.Callable;

import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.async.CallableProcessingInterceptor;

public class LogContextCallableProcessingInterceptor implements CallableProcessingInterceptor {

	@Override
	public <T> void beforeConcurrentHandling(NativeWebRequest request, Callable<T> task) throws Exception {
		SysLoggerContext.buildWebRequestLogContext(request);
    }

	@Override
	public <T> void preProcess(NativeWebRequest request, Callable<T> task) throws Exception {
		SysLoggerContext.initWebAsyncLogContext(request);
	}

	@Override
	public <T> void postProcess(NativeWebRequest request, Callable<T> task, Object concurrentResult) throws Exception {
	}

	@Override
	public <T> Object handleTimeout(NativeWebRequest request, Callable<T> task) throws Exception {
		return null;
	}

	@Override
	public <T> void afterCompletion(NativeWebRequest request, Callable<T> task) throws Exception {
	}

}
