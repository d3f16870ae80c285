/*
 * Wraps a ZeroMQ PULL socket that connects to address in the constructor, returns received frames
 * as strings through receive, and releases socket and context in close.
 */
package com.garvebex.xu.mq.zmq;

import com.garvebex.xu.mq.MqReceiver;

import java.io.UnsupportedEncodingException;

import org.zeromq.ZMQ;

public class ZmqPuller implements MqReceiver {
	
	private String address;
	
	private String topic;
	
	private String charset;
	
	private ZMQ.Context context;
	private ZMQ.Socket puller;
	
	public ZmqPuller(String address, String topic, String charset) {
		this.address = address;
		this.topic = topic;
		this.charset = charset;
		
        this.context = ZMQ.context(1);
        this.puller = this.context.socket(ZMQ.PULL);
        this.puller.connect(this.address);
	}

	@Override
	public String receive() {
		byte[] bytes = this.puller.recv(0);
		String msg = null;
		try {
			msg = bytes != null ? new String(bytes, this.charset) : null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// If charset is not supported, the bytes are decoded with the platform default charset
			// instead.
			msg = new String(bytes);
		}
		// PULL does no topic filtering, so a non-null topic just removes its length from the
		// front, e.g. topic "ab" turns "abxyz" into "xyz".
		return msg != null && this.topic != null ? msg.substring(this.topic.length()) : msg;
	}

	public void close() {
		if (this.puller != null) {
			this.puller.close();
			this.context.close();
		}
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}
	
}
