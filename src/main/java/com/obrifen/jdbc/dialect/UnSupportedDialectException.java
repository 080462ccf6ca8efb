package com.obrifen.jdbc.dialect;

/**
 * Unsupported dialect exception.
 *
 */
public class UnSupportedDialectException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * Constructor of <code>UnSupportedDialectException</code>.
   */
  public UnSupportedDialectException() {
    this("Unsupported Database Dialect.");
  }

  /**
   * Constructor of <code>UnSupportedDialectException</code>.
   * 
   * @param message
   */
  public UnSupportedDialectException(String message) {
    super(message);
  }

  /**
   * Constructor of <code>UnSupportedDialectException</code>.
   * 
   * @param cause
   */
  public UnSupportedDialectException(Throwable cause) {
    super(cause);
  }

  /**
   * Constructor of <code>UnSupportedDialectException</code>.
   * 
   * @param message
   * @param cause
   */
  public UnSupportedDialectException(String message, Throwable cause) {
    super(message, cause);
  }
}
