/*
 * Unchecked exception for mapper setup and mapping errors, such as missing SQL or unsupported
 * method signatures.
 */
package com.obrifen.jdbc.sqlmap;

public class MapperSQLException extends RuntimeException {
	private static final long serialVersionUID = -4906457543008143766L;

	public MapperSQLException() {
		super();
	}

	public MapperSQLException(String message, Throwable cause) {
		super(message, cause);
	}

	public MapperSQLException(String message) {
		super(message);
	}

	public MapperSQLException(Throwable cause) {
		super(cause);
	}

}
