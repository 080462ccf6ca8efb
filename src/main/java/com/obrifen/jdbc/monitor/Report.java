/*
 * Common contract letting the servlet render any report and flag errors.
 */
package com.obrifen.jdbc.monitor;

public interface Report {
	public boolean isOccurredError();
	public String toJSONString();
	public Throwable getStackTrace();
}
