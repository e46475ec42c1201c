package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.IDatabaseSchema;

import java.util.function.Consumer;

/**
 * Transaction changing the structure of a database.
 *
 * @param <U> the type of the updater making the changes
 */
public interface IStructuralSchemaTransaction<U extends IDatabaseSchemaUpdater>
    extends AutoCloseable {

  /**
   * Returns the schema before the transaction.
   *
   * @return the previous schema
   */
  IDatabaseSchema getPreviousSchema();

  /**
   * Returns the schema with the changes of the transaction.
   *
   * @return the next schema
   */
  IDatabaseSchema getNextSchema();

  /**
   * Applies changes to the structure.
   *
   * @param topologyChange the changes, made on the updater
   * @return this transaction
   */
  IStructuralSchemaTransaction<U> updateSchema(Consumer<? super U> topologyChange);

  /**
   * Sets the action run just after the commit, with its result.
   *
   * @param postChangeHook the action
   * @return this transaction
   */
  IStructuralSchemaTransaction<U> setPostChangeHook(
      Consumer<StructuralTransactionResult> postChangeHook);

  /** Commits the changes. */
  void commit();

  /** Rolls the changes back. */
  void rollback();

  /** Rolls the changes back if they were neither committed nor rolled back. */
  @Override
  void close();
}
