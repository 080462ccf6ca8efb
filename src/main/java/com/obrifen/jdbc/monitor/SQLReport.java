/*
 * Records one SQL text run on one statement: its start time, elapsed time and captured throwable.
 * It renders these as JSON for the monitor page and as plain text. Monitor creates it when
 * execution starts and later sets the elapsed time or replaces the trace.
 */
package com.obrifen.jdbc.monitor;

import com.obrifen.jdbc.proxy.StatementProxy;
import com.obrifen.jdbc.util.JdbcUtils;

import java.io.Serializable;
import java.util.Arrays;

public class SQLReport extends AbstractReport implements Serializable {
	private static final long serialVersionUID = -4647521866398160374L;
	
	private String sql;
	private long startTime=0;
    /**
     * Stays -1 until Monitor records an end; removeStatementProxy reads a negative value as
     * unfinished.
     */
    private long elapsedTime=-1;
    /**
     * Holds either a real exception or Monitor's placeholder throwable.
     */
    private Throwable stackTrace;
    private String stmtId;
    protected SQLReport(String sql,StatementProxy stmtProxy,Throwable ex){
		super();
		this.sql=sql;
		this.startTime=System.currentTimeMillis();
		this.stackTrace=ex;
		// Only the statement id is kept, not the proxy itself.
		this.stmtId=stmtProxy.id();
	}
	public String getSql() {
		return sql;
	}
	protected void setSql(String sql) {
		this.sql = sql;
	}
	public long getStartTime() {
		return startTime;
	}
	protected void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getElapsedTime() {
		return elapsedTime;
	}
	protected void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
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
		
		// The SQL text is escaped for JSON; the statement id is written inside quotes as is.
		sb.append("\"sql\":\"").append(JdbcUtils.escapeJSON(sql)).append(
				"\", \"starttime\":").append(startTime).append(
				", \"elapsed\":").append(elapsedTime).append(
				", \"error\":").append(isOccurredError()).append(
				", \"statement\":\"").append(stmtId).append(
				"\", \"stacktraces\":[");
		String[] exs=getStackTraces();
		// Writes the trace lines as a comma-separated JSON string array, or an empty array when
		// there are none.
		if(exs!=null && exs.length>0){
			sb.append('"').append(exs[0]).append('"');
			for(int i=1;i<exs.length;i++){
				sb.append(',');
				sb.append('"').append(exs[i]).append('"');
			}
		}
		sb.append("]}");
		
		return sb.toString();
	}
	@Override
	public String toString() {
		return "SQLReport[sql="+sql+", starttime="+startTime+", elapsed="+elapsedTime+", error="+isOccurredError()+", stacktraces="+Arrays.toString(getStackTraces())+"]";
	}
	
	/**
	 * Equality and hash use only the SQL text, so reports for the same SQL on different statements
	 * are equal, even though Monitor keys them apart.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sql == null) ? 0 : sql.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SQLReport other = (SQLReport) obj;
		if (sql == null) {
			if (other.sql != null)
				return false;
		} else if (!sql.equals(other.sql))
			return false;
		return true;
	}
}
