/*
 * Runtime exception that carries an integer status code with its message.
 */
package com.lc.ibps.base.core.exception;

/**
 * 平台基础异常，携带状态码
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int code;

	public BaseException(int code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * @param args 消息参数，已格式化在 message 中，仅作记录
	 */
	public BaseException(int code, String message, Object... args) {
		// The args are neither stored nor applied, so the message must already be formatted.
		this(code, message);
	}

	public BaseException(Throwable cause) {
		super(cause);
		// A wrapped cause always gets code 0.
		this.code = 0;
	}

	public int getCode() {
		return code;
	}
}
