/*
 * Holds one message request as plain bean properties: its destination, its text or data object, a
 * class name, and its schedule given by delay, period, repeat count or cron expression. Nothing
 * here checks or combines these values.
 */
package com.garvebex.xu.mq;

/**
 * 服务请求消息: the destination, the text (or data sent as JSON) and the scheduling of one message
 */
public class ServiceRequest {
    private String dest;
    private String text;
    private Object data;
    /**
     * Kept only as text; this bean never loads or checks the named class.
     */
    private String clazz;
    /**
     * Like peroid and repeat, this int defaults to zero when no setter is called.
     */
    private int delay; // 秒
    private int peroid; // 秒
    private int repeat;
    /**
     * Stored exactly as given; nothing here parses it or weighs it against delay, period and
     * repeat.
     */
    private String cron;

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getPeroid() {
        return peroid;
    }

    public void setPeroid(int peroid) {
        this.peroid = peroid;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }
}
