/*
 * Represents a failed network request as a checked exception; the only way to build one is http,
 * which puts the status code in the message.
 */
package com.ralnovel.app;

/**
 * 应用程序异常类：用于捕获网络请求的错误
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 1L;

	private AppException(String message) {
		super(message);
	}

	/**
	 * 服务器返回了非200状态码
	 */
	public static AppException http(int code) {
		return new AppException("HTTP status " + code);
	}
}
