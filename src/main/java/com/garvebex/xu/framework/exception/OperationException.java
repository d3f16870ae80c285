/*
 * Unchecked exception that carries an integer code, an error message and an extra payload of any
 * type, so it can be thrown through methods without being declared and a handler can read all
 * three back through the getters.
 */
package com.garvebex.xu.framework.exception;

/**
 * 操作异常（带返回码）
 *
 */
public class OperationException extends RuntimeException {

	// ============================================
	// 域
	// ============================================
	private int code;
	private String errorMessage;
	/**
	 * Extra data for the handler; may be null and is never inspected here.
	 */
	private Object others;
	
	// ============================================
	// 构造
	// ============================================
	
	/**
	 * 构造
	 * 
	 * @param code
	 *            错误码
	 * @param errorMessage
	 *            错误消息
	 * @param others
	 *            扩展属性
	 */
	public OperationException(int code, String errorMessage, Object others) {
		// Passing the message up makes getMessage and stack traces show it; setErrorMessage later
		// changes only the field, so getMessage keeps the constructor's text.
		super(errorMessage);
		this.code = code;
		this.errorMessage = errorMessage;
		this.others = others;
	}

	// ============================================
	// 方法
	// ============================================
	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setOthers(Object others) {
		this.others = others;
	}

	public Object getOthers() {
		return others;
	}

}
