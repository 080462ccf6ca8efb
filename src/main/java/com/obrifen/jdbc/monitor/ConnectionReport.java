/*
 * Describes one proxied connection for the monitor: its id, data source name, start and end times,
 * error flag and the stack lines of the recorded throwable, written as a hand-built JSON object or
 * a short debug string.
 */
package com.obrifen.jdbc.monitor;

import com.obrifen.jdbc.proxy.ConnectionProxyHandle;
import com.obrifen.jdbc.util.JdbcUtils;

import java.io.Serializable;
import java.util.Arrays;

public class ConnectionReport extends AbstractReport implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so serialization skips the handler while the throwable is kept.
	 */
	private final transient ConnectionProxyHandle proxy;
	private Throwable stackTrace;

	protected ConnectionReport(ConnectionProxyHandle proxy, Throwable ex) {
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
		// endtime reads 0 while the connection is open, because the handler sets it only after a
		// successful close.
		sb.append("\"id\":\"").append(JdbcUtils.escapeJSON(proxy.id())).append(
				"\", \"datasource\":\"").append(JdbcUtils.escapeJSON(proxy.getDatasourceName())).append("\", \"starttime\":").append(proxy.getStartTime()).append(
				", \"endtime\":").append(proxy.getEndTime()).append(
				", \"error\":").append(isOccurredError()).append(
				", \"stacktraces\":[");
		String[] exs=getStackTraces();
		for(int i=0;i<exs.length;i++){
			// Lines come already escaped from Utils.getStackTraces, so each is only quoted, with
			// commas between elements.
			sb.append(i>0?",":"").append('"').append(exs[i]).append('"');
		}
		sb.append("]}");
		return sb.toString();
	}
	@Override
	public String toString() {
		return "ConnectionReport[id="+proxy.id()+", error="+isOccurredError()+", stacktraces="+Arrays.toString(getStackTraces())+"]";
	}
}
