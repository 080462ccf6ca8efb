/*
 * Adapts TransactionCallback for work with no result: doInTransaction runs the abstract void
 * method, then returns null.
 */
package com.obrifen.jdbc.transaction;

public abstract class TransactionCallbackWithoutResult implements
		TransactionCallback<Void> {

	@Override
	public Void doInTransaction() throws Exception {
		doInTransactionWithoutResult();
		return null;
	}

	public abstract void doInTransactionWithoutResult() throws Exception;
}
