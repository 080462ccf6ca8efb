/*
 * Keeps process-wide registries of live connections, live statements and executed SQL in
 * concurrent maps that all threads share. Connections and statements are keyed by proxy id, and
 * SQL reports by SQL hash plus statement id. Proxies register through the add methods and leave
 * through the remove methods. A throwable passed to a remove method stores it instead of dropping
 * the report, so failures stay listed. A new report with no exception gets a placeholder throwable
 * carrying MONITOR_THROWABLE_MSG, which the reports do not count as an error. SQL tracking expects
 * a start call and then an end call, and keeps only slow or failed executions.
 */
package com.obrifen.jdbc.monitor;

import com.obrifen.jdbc.proxy.ConnectionProxyHandle;
import com.obrifen.jdbc.proxy.StatementProxy;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Monitor {
	private static final ConcurrentHashMap<String, ConnectionReport> CONN_REPORTS=new ConcurrentHashMap<>(500);
	private static final ConcurrentHashMap<String, StatementReport> STMT_REPORTS=new ConcurrentHashMap<>(1000);
	private static final ConcurrentHashMap<String, SQLReport> STMT_SQL_REPORTS=new ConcurrentHashMap<>(1000);
	
	/**
	 * A throwable with this message records only where the report was created; isOccurredError
	 * treats it as no error.
	 */
	protected static final String MONITOR_THROWABLE_MSG="__GDK_DB_V3_MR_THROWABLE__";
	/**
	 * Slow-query threshold in milliseconds, compared against elapsed times taken from
	 * System.currentTimeMillis; the servlet can override it.
	 */
	protected static long longQueryTime=100;
	
	private Monitor(){
		super();
	}
	public static void addConnectionProxy(ConnectionProxyHandle proxy,Throwable ex){
		if(proxy!=null){
			if(!CONN_REPORTS.containsKey(proxy.id())){
				CONN_REPORTS.put(proxy.id(), new ConnectionReport(proxy,(ex!=null?ex:new Throwable(MONITOR_THROWABLE_MSG))));
			} else {
				// An already registered connection changes only when an exception arrives, which
				// replaces its stored trace.
				if(ex!=null){
					CONN_REPORTS.get(proxy.id()).setStackTrace(ex);
				}
			}
		}
	}
    public static void addStatementProxy(StatementProxy stmtProxy,Throwable ex){
    	if(stmtProxy!=null){
			String hash=stmtProxy.id();
			if(!STMT_REPORTS.containsKey(hash)){
				STMT_REPORTS.put(hash, new StatementReport(stmtProxy,(ex!=null?ex:new Throwable(MONITOR_THROWABLE_MSG))));
	        } else {
	        	if(ex!=null){
	        		STMT_REPORTS.get(hash).setStackTrace(ex);
	        	}
	        }
    	}
    }
    /**
     * A call with endTime <= 0 and no exception marks a start. The first call for a key creates
     * the report with start time now, and a repeated start resets the start time. A later call
     * with a positive endTime or an exception marks the end. stmtProxy must be non-null once sql
     * is non-null.
     */
    public static void addSQLExecuteStatus(String sql,StatementProxy stmtProxy,long endTime,Throwable ex){
    	if(sql==null){
    		return;
    	}
    	// The same SQL on different statements gets separate reports; for example, hash 12345 and
    	// id "s1" give "12345#s1".
    	String sqlHash=sqlReportKey(sql,stmtProxy.id());
		if(!STMT_SQL_REPORTS.containsKey(sqlHash)){
			STMT_SQL_REPORTS.put(sqlHash, new SQLReport(sql,stmtProxy,(ex!=null?ex:new Throwable(MONITOR_THROWABLE_MSG))));
        } else {
        	if(endTime<=0 && ex==null){
        		STMT_SQL_REPORTS.get(sqlHash).setStartTime(System.currentTimeMillis());
        	} else if(endTime>0 || ex!=null){
        		SQLReport report=STMT_SQL_REPORTS.get(sqlHash);
        		// Example: start at 1000 and end at 1050 give 50, below the default 100, so the
        		// report is dropped; an end at 1200 gives 200 and the report is kept.
        		if(endTime>=0){
        			long elapsedTime=endTime-report.getStartTime();
        			report.setElapsedTime(elapsedTime);
        			// only slow or failed statements are kept
        			if(elapsedTime<longQueryTime && ex==null){
        				STMT_SQL_REPORTS.remove(sqlHash);
        			}
    			}
        		if(ex!=null){
        			report.setStackTrace(ex);
        		}
			}
        }
    }
    private static String sqlReportKey(String sql,String stmtId){
    	return sql.hashCode()+"#"+stmtId;
    }
    /**
     * Without an exception the report is dropped; with one, it is kept or created and carries that
     * exception.
     */
    public static void removeConnectionProxy(ConnectionProxyHandle proxy,Throwable ex){
    	if(proxy!=null){
    		if(ex==null){
    			CONN_REPORTS.remove(proxy.id());
    		} else {
    			addConnectionProxy(proxy, ex);
    		}
            
    	}

    }
    public static void removeStatementProxy(StatementProxy stmtProxy,Throwable ex){
    	if(stmtProxy!=null){
			String hash=stmtProxy.id();
			
    		if(ex==null){
    			STMT_REPORTS.remove(hash);
    			// SQL that no execute of this statement ended (a batch, a later execute) ends at its close
    			for(Map.Entry<String, SQLReport> e:STMT_SQL_REPORTS.entrySet()){
    				SQLReport report=e.getValue();
    				// Only unfinished, error-free reports whose key belongs to this statement are
    				// ended here. Ending them through addSQLExecuteStatus drops the fast ones. The
    				// map's iterator tolerates that removal during the loop.
    				if(report.getElapsedTime()<0 && !report.isOccurredError() && e.getKey().equals(sqlReportKey(report.getSql(),hash))){
    					addSQLExecuteStatus(report.getSql(), stmtProxy, System.currentTimeMillis(), null);
    				}
    			}
    		} else {
        		addStatementProxy(stmtProxy, ex);
    		}
    	}
    }
    
    /**
     * These are live views backed by the maps, so they reflect later adds and removes.
     */
    public static Collection<ConnectionReport> getConnectionReports(){
    	return CONN_REPORTS.values();
    }
    public static Collection<StatementReport> getStatementReports(){
    	return STMT_REPORTS.values();
    }
    public static Collection<SQLReport> getSQLReports(){
    	return STMT_SQL_REPORTS.values();
    }	
    
    public static void clearConnectionReports(){
    	CONN_REPORTS.clear();
    }
    public static void clearStatementReports(){
    	STMT_REPORTS.clear();
    }
    public static void clearSQLReports(){
    	STMT_SQL_REPORTS.clear();
    }
}
