/*
 * Builds the writable datastore on top of ReadableDatastore. The constructor creates a transaction
 * manager and then a data streamer bound to this instance, and close() shuts both down along with
 * the schema's epoch manager. Selections are turned into continuous composite selections built
 * against that transaction manager and registered on the schema. A private inner accessor exposes
 * branches, heads and versions by casting datastore versions to internal database versions. Memory
 * statistics are gathered per store from each store's most recent version, with the store's
 * dictionary statistics appended.
 */
package com.selsaren.store.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.annotations.InternalApi;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.internal.BackdoorGetter;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.ixdaro.database.internal.schema.IInternalDataStreamer;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.store.impl.DatastoreDataStreamer;
import com.ixdaro.store.structure.IDatastoreSchemaUpdater;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.UnknownEpochException;
import com.selsaren.security.IBranchPermissionsManager;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IDatastoreVersionAccessor;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IContinuousSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ITransactionPublishingScheduler;
import com.selsaren.store.selection.impl.AsyncContinuousCompositeSelection;
import com.selsaren.store.selection.impl.CompositeSelection;
import com.selsaren.store.selection.impl.ContinuousSelection;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreStructuralSchemaTransactionManager;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.impl.AlterableTransactionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IDatastore}.
 */
@InternalApi(since = "6.0.5")
public class Datastore extends ReadableDatastore implements IDatastore, IMemoryMonitored, IAlterableDatabase {

	protected static final Logger logger = MessagesDatastore.getLogger(Datastore.class);

	/** The transaction manager */
	protected final ITransactionManager transactionManager;

	protected final DatastoreDataStreamer dataStreamer;
	
	/**
	 * Constructor.
	 * 
	 * @param multiVersionDatastoreSchema the schema of the datastore
	 * @param creationContext the creation context providing the branch permissions manager
	 */
	public Datastore(IMultiVersionDatastoreSchema multiVersionDatastoreSchema, CreationContext creationContext) {
		super(multiVersionDatastoreSchema, creationContext.getBranchPermissionsManager());
		// The transaction manager is created before the data streamer, and both come after
		// super(...) has set the inherited schema field.
		this.transactionManager = createTransactionManager(multiVersionDatastoreSchema);
		this.dataStreamer = DatastoreDataStreamer.create(this);
	}

	/**
	 * Overridable hook called from the constructor, so an override runs before any subclass fields
	 * are initialised; the default ignores its parameter and builds the manager from the inherited
	 * schema field.
	 */
	protected ITransactionManager createTransactionManager(IMultiVersionDatastoreSchema schemaTransactionManager) {
		return new AlterableTransactionManager(schema);
	}

	/** @return The transaction manager. */
	@Override
	public ITransactionManager getTransactionManager() {
		return transactionManager;
	}

	@Override
	public IDatastoreStructuralSchemaTransactionManager<IDatastoreSchemaUpdater> schemaTransactionManager() {
		// This cast only succeeds while createTransactionManager returns an
		// AlterableTransactionManager; an override returning another type makes this method throw
		// ClassCastException.
		return (AlterableTransactionManager) getTransactionManager();
		
	}

	@Override
	public IDataTransactionManager<?> getDataTransactionManager() {
		// Always throws; data transactions on this database go through getTransactionManager().
		throw new UnsupportedOperationException("Use Datastore.getTransactionManager() instead");
	}

	protected void onStopFailure(Exception e) {
		// Wraps the failure as a runtime exception; close() still stops the epoch manager in its
		// outer finally block after this throws.
		throw new IxdaRoRuntimeException("Could not stop datastore.", e);
	}

	@Override
	public IContinuousSelection register(ISelection selection) {
		// A single selection is wrapped in a one-element composite and registered with a null
		// scheduler, then the result is adapted back to the single-selection interface.
		final IContinuousCompositeSelection ccSelection = register(new CompositeSelection(selection), null);
		return new ContinuousSelection(ccSelection);
	}

	@Override
	public IContinuousCompositeSelection register(ICompositeSelection selection, ITransactionPublishingScheduler partitionScheduler) {
		final IContinuousCompositeSelection ccSelection =
				createCompositeContinuousSelection(selection, this.transactionManager, partitionScheduler);
		schema.register(ccSelection);
		return ccSelection;
	}

	protected IContinuousCompositeSelection createCompositeContinuousSelection(
			ICompositeSelection compositeSelection,
			ITransactionManager transactionManager,
			ITransactionPublishingScheduler partitionScheduler) {
		// The selection change listener and the listeners exceptions handler both come from the
		// same schema the selection is registered on.
		return new AsyncContinuousCompositeSelection(
				compositeSelection,
				schema,
				schema.getSelectionChangeListener(),
				partitionScheduler,
				transactionManager,
				schema.getListenersExceptionsHandler());
	}

	@Override
	public Map<String, Object> getChildren() {
		// The map returned by the superclass is modified in place, so it must be mutable.
		final Map<String, Object> children = super.getChildren();
		children.put("Transaction Manager", this.transactionManager);
		children.put("Epoch Manager", this.schema.getEpochManager());

		return children;
	}

	@JmxOperation(desc = "printStoresSizes", name = "printStoresSizes", params = {})
	public void printStoresSizes() {
		SchemaPrinter.printStoresSizes(getMostRecentVersion());
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void rebuildIndex(String storeName, Set<String> indexedFields) {
		// Raw cast so the manager's generic type lines up; the index rebuild runs as a schema
		// update through the updater.
		final IDatastoreStructuralSchemaTransactionManager<IDatastoreSchemaUpdater> tm = (IDatastoreStructuralSchemaTransactionManager) getTransactionManager();
		tm.updateSchema(updater ->  updater.rebuildIndex(storeName, indexedFields)
		);
	}

	@Override
	@Deprecated(since = "6.0.0", forRemoval = true)
	@DeprecatedApi(
			forRemoval = "6.1.0",
			rationale = "Hack to make sure manager and datastore settings are aligned")
	public CreationContext getCreationContext() {
		// Assumes the schema is a MultiVersionDatastoreSchema and reads its base's creation
		// context directly; any other schema implementation causes ClassCastException.
		return ((MultiVersionDatastoreSchema) schema).base.creationContext;
	}

	@Override
	public DatabaseId getId() {
		return DatabaseId.from(schema.getId());
	}

	@Override
	public IInternalDataStreamer getDataStreamer() {
		return this.dataStreamer;
	}

	private class DatastoreVersionAccessor implements IDatastoreVersionAccessor {

		@Override
		public Set<String> getBranches() {
			return Datastore.this.getBranches();
		}

		@Override
		public IInternalDatabaseVersion getHead(String branch) throws UnknownBranchException {
			// Wraps the schema's head for the branch in a datastore version before casting it to
			// the internal type.
			final IDatastoreVersion v = createVersion(schema.getHead(branch));
			return castToInternal(v);
		}

		@Override
		public Map<String, IInternalDatabaseVersion> snapshotHeads() {
			// Keys each head version by its epoch's branch; Collectors.toMap throws
			// IllegalStateException if two heads report the same branch.
			return Datastore.this.getHeadInfos().values().stream()
					.map(IHeadInfo::getVersion)
					.map(this::castToInternal)
					.collect(Collectors.toMap(v -> v.getEpoch().getBranch(), Function.identity()));
		}

		@Override
		public IInternalDatabaseVersion getVersion(long epoch) {
			final IDatastoreVersion version = Datastore.this.getVersion(null, epoch);
			// The lookup with a null branch may return a version whose epoch id differs from the
			// one asked for, so any mismatch is rejected and only an exact epoch is returned.
			if (version.getEpochId() != epoch) {
				throw new UnknownEpochException("Could not find epoch id  " + epoch);
			}
			return castToInternal(version);
		}

		@Override
		public IBranchPermissionsManager getBranchPermissionsManager() {
			return Datastore.this.getBranchPermissionsManager();
		}

		private IInternalDatabaseVersion castToInternal(IDatastoreVersion datastoreVersion) {
			// Every datastore version handed out by this accessor is assumed to implement
			// IInternalDatabaseVersion.
			return (IInternalDatabaseVersion) datastoreVersion;
		}

		@Override
		public IDatastoreVersion findDatastoreVersion(IEpoch epoch) {
			return Datastore.this.getVersion(epoch.getBranch(), epoch.getId());
		}

		@Override
		public void forEachVersion(IVersionProcedure<IInternalDatabaseVersion> procedure) {
			// Each version in the root history is resolved again by its epoch id through
			// getVersion above, so the exact-epoch check applies to every one.
			Datastore.this.getEpochManager()
					.getRootHistory()
					.forEachVersion(v -> procedure.execute(getVersion(v.getEpoch().getId())));
		}
	}

	@Override
	public IDatastoreVersionAccessor getVersionAccessor() {
		return new DatastoreVersionAccessor();
	}

	@Override
	public void close() {
		// Only DatastoreTransactionException reaches onStopFailure; other exceptions propagate,
		// and in every case the epoch manager is stopped last.
		try {
			// The data streamer is closed even if stopping the transaction manager throws.
			try {
				this.transactionManager.stop();
			} finally {
				this.dataStreamer.close();
			}
		} catch (final DatastoreTransactionException e) {
			this.onStopFailure(e);
		} finally {
			this.schema.getEpochManager().stop();
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		final Collection<IMemoryStatistic> stats = new ArrayList<>();

		final IMultiVersionDatastoreSchema schema = getSchema();
		final IDatastoreSchemaMetadata metadata = getQueryMetadata().getMetadata();
		// Store ids run from zero up to the metadata's store count, and the same id is used both
		// for the schema store and for the metadata lookup.
		for (int storeId = 0; storeId < metadata.getStoreCount(); storeId++) {
			final IMultiVersionStore store = schema.getStore(storeId);
			final IMemoryStatistic stat = store.getMostRecentVersion().getMemoryStatistic();
			// Stores whose most recent version reports no statistic are skipped, and their
			// dictionary statistics are left out too.
			if (stat != null) {
				stats.add(stat);

				final String storeName = metadata.getStoreMetadata(storeId).getName();
				// Dictionary statistics are looked up by store name and attached as part of that
				// store's statistic.
				stat.append(schema.getDictionaryManager().getMemoryStatisticForStore(storeName));
			}
		}

		return new DefaultMemoryStatistic.Builder()
				.withChildren(stats)
				.withName("Datastore")
				.withCurrentDate()
				.withAttribute("epoch", this.getCurrentEpoch())
				.withAttribute("branch", getMostRecentVersion().getEpoch().getBranch())
				.withCreatorClasses(getClass())
				.build();
	}

	@Override
	public IMemoryStatistic getMemoryStatisticForTable(String tableName) {
		// The table name is resolved to a store id through the schema metadata before the
		// per-store statistic is built.
		return this.getMemoryStatisticForStore(this.schema.getMetadata().getStoreId(tableName));
	}

	@Override
	public IMemoryStatistic getDictionaryMemoryStatisticForTable(String tableName) {
		return this.schema.getDictionaryManager().getMemoryStatisticForStore(tableName);
	}

	@Deprecated(forRemoval = true, since = "6.0.0")
	@DeprecatedApi(
			forRemoval = "6.1.0",
			rationale = "For internal use only")
	public static Datastore cast(IInternalDatabase database) {
		// Throws ClassCastException when the database is not a Datastore.
		return (Datastore) database;
	}

	@Deprecated(forRemoval = true, since = "6.0.0")
	@DeprecatedApi(
			forRemoval = "6.1.0",
			rationale = "For internal use only")
	public static Datastore cast(IDatabase database) {
		// Unwraps the public database through BackdoorGetter before applying the internal cast.
		return cast(BackdoorGetter.access(database));
	}
}
