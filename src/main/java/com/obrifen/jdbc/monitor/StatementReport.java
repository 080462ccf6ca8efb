/*
 * Describes one proxied statement for the monitor: its id, start and end times, error flag and the
 * stack lines of the recorded throwable, written as a hand-built JSON object or a short debug
 * string.
 */
package com.obrifen.jdbc.monitor;

import com.obrifen.jdbc.proxy.StatementProxy;
import com.obrifen.jdbc.util.JdbcUtils;

import java.io.Serializable;
import java.util.Arrays;

public class StatementReport extends AbstractReport implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so serialization skips the proxy while the throwable is kept.
	 */
	private final transient StatementProxy proxy;
	private Throwable stackTrace;

	protected StatementReport(StatementProxy proxy, Throwable ex) {
		super();
		this.proxy = proxy;
		this.stackTrace = ex;
	}
	@Override
	public Throwable getStackTrace() {
		return stackTrace;
	}
	protected void setStackTrace(Throwable stackTrace) {
		this.stackTrace = stackTrace;
	}
	public String[] getStackTraces(){
		return Utils.getStackTraces(stackTrace);
	}

	@Override
	public String toJSONString() {
		StringBuilder sb=new StringBuilder("{");
		sb.append("\"id\":\"").append(JdbcUtils.escapeJSON(proxy.id())).append(
				"\", \"starttime\":").append(proxy.startTime()).append(
				", \"endtime\":").append(proxy.endTime()).append(
				", \"error\":").append(isOccurredError()).append(
				", \"stacktraces\":[");
		String[] exs=getStackTraces();
		for(int i=0;i<exs.length;i++){
			// Each line is already escaped by Utils.getStackTraces and is only wrapped in quotes,
			// with commas between elements; a null throwable gives an empty array here.
			sb.append(i>0?",":"").append('"').append(exs[i]).append('"');
		}
		sb.append("]}");
		return sb.toString();
	}
	@Override
	public String toString() {
		return "StatementReport[id="+proxy.id()+", error="+isOccurredError()+", stacktraces="+Arrays.toString(getStackTraces())+"]";
	}
}
