/*
 * Writes data for IDataHandler callers by passing both parameter maps to the injected
 * MapperService.executeIsolated, so each call runs in a new transaction and returns that method's
 * status code.
 */
package com.garvebex.xu.data.mybatis;

import com.garvebex.xu.data.AbstractDataHandler;
import com.garvebex.xu.framework.exception.OperationException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 默认的MyBatis数据处理器
 */
@Component("defaultMyBatisDataHandler")
public class DefaultMyBatisDataHandler extends AbstractDataHandler {

    @Autowired
    private MapperService mapperService;

    @Override
	protected int internalHandleData(Map<String, Object> inParameters, Map<String, Object> outParameters) {
        int code = 0;
        try {
            code = mapperService.executeIsolated(inParameters, outParameters);
        } catch (Exception e) {
            // Any failure, including a failed check wrapped by MapperService, is rethrown as
            // OperationException with code -1 and the caught message.
            throw new OperationException(-1, e.getMessage(), null);
        }

        return code;
    }

}
