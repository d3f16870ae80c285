/*
 * Wraps a ZeroMQ SUB socket that connects to address and subscribes to topic in the constructor;
 * receive blocks for the next matching frame and returns it decoded with charset, minus the topic
 * prefix.
 */
package com.garvebex.xu.mq.zmq;

import com.garvebex.xu.mq.MqReceiver;

import java.io.UnsupportedEncodingException;

import org.zeromq.ZMQ;

public class ZmqSuber implements MqReceiver {
	
	private String address;
	
	private String topic;
	
	private String charset;
	
	private ZMQ.Context context;
	private ZMQ.Socket subscriber;
	
	public ZmqSuber(String address, String topic, String charset) {
		this.address = address;
		this.topic = topic;
		this.charset = charset;
		
        this.context = ZMQ.context(1);
       
        this.subscriber = this.context.socket(ZMQ.SUB);
        this.subscriber.connect(this.address);
        // Only frames beginning with the topic reach this socket; receive then strips that prefix.
        // A null topic subscribes to every frame.
        this.subscriber.subscribe(this.topic == null ? "" : this.topic);
	}

	@Override
	public String receive() {
		// Flag 0 makes recv block until a frame arrives.
		byte[] bytes = this.subscriber.recv(0);
		String msg = null;
		try {
			msg = bytes != null ? new String(bytes, this.charset) : null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// When charset is not supported, the bytes are decoded with the platform default
			// charset.
			msg = new String(bytes);
		}
		return msg != null && this.topic != null ? msg.substring(this.topic.length()) : msg;
	}

	public void close() {
		if (this.subscriber != null) {
			this.subscriber.close();
			// The context was created by this instance alone, so it is closed together with its
			// socket.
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
