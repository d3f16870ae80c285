/*
 * Checked exception thrown by MapperService.doMapperCheck when a statement result breaks its check
 * rule; each constructor only forwards its arguments to Exception, and the execute methods rethrow
 * it wrapped in MapperExecuteException.
 */
package com.garvebex.xu.data.mybatis;

/**
 * @Description MyBatis Mapper语句执行校验异常
 */
public class MapperExecutionCheckException extends Exception {
	public MapperExecutionCheckException() {
		super();
	}

    public MapperExecutionCheckException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public MapperExecutionCheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public MapperExecutionCheckException(String message) {
        super(message);
    }

    public MapperExecutionCheckException(Throwable cause) {
        super(cause);
    }

}
