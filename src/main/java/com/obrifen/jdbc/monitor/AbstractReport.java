/*
 * Reports an error only when a stored throwable exists and is not Monitor's placeholder.
 */
package com.obrifen.jdbc.monitor;

public abstract class AbstractReport implements Report {
	@Override
    public boolean isOccurredError() {
        return this.getStackTrace()!=null && !Monitor.MONITOR_THROWABLE_MSG.equals(this.getStackTrace().getMessage());
    }
}
