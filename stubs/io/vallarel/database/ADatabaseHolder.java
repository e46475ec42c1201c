/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.database;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;

/**
 * Holds the database of the host program, and the transaction changing its structure.
 *
 * @param <T> the type of the database
 */
public abstract class ADatabaseHolder<T extends IAlterableDatabase> {

  /** The database, null until it is created. */
  protected T database;

  /** The open transaction changing the structure of the database, or null. */
  private IStructuralSchemaTransaction<?> structureTransaction;

  /**
   * Creates the database, without any table.
   *
   * @param context the context of the creation
   * @return the database
   */
  public abstract T createEmptyDatabase(CreationContext context);

  /**
   * @return the database
   * @throws IllegalStateException if it was not created
   */
  public T getDatabase() {
    if (this.database == null) {
      throw new IllegalStateException("The database was not created");
    }
    return this.database;
  }

  /**
   * @return the open transaction changing the structure of the database, started if none is open
   */
  public synchronized IStructuralSchemaTransaction<?> getOrCreateStructureTransaction() {
    if (this.structureTransaction == null) {
      this.structureTransaction = getDatabase().schemaTransactionManager().startStructureUpdate();
    }
    return this.structureTransaction;
  }

  /**
   * Rolls back the open structure transaction, if any, and closes the database.
   */
  public synchronized void stop() {
    if (this.structureTransaction != null) {
      this.structureTransaction.close();
      this.structureTransaction = null;
    }
    if (this.database != null) {
      this.database.close();
    }
  }
}
