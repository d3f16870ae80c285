/*
 * Hands out a new cached thread pool from Executors on each call, so no pool is shared between
 * callers.
 */
package com.garvebex.xu.pool.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池工厂
 */
public class ExecutorsPool {

	public static ExecutorService newCachedThreadPool() {
		return Executors.newCachedThreadPool();
	}

}
