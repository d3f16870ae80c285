/*
 * Spring MessageCreator for request-reply sends. The body is the request text or else its data as
 * JSON, and the type goes in $DataType$. A fresh random correlation ID is set, which
 * ServiceMessageListener needs before it replies.
 */
package com.garvebex.xu.mq.activemq;

import com.alibaba.fastjson.JSON;
import com.garvebex.xu.mq.ServiceRequest;

import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.core.MessageCreator;

public class WaitServiceMessageCreator implements MessageCreator {
    private ServiceRequest request;

    public static MessageCreator createMessageCreator(ServiceRequest request) {
        return new WaitServiceMessageCreator(request);
    }

    private WaitServiceMessageCreator(ServiceRequest request) {
        this.request = request;
    }

    public Message createMessage(Session session) throws JMSException {
        // Text wins over data when both are set.
        TextMessage message = session.createTextMessage(request.getText() != null ? request.getText() : JSON.toJSONString(request.getData()));
        if (request.getClazz() != null) { // Class
            message.setStringProperty("$DataType$", request.getClazz());
        }
        message.setJMSCorrelationID(UUID.randomUUID().toString());

        return message;
    }
}
