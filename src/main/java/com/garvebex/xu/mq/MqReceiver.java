/*
 * Contract for receiving a message as a string.
 */
package com.garvebex.xu.mq;

public interface MqReceiver {
	String receive(); // 接收
}
