/*
 * Mutable TransactionDefinition whose fields start as REQUIRED propagation, DEFAULT isolation,
 * timeout -1, no name and not read-only; constructors and setters overwrite them without
 * validation. JTATransactionTemplate builds one per call, and JTATransactionController reads only
 * its isolation level, when a connection is registered.
 */
package com.obrifen.jdbc.transaction;

public class DefaultTransactionDefinition
  implements TransactionDefinition
{
  private TransactionPropagation transactionPropagation;
  private TransactionIsolation transactionIsolation;
  private int timeoutInSeconds = -1;
  private String name;
  private boolean readOnly = false;

  public DefaultTransactionDefinition() {
    this.transactionPropagation = TransactionPropagation.REQUIRED;
    this.transactionIsolation = TransactionIsolation.DEFAULT;
  }

  public DefaultTransactionDefinition(TransactionPropagation transactionPropagation)
  {
    // Runs the no-arg constructor first so isolation keeps DEFAULT while only propagation is
    // replaced; a null argument is stored as given.
    this();
    this.transactionPropagation = transactionPropagation;
  }

  public DefaultTransactionDefinition(TransactionIsolation transactionIsolation)
  {
    // Same pattern as the propagation constructor: propagation stays REQUIRED and only isolation
    // is replaced.
    this();
    this.transactionIsolation = transactionIsolation;
  }

  /**
   * Skips this(), but the field initializers still give timeout -1 and readOnly false; both
   * arguments are stored even if null.
   */
  public DefaultTransactionDefinition(TransactionPropagation transactionPropagation, TransactionIsolation transactionIsolation)
  {
    this.transactionPropagation = transactionPropagation;
    this.transactionIsolation = transactionIsolation;
  }

  @Override
  public TransactionPropagation getPropagationBehavior()
  {
    return this.transactionPropagation;
  }

  @Override
  public TransactionIsolation getIsolationLevel() {
    return this.transactionIsolation;
  }

  @Override
  public int getTimeoutInSeconds() {
    return this.timeoutInSeconds;
  }

  @Override
  public boolean isReadOnly() {
    return this.readOnly;
  }

  @Override
  public String getName() {
    return this.name;
  }

  public void setTransactionPropagation(TransactionPropagation transactionPropagation) {
    this.transactionPropagation = transactionPropagation;
  }

  public void setTransactionIsolation(TransactionIsolation transactionIsolation) {
    this.transactionIsolation = transactionIsolation;
  }

  public void setTimeoutInSeconds(int timeoutInSeconds) {
    this.timeoutInSeconds = timeoutInSeconds;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }
}
