/*
 * Wraps a ZeroMQ PUSH socket connected to address at construction; send writes a string frame and
 * close releases socket and context.
 */
package com.garvebex.xu.mq.zmq;

import com.garvebex.xu.mq.MqSender;

import org.zeromq.ZMQ;

public class ZmqPusher implements MqSender {
	
	private String address;
	
	private ZMQ.Context context;
	private ZMQ.Socket pusher;
	
	public ZmqPusher(final String address) {
		this.address = address;
		
        this.context = ZMQ.context(1);
        this.pusher = this.context.socket(ZMQ.PUSH);
        this.pusher.connect(this.address);
	}

	@Override
	public int send(String msg) {
		this.pusher.send(msg);
		// Always returns 0, whatever the socket reports.
		return 0;
	}

	public void close() {
		if (this.pusher != null) {
			this.pusher.close();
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
