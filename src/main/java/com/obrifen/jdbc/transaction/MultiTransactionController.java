/*
 * Deprecated static facade: each method forwards unchanged to the same-named method of
 * JTATransactionController, so it shares that class's per-thread state and its begin, commit and
 * close pairing.
 */
package com.obrifen.jdbc.transaction;

import java.sql.Connection;

/**
 * @deprecated use JTATransactionController instead!
 *
 */
@Deprecated
public class MultiTransactionController {

	/**
	 * Opens the transaction with the default definition: REQUIRED propagation and DEFAULT
	 * isolation.
	 */
	public static void beginTransaction() throws TransactionException {
		JTATransactionController.beginTransaction();
	}

	public static void commitTransaction() throws TransactionException {
		JTATransactionController.commitTransaction();
	}

	public static void closeTransaction() {
		JTATransactionController.closeTransaction();
	}

	public static void register(String datasourceName, Connection conn) {
		JTATransactionController.register(datasourceName, conn);
	}

	public static boolean isInCurrentTransactionalDataSources(String datasourceName) {
		return JTATransactionController.isInCurrentTransactionalDataSources(datasourceName);
	}

	public static Connection getCurrentTransactionalConnection(String datasourceName) {
		return JTATransactionController.getCurrentTransactionalConnection(datasourceName);
	}

}
