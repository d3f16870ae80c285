/*
 * Subscribes to a ZeroMQ publisher and hands each received JSON message to the subclass's
 * doHandleMessage. Each constructor submits listen to a static cached pool that all listeners
 * share, so receiving starts as soon as the object is built. listen parses each frame into a Map
 * and passes it to this instance's own fixed pool of maxThreads handler threads.
 */
package com.garvebex.xu.mq.zmq;

import com.alibaba.fastjson.JSON;
import com.garvebex.xu.mq.ServiceResponse;
import com.garvebex.xu.pool.thread.ExecutorsPool;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zeromq.ZMQ;

public abstract class ServiceMessageListener {
	
	private static ExecutorService executorService = ExecutorsPool.newCachedThreadPool();
	
	private ExecutorService handlerExecutorService = null;
	
	private int maxThreads = 1;
	
	private String url;
	
	private String topic;
	
	public ServiceMessageListener(final String url, final String topic) {
		this(url, topic, 1);
	}
	
	public ServiceMessageListener(final String url, final String topic, int maxThreads) {
		this.url = url;
		this.topic = topic;
		this.maxThreads = maxThreads;
		this.handlerExecutorService = Executors.newFixedThreadPool(this.maxThreads);
		
		executorService.submit(()-> {
			listen();
		});
	}

	public ServiceMessageListener(Map<String, String> config) {
		// A missing maxThreads entry defaults to 1, and a non-numeric value throws
		// NumberFormatException from this constructor.
		this(config.get("url"), config.get("topic"), Integer.parseInt(config.getOrDefault("maxThreads", "1")));
	}
	
	protected void listen() {
		ZMQ.Context context = ZMQ.context(1);
		ZMQ.Socket subscriber = context.socket(ZMQ.SUB);
        subscriber.connect(url);
        // A null topic subscribes to every frame.
        subscriber.subscribe(topic == null ? "" : topic);
        
        while (true) {
        	try {
        		String msg = subscriber.recvStr();
        		if (msg != null) {
        			// strip the topic prefix before parsing the JSON body
        			msg = msg.substring(topic == null ? 0 : topic.length());
        			Map<String, Object> map = JSON.parseObject(msg, Map.class);
        			handlerExecutorService.submit(()->{
        				doHandleMessage(map);
        			});
        		}
        	} catch (Throwable e) {
        		// Any failure in receiving, parsing or submitting is printed and the loop goes on;
        		// it has no exit.
        		e.printStackTrace();
        	}
        }
	}
	
	public abstract ServiceResponse doHandleMessage(Object message);

	public String getUrl() {
		return url;
	}

	public String getTopic() {
		return topic;
	}
		
}
