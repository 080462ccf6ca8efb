/*
 * Declares accessors for a statement's identifier and its start and end times, as long values.
 */
package com.obrifen.jdbc.proxy;

/**
 * 
 * Statement代理接口
 * 
 */
public interface StatementProxy {

	String id();

	long startTime();

	long endTime();
}
