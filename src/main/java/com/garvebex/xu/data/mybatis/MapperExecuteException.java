package com.garvebex.xu.data.mybatis;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * @Description MyBatis Mapper语句执行异常
 */
public class MapperExecuteException extends RuntimeException {
	/**
	 * Set only by the (message, cause) constructor, which also passes it to super as the cause.
	 * When present, every printStackTrace overload prints this cause instead of this exception.
	 */
	private Throwable rootCause;

	/**
	 * @Description 构造函数
	 */
	public MapperExecuteException() {

	}

    /**
     * @Description 构造函数
     *
     * @param message
     * @param cause
     * @param enableSuppression
     * @param writableStackTrace
     */
    public MapperExecuteException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);

    }

    /**
     * @Description 构造函数
     *
     * @param message
     * @param cause
     */
    public MapperExecuteException(String message, Throwable cause) {
        super(message, cause);
        this.rootCause = cause;
    }

    /**
     * @Description 构造函数
     *
     * @param message
     */
    public MapperExecuteException(String message) {
        super(message);
    }

    /**
     * @Description 构造函数
     *
     * @param cause
     */
    public MapperExecuteException(Throwable cause) {
        super(cause);
        // Replaces this exception's frames with the cause's, so the trace points where the cause
        // was thrown.
        setStackTrace(cause.getStackTrace());
    }

    @Override
    public void printStackTrace() {
        if (rootCause == null) {
            super.printStackTrace();
        } else {
            rootCause.printStackTrace();
        }
    }

    @Override
    public void printStackTrace(PrintStream s) {
        if (rootCause == null) {
            super.printStackTrace(s);
        } else {
            rootCause.printStackTrace(s);
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        if (rootCause == null) {
            super.printStackTrace(s);
        } else {
            rootCause.printStackTrace(s);
        }
    }

}
