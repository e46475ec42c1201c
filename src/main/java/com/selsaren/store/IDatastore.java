package com.selsaren.store;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.IEditInstructions;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/**
 * Entry point of the datastore module. Used to make edit transactions.
 */
public interface IDatastore extends IReadableDatastore, IMemoryMonitored, AutoCloseable {

  ITransactionManager getTransactionManager();

  /**
   * Provides a simplified way to start an edit transaction on the datastore.
   *
   * @param instructions the instructions to execute
   * @return the information about the performed transaction, if any
   */
  default Optional<IDatastoreSchemaTransactionInformation> edit(IEditInstructions instructions) {
    // Runs on the default branch, with no branch property.
    return getTransactionManager().performInTransaction(instructions);
  }

  /**
   * Same as simplified {@link #edit(IEditInstructions)}, but on the given branch
   * instead of the default one.
   */
  default Optional<IDatastoreSchemaTransactionInformation> edit(String branch,
      IEditInstructions instructions) {
    // A null branch sets no BRANCH property, so it behaves like the default-branch edit.
    Properties properties = new Properties();

    if (null != branch) {
      // The empty name is rejected before any transaction starts.
      if ("".equals(branch)) {
        throw new IllegalArgumentException("The empty string is not a valid branch name");
      }
      properties.setProperty("BRANCH", branch);
    }

    // A failure in the instructions is rethrown as an IxdaRoRuntimeException with a fixed
    // message and the failure as cause.
    return getTransactionManager().performInTransaction(instructions,
        e -> { throw new IxdaRoRuntimeException("Edit instruction failed.", e); }, properties,
        new String[] {});
  }

  /**
   * Rebuilds a datastore field index on the given datastore.
   *
   * @param storeName The store name
   * @param fieldsToIndex The set of fields to index
   */
  void rebuildIndex(String storeName, Set<String> fieldsToIndex);

  /**
   * Closes the datastore.
   */
  @Override
  void close();
}
