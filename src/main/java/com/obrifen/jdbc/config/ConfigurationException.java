/*
 * Signals invalid or unreadable data source configuration; each constructor only forwards the
 * message and cause to DBException.
 */
package com.obrifen.jdbc.config;

import com.obrifen.jdbc.DBException;

/**
 * 数据源配置错误时抛出的异常
 */
public class ConfigurationException extends DBException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String msg) {
		super(msg);
	}

	public ConfigurationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

}
