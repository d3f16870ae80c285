package com.garvebex.xu.mq.zmq;

import com.garvebex.xu.mq.MqSender;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues messages so that a single worker thread owns the ZMQ push socket.
 */
public class ZmqThreadSharePusher implements MqSender {
	
	private String address;
	
	/**
	 * Unbounded, so put never waits for space.
	 */
	private BlockingQueue<String> msgQueue;
	
	private ExecutorService executorService = null;
	
	public ZmqThreadSharePusher(final String address) {
		this.address = address;
		msgQueue = new LinkedBlockingQueue<>();
		
		executorService = Executors.newFixedThreadPool(1);
		executorService.submit(()->{
			// Built inside the worker so the socket is created and used by that one thread only.
			ZmqPusher zmqPusher = new ZmqPusher(this.address);
			while (true) {
				try {
					String msg = msgQueue.take();
					zmqPusher.send(msg);
				} catch (InterruptedException e) {
					// close() ends the worker and releases its socket
					zmqPusher.close();
					return;
				} catch (RuntimeException e) {
					// a failed send loses that message only; the worker goes on with the next
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public int send(String msg) {
		try {
			msgQueue.put(msg);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// -1 only when the caller is interrupted while queuing; 0 means queued, not delivered.
			return -1;
		}
		return 0;
	}

	public void close() {
		executorService.shutdownNow();
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}
	
	
}
