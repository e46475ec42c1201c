package com.ixdaro.store.structure.impl;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.store.structure.IDatastoreStructure;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.store.IDatastoreSchemaFactory;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDictionaryManager;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.MultiVersionDatastoreSchema;
import com.selsaren.store.impl.MultiVersionStore;
import com.selsaren.store.impl.StoreInternals;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.selection.IListenersExceptionsHandler;
import lombok.RequiredArgsConstructor;

/**
 * Implementation of the {@link IDatastoreSchemaFactory} based on an {@link IInternalDatastoreStructure}.
 *
 */
@RequiredArgsConstructor
public class DatastoreSchemaFactory implements IDatastoreSchemaFactory {
  /** Internal structure keeping track of the stores and dictionaries definitions. */
  private final IInternalDatastoreStructure structure;
  /**
   * Passed unchanged to the created schema.
   */
  private final CreationContext creationContext;
  private final IListenersExceptionsHandler listenersExceptionsHandler;

  @Override
  public IMultiVersionDatastoreSchema createDatastoreSchema() {
    final IDatastoreSchemaMetadata metadata = this.structure.createSchemaMetadata();
    // Stores are created before the graph, because the graph nodes are the store instances in this
    // array.
    final MultiVersionStore[] stores = this.createStores();

    final IDictionaryManager dictionaryManager = new StructureDictionaryManager(this.structure);
    final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph =
        createStoreGraph(stores);

    // Delegates to the overridable hook so subclasses can return their own schema type.
    return this.createDatastoreSchema(
        this.structure.getDatastoreId(),
        this.structure,
        metadata,
        stores,
        storeGraph,
        dictionaryManager,
        this.creationContext,
        this.listenersExceptionsHandler);
  }

  /**
   * Creates a datastore schema object.
   *
   * <p>Override if a subclass is needed.
   *
   * @return A new datastore schema object.
   */
  protected IMultiVersionDatastoreSchema createDatastoreSchema(
      String id,
      IDatastoreStructure datastoreStructure,
      IDatastoreSchemaMetadata metadata,
      MultiVersionStore[] stores,
      IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph,
      IDictionaryManager dictionaryManager,
      CreationContext creationContext,
      IListenersExceptionsHandler listenersExceptionsHandler) {
    return new MultiVersionDatastoreSchema(
        id,
        datastoreStructure,
        metadata,
        stores,
        storeGraph,
        dictionaryManager,
        creationContext,
        listenersExceptionsHandler);
  }

  /**
   * Creates the stores of the datastore schema structure.
   *
   * @return An array of stores.
   */
  protected MultiVersionStore[] createStores() {
    /* create stores accordingly to the stores metadata. */
    final MultiVersionStore[] stores =
        new MultiVersionStore[this.structure.getMaxStoreId().orElse(-1) + 1];
    // The array is indexed by store id and sized to the max id + 1. For example, ids 0 and 2 give
    // length 3, and slot 1 stays null. With no stores, -1 + 1 gives an empty array.
    this.structure.forEachStoreFromTarget(
        name -> {
          final int storeId = this.structure.getStoreId(name);
          final MultiVersionStore mvStore = this.createStore(name);
          // Each store goes into the slot of its id, not in visiting order.
          stores[storeId] = mvStore;
        });
    return stores;
  }

  /**
   * Creates a {@link MultiVersionStore multi-version store} from its metadata.
   *
   * @param storeName Name of the store to create.
   * @return Built store.
   */
  protected MultiVersionStore createStore(String storeName) {
    final IStoreMetadata metadata = this.structure.getStoreMetadata(storeName);
    final StoreInternals storeInternals = this.structure.getStoreInternals(storeName);
    return this.createMultiVersionStore(metadata, storeInternals);
  }

  /**
   * Creates a multi-version store.
   *
   * @param metadata Store metadata.
   * @param internals Internal components for the store creation.
   * @return Built multi-version store.
   */
  protected MultiVersionStore createMultiVersionStore(
      IStoreMetadata metadata, StoreInternals internals) {
    return new MultiVersionStore(metadata, internals);
  }

  /**
   * Constructs a graph from the given stores.
   *
   * @param stores From which to create the graph.
   */
  public static IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> createStoreGraph(
      IMultiVersionStore[] stores) {
    final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> result =
        new DirectedMultiGraph<>();

    // Add nodes
    for (IMultiVersionStore store : stores) {
      // Skips the null slots left by unused store ids.
      if (store != null) {
        result.addNode(store.getMetadata().getName(), store);
      }
    }

    // Add edges
    for (IMultiVersionStore store : stores) {
      // Edges are added in a second pass, after every store has its node. A reference to a store
      // that comes later in the array therefore finds its target node already present.
      if (store != null) {
        final String storeName = store.getMetadata().getName();
        for (IReferenceMetadata ref : store.getMetadata().getReferencesMetadata()) {
          // One edge per reference. Several references between the same two stores give parallel
          // edges in the multigraph.
          result.addEdge(storeName, ref.getTargetStoreName(), ref);
        }
      }
    }
    return result;
  }
}
