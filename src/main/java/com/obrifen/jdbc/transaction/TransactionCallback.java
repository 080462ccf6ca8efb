/*
 * Unit of work run inside a transaction; it returns a result and may throw any Exception.
 */
package com.obrifen.jdbc.transaction;

public interface TransactionCallback<T> {

    T doInTransaction() throws Exception;
}
