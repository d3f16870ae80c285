/*
 * Message listener container that registers itself as its own listener and lets subclasses handle
 * each service message. onMessage parses the JSON body to a Map or to the class named in
 * $DataType$ and passes it to doHandleMessage. It replies when the sender asked for a reply, then
 * either recovers the session for redelivery or acknowledges.
 */
package com.garvebex.xu.mq.activemq;

import com.alibaba.fastjson.JSON;
import com.garvebex.xu.mq.ServiceResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.SessionAwareMessageListener;
import org.springframework.jms.support.JmsUtils;
import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.util.ClassUtils;

public abstract class ServiceMessageListener extends DefaultMessageListenerContainer implements SessionAwareMessageListener<TextMessage> {
    private static final Logger log = LoggerFactory.getLogger(ServiceMessageListener.class);

    private int retryInterval = 5; // 默认5秒钟重试

    private List<String> trustedPackages = new ArrayList<>(); // the packages (and their subpackages) of the classes that $DataType$ may name

    public ServiceMessageListener() {
        setMessageListener(this);
    }

    @Override
    public void onMessage(TextMessage message, Session session) throws JMSException {
        String text    = message.getText();
        String type   = message.getStringProperty("$DataType$");
        Object object  = null;

        if (text != null) {
            try {
                if (type == null) {
                    object = JSON.parseObject(text,Map.class);
                } else if (trustedPackages.stream().anyMatch(p -> type.startsWith(p + "."))) {
                    object = JSON.parseObject(text,ClassUtils.resolveClassName(type, ClassUtils.getDefaultClassLoader()));
                } else {
                    throw new MessageConversionException("Untrusted type: " + type);
                }
            } catch (Exception e) {
                // This also wraps the untrusted-type exception, so each parse failure surfaces
                // with the message ID.
                throw new MessageConversionException("Cannot read message " + message.getJMSMessageID(), e);
            }
        }

        ServiceResponse result = doHandleMessage(object);

        // Reply 
        if ((message.getJMSCorrelationID() != null) && (message.getJMSReplyTo() != null)) {
            TextMessage replyMsg = session.createTextMessage();
            replyMsg.setJMSCorrelationID(message.getJMSCorrelationID());
            if (result != null) {
                replyMsg.setText(JSON.toJSONString(result));
            }
            // A producer with no fixed destination sends to the per-message reply queue, and it is
            // closed even if sending fails.
            MessageProducer producer = session.createProducer(null);
            try {
                producer.send(message.getJMSReplyTo(), replyMsg);
            } finally {
                JmsUtils.closeMessageProducer(producer);
            }
        }

        // Ack & Try Again
        if (result != null && result.isRetry()) {
            log.info("JMS Recover: id=" + message.getJMSMessageID() + ", cause=" + result.getMessage());
            session.recover();
        } else {
            if (isClientAcknowledge(session))
                message.acknowledge();
        }
    }

    // 处理服务型消息
    public abstract ServiceResponse doHandleMessage(Object data);

    // 设置可信的数据类型包
    public void setTrustedPackages(List<String> trustedPackages) {
        this.trustedPackages = trustedPackages;
    }

    // 设置重试间隔时间
    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }
}
