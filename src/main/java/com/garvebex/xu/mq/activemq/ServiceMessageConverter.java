/*
 * Spring JMS converter that turns a ServiceRequest into an ActiveMQ text message and returns
 * received messages unchanged. The body is the request's text if set, otherwise its data as
 * fastjson JSON. The class name and schedule settings become message properties.
 */
package com.garvebex.xu.mq.activemq;

import com.alibaba.fastjson.JSON;
import com.garvebex.xu.mq.ServiceRequest;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;

public class ServiceMessageConverter implements MessageConverter {

    public Object fromMessage(Message message) throws JMSException, MessageConversionException {
        return message;
    }

    public Message toMessage(Object object, Session session) throws JMSException, MessageConversionException {
        ServiceRequest request = (ServiceRequest)object;
        
        TextMessage message = null;
        String text = request.getText();
        if (text == null) {
            message = session.createTextMessage(JSON.toJSONString(request.getData()));
        } else {
            message = session.createTextMessage(text);
        }
        if (request.getCron() != null) { // Cron
            message.setStringProperty("AMQ_SCHEDULED_CRON", request.getCron());
        }
        if (request.getClazz() != null) { // Class
            // ServiceMessageListener reads this to choose the JSON target type.
            message.setStringProperty("$DataType$", request.getClazz());
        }
        // Delay and period are given in seconds and sent in milliseconds, so a delay of 5 becomes
        // 5000; zero or negative, such as the -1 from the sender's overloads, omits the property.
        if (request.getDelay() > 0) { // Delay
            long time = request.getDelay() * 1000L;
            message.setLongProperty("AMQ_SCHEDULED_DELAY", time);
        }
        if (request.getPeroid() > 0) { // Peroid
            long time = request.getPeroid() * 1000L;
            message.setLongProperty("AMQ_SCHEDULED_PERIOD", time);
        }
        if (request.getRepeat() > 0) { // Repeat
            message.setLongProperty("AMQ_SCHEDULED_REPEAT", request.getRepeat());
        }
        
        return message;
    }
}
