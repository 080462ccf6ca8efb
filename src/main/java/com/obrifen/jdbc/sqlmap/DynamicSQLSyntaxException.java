/*
 * Unchecked exception for dynamic SQL syntax errors; its protected constructors limit creation to
 * same-package code and subclasses.
 */
package com.obrifen.jdbc.sqlmap;

/**
 * 动态SQL语法异常
 * 
 */
public class DynamicSQLSyntaxException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	protected DynamicSQLSyntaxException(String msg) {
		super(msg);
	}

	protected DynamicSQLSyntaxException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
