/*
 * Sends ServiceRequest messages through a JmsTemplate that must be set first. One-way sends go
 * through the template's message converter. sendAndReceiveMessage builds the message with
 * WaitServiceMessageCreator, waits for a reply and parses it as a ServiceResponse. Text overloads
 * send the text as given with a caller-named type, object overloads send the data with its own
 * class name as type, and shorter overloads fill -1 for delay, period and repeat and null for
 * cron.
 */
package com.garvebex.xu.mq.activemq;

import com.alibaba.fastjson.JSON;
import com.garvebex.xu.mq.ServiceRequest;
import com.garvebex.xu.mq.ServiceResponse;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.util.ClassUtils;

public class ServiceMessageSender {
    private JmsTemplate jmsTemplate;

    public void sendMessage(ServiceRequest message) {
        // The destination is taken from the request, and the request itself is passed to the
        // converter.
        jmsTemplate.convertAndSend(message.getDest(), message);
    }

    public void sendMessage(String dest, String text, String clazz, int delay, int period, int repeat, String cron) {
        ServiceRequest message = new ServiceRequest();
        message.setText(text);
        message.setClazz(clazz);
        message.setDest(dest);
        message.setDelay(delay);
        message.setPeroid(period);
        message.setRepeat(repeat);
        message.setCron(cron);

        sendMessage(message);
    }

    public void sendMessage(String dest, Object data, int delay, int period, int repeat, String cron) {
        ServiceRequest message = new ServiceRequest();
        message.setData(data);
        if (data != null) { // 若数据为非空则进行类型转换, 否则默认解释为Map.
            message.setClazz(ClassUtils.getQualifiedName(data.getClass()));
        }
        message.setDest(dest);
        message.setDelay(delay);
        message.setPeroid(period);
        message.setRepeat(repeat);
        message.setCron(cron);
        
        sendMessage(message);
    }

    public void sendMessage(String dest, String text, String clazz, int delay, int period, int repeat) {
        sendMessage(dest, text, clazz, delay, period, repeat, null);
    }

    public void sendMessage(String dest, Object data, int delay, int period, int repeat) {
        sendMessage(dest, data, delay, period, repeat, null);
    }

    public void sendMessage(String dest, String text, String clazz, int delay) {
        // -1 leaves these unset, since ServiceMessageConverter only sets them for positive values.
        sendMessage(dest, text, clazz, delay, -1, -1, null);
    }

    public void sendMessage(String dest, Object data, int delay) {
        sendMessage(dest, data, delay, -1, -1, null);
    }

    public void sendMessage(String dest, String text, String clazz, String cron) {
        sendMessage(dest, text, clazz, -1, -1, -1, cron);
    }

    public void sendMessage(String dest, Object data, String cron) {
        sendMessage(dest, data, -1, -1, -1, cron);
    }

    public void sendMessage(String dest, String text, String clazz) {
        sendMessage(dest, text, clazz, -1, -1, -1, null);
    }

    public void sendMessage(String dest, Object data) {
        sendMessage(dest, data, -1, -1, -1, null);
    }

    public ServiceResponse sendAndReceiveMessage(ServiceRequest request) { // 会话同步, 这里采用同步确认
        // JmsTemplate.sendAndReceive sets a temporary queue as JMSReplyTo and blocks up to the
        // template's receive timeout, returning null when no reply arrives. Delay, period, repeat
        // and cron are not applied on this path.
        TextMessage returnMessage = (TextMessage)jmsTemplate.sendAndReceive(request.getDest(), WaitServiceMessageCreator.createMessageCreator(request));

        ServiceResponse result = null;
        // The result stays null when there is no reply, the text cannot be read, or the reply has
        // no text.
        if (returnMessage != null) {
            String text = null;
            try {
                text = returnMessage.getText();
            } catch (JMSException e) { e.printStackTrace(); }

            if (text != null) {
                result = JSON.parseObject(text, ServiceResponse.class);
            }
        }

        return result;
    }

    public void sendAndReceiveMessage(String dest, String text, String clazz) {
        ServiceRequest message = new ServiceRequest();
        message.setText(text);
        message.setClazz(clazz);
        message.setDest(dest);

        // The response is discarded here; use the ServiceRequest overload to get it.
        sendAndReceiveMessage(message);
    }

    public void sendAndReceiveMessage(String dest, Object data) {
        ServiceRequest message = new ServiceRequest();
        message.setData(data);
        // As in sendMessage, the type is the data's own class name.
        if (data != null) {
            message.setClazz(ClassUtils.getQualifiedName(data.getClass()));
        }
        message.setDest(dest);

        sendAndReceiveMessage(message);
    }

    public JmsTemplate getJmsTemplate() {
        return jmsTemplate;
    }

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }
}
