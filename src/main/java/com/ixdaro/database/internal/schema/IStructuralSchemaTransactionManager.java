package com.ixdaro.database.internal.schema;

import java.util.function.Consumer;

/**
 * Starts the transactions changing the structure of a database.
 *
 * @param <U> the type of the updater making the changes
 */
public interface IStructuralSchemaTransactionManager<U extends IDatabaseSchemaUpdater> {

  /**
   * Starts a structural transaction that creates a new schema version.
   *
   * @return the transaction
   */
  default IStructuralSchemaTransaction<U> startStructureUpdate() {
    return startStructureUpdate(true);
  }

  /**
   * Starts a structural transaction.
   *
   * @param isOwner whether the transaction owns its changes, creating a new schema version
   * @return the transaction
   */
  IStructuralSchemaTransaction<U> startStructureUpdate(boolean isOwner);

  /**
   * Changes the structure in a transaction of its own, committed once the changes are made and
   * rolled back if they fail.
   *
   * @param update the changes, made on the updater
   */
  default void updateSchema(final Consumer<? super U> update) {
    try (IStructuralSchemaTransaction<U> transaction = startStructureUpdate()) {
      transaction.updateSchema(update);
      transaction.commit();
    }
  }
}
