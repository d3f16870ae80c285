/*
 * Contract for sending string data, returning an int result.
 */
package com.garvebex.xu.mq;

public interface MqSender {
	int send(String data); // 发送
}
