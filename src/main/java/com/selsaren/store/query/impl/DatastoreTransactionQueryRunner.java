/*
 * Answers queries against the datastore as seen from inside a transaction. Each store lookup
 * returns the store's open transaction when there is one, else its most recent version, and
 * partition views come from that same store. Before a query runs, flush gathers the fields the
 * held query uses, maps them to the stores they reach from the base store, and asks the schema to
 * flush only the transactions of stores whose writable flag is set.
 */
package com.selsaren.store.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.store.IDatastoreView;
import com.selsaren.condition.ICondition;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IStore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.query.ICompiledGetByKey;
import com.selsaren.store.query.IQueryRunner;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.ITransactionQueryRunner;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.transaction.impl.TransactionManager;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DatastoreTransactionQueryRunner extends AQueryRunner
    implements ITransactionQueryRunner, IDatastoreView {

  /**
   * Array of booleans storing a "writable" flag for each store of the Datastore, indexed by store
   * id.
   */
  public final AtomicBoolean[] writableStores;
  /**
   * Used both to resolve stores by name and to flush store transactions; its query metadata is
   * also handed to the parent runner.
   */
  protected final IMultiVersionDatastoreSchema schema;

  /**
   * The flag array is kept by reference, so flag changes made by the caller are seen by this
   * runner and by every runner spawned from it.
   */
  public DatastoreTransactionQueryRunner(
      IMultiVersionDatastoreSchema schema,
      AtomicBoolean[] writableStores) {
    super(schema.getQueryMetadata());
    this.writableStores = writableStores;
    this.schema = schema;
  }

  @Override
  public IDatastoreView getView() {
    return this;
  }

  @Override
  public IStore<?> getStore(String storeName) {
    // Returning the transaction when one exists lets queries see data written in it; otherwise
    // reads go to the latest version.
    IMultiVersionStore mvStore = this.schema.getStore(storeName);
    IStoreTransaction storeTransaction = mvStore.getTransaction();
    if (storeTransaction != null) {
      return storeTransaction;
    } else {
      return mvStore.getMostRecentVersion();
    }
  }

  @Override
  public IStorePartitionView getPartition(String storeName, int partitionId) {
    return getStore(storeName).getPartition(partitionId);
  }

  @Override
  public List<IStorePartitionView> getPartitions(String storeName) {
    IStore<?> store = getStore(storeName);
    // Partitions are taken from the store picked by getStore, so they follow the same
    // transaction-or-latest rule.
    return IDatastoreView.collectPartitions(store.getMaxPartitionId(), store::getPartition);
  }

  @Override
  protected DatastoreTransactionQueryRunner spawn() {
    // A spawned runner shares this schema and the same flag array, not a copy.
    return new DatastoreTransactionQueryRunner(this.schema, this.writableStores);
  }

  @Override
  public ICompiledGetByKey createGetByKeyQuery(String storeName,
      final List<AliasedField> selectedFields) {
    // Store metadata and dictionaries come from the query metadata passed to the parent
    // constructor.
    final IStoreMetadata store = this.queryMetadata.getMetadata().getStoreMetadata(storeName);
    final IDictionaryProvider dictionaries = this.queryMetadata
        .getDictionaries()
        .getStoreDictionaries(
            storeName);
    return new CompiledGetByKey(
        this.schema,
        store,
        dictionaries,
        GetByKeyQuery.builder().baseTable(store.getName()).fields(selectedFields).build());
  }

  /**
   * Store ids index writableStores directly, so each id must be below the array's length; ids keep
   * their iteration order.
   */
  protected int[] getStoresToFlush(TIntCollection queriedStores) {
    TIntList storesToFlush = new TIntArrayList();
    queriedStores.forEach(dependantStoreId -> {
      if (this.writableStores[dependantStoreId].get()) {
        storesToFlush.add(dependantStoreId);
      }

      // Returning true tells the Trove procedure to keep iterating; false would stop after the
      // first id.
      return true;
    });
    return storesToFlush.toArray(new int[storesToFlush.size()]);
  }

  @Override
  public void flush() {
    final IRecordQuery query = compiledQuery.getOriginatingQuery();

    final String selectedBaseStoreName = query.getStoreName();
    final ICondition condition = query.getCondition();

    // Condition fields count as well as selected ones, since a store reached only through the
    // condition still decides which records match.
    final Set<FieldPath> fieldsToBeFlushed =
        Stream.concat(
                query.getSelectedFields().stream().map(AliasedField::getFieldPath),
                condition.getFieldPaths().stream())
            .collect(Collectors.toSet());

    final IMultiVersionStore storeMultiVersion = schema.getStore(selectedBaseStoreName);
    final int baseStoreId = storeMultiVersion.getMetadata().getId();

    // Starting from the base store's id, this resolves the ids of the stores that those field
    // paths reach.
    final TIntCollection dependantStoresIds =
        TransactionManager.extractStoresIdsFromFields(this.schema, baseStoreId, fieldsToBeFlushed);
    // For example, if the paths reach stores 2 and 5 but only store 5 is flagged writable, only
    // store 5's transaction is flushed.
    this.schema.flushStoresTransactions(getStoresToFlush(dependantStoresIds));
  }

  @Override
  public IQueryRunner.IHasRunnableQueryWithTimeout withTimeout(final long timeout,
      final TimeUnit unit) {
    // The returned wrapper holds this runner together with the timeout and its unit.
    final TransactionQueryRunnerWithTimeout runner =
        new TransactionQueryRunnerWithTimeout(this, timeout, unit);
    return runner;
  }

}
