package com.garvebex.xu.mq.activemq;

import com.alibaba.fastjson.JSON;
import com.garvebex.xu.mq.ServiceResponse;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.SessionAwareMessageListener;
import org.springframework.util.ClassUtils;

public abstract class ServiceMessageListener extends DefaultMessageListenerContainer implements SessionAwareMessageListener<TextMessage> {
    private static final Logger log = LoggerFactory.getLogger(ServiceMessageListener.class);

    private int retryInterval = (5 * 1000) / 1000; // 默认5秒钟重试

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
                } else {
                    object = JSON.parseObject(text,ClassUtils.resolveClassName(type, ClassUtils.getDefaultClassLoader()));
                }
            } catch (Exception e) {
                // ignore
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
            session.createProducer(null).send(message.getJMSReplyTo(), replyMsg);
        }

        // Ack & Try Again
        if (result.isRetry()) {
            log.info("JMS Recover: id=" + message.getJMSMessageID() + ", cause=" + result.getMessage());
            session.recover();
        } else {
            if (isClientAcknowledge(session))
                message.acknowledge();
        }
    }

    // 处理服务型消息
    public abstract ServiceResponse doHandleMessage(Object data);

    // 设置重试间隔时间
    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }
}
