/*
 * ActiveMQ transport listener that only logs: errors by message, connection loss at error level
 * and recovery at info level; incoming commands are ignored.
 */
package com.garvebex.xu.mq.activemq;

import java.io.IOException;

import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceTransportListener implements TransportListener {
    private static final Logger log = LoggerFactory.getLogger(ServiceTransportListener.class);

	public void onCommand(Object command) {
    }

    public void onException(IOException error) {
    	log.error(error.getMessage());
    }

    public void transportInterupted() {
    	log.error("transportInterupted -> 消息服务器连接发生中断...");
    }

    public void transportResumed() {
    	log.info("transportResumed -> 消息服务器连接已恢复...");
    }
}
