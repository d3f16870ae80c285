package com.garvebex.xu.mq;

/**
 * 服务处理结果: retry asks for the message to be delivered again
 */
public class ServiceResponse {
    private boolean retry;
    private String message;

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
