/*
 * Presents a datastore as one constituent of a composite database. getTransactionManager returns
 * the DecoratedDatastoreTransactionManager given at construction, so writes through this view take
 * its lock and store checks. Entity resolver, query metadata, epoch manager, branch permissions
 * and version accessor are read from the wrapped datastore. Version, branch, head, query-manager,
 * registration, statistics, creation-context, streamer, id, index and close methods throw
 * UnsupportedOperationException. For JMX, only a filtered subset of the wrapped datastore's
 * children is exposed.
 */
package com.ixdaro.database.composite.private_.structural;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.composite.internal.ICompositeDatabase;
import com.ixdaro.database.internal.BackdoorGetter;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.schema.IInternalDataStreamer;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IVersionAccessor;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.security.IBranchPermissionsManager;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.impl.ReadableDatastore;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IContinuousSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ITransactionPublishingScheduler;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.Map;
import java.util.Set;

/**
 * Substitution for a datastore used as a constituent of a composite database.
 * Its transaction manager is the decorated transaction manager, so that it stays synchronized with any other
 * transaction launched. Methods that must be called on the composite database throw an
 * {@link UnsupportedOperationException}.
 */
public class NarrowedDatastore implements IDatastore, IInternalDatabase {

	/**
	 * Message shared by every refused method. It is built from the composite database interface's
	 * simple name, so it follows a rename of that interface.
	 */
	public static final String METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE = "This method is not supported on the underlying "
		+ "datastore, you should call this method directly on the " + ICompositeDatabase.class.getSimpleName();
	/**
	 * Wrapped datastore. Read-only accessors delegate to it, but its own transaction manager is
	 * never returned.
	 */
	private final IDatastore datastore;
	/**
	 * Returned in place of the wrapped datastore's manager, so writes made through this view go
	 * through the lock and store checks.
	 */
	private final DecoratedDatastoreTransactionManager decoratedTransactionManager;

	@Override
	public ITransactionManager getTransactionManager() {
		// The same instance on every call; no new wrapper is made per call.
		return decoratedTransactionManager;
	}

	@Override
	public IDatabaseSchemaEntityResolver getEntityResolver() {
		// Delegated directly, without going through the decorated manager or its lock.
		return datastore.getEntityResolver();
	}

	// Methods that shouldn't be called on a constituent datastore throw an UnsupportedOperationException

	@Override
	public IInternalQueryManager getQueryManager() {
		// Refused, like the other throwing methods below; each throws the same message and has no
		// side effect.
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public void close() {
		// Refused, so closing this view never closes the wrapped datastore.
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public void rebuildIndex(final String storeName, final Set<String> fields) {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IContinuousSelection register(final ISelection selection) {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IContinuousCompositeSelection register(final ICompositeSelection selection,
		final ITransactionPublishingScheduler partitionScheduler) {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IDatastoreVersion getMostRecentVersion() {
		// Version and head reads are refused here, so callers must get versions from the composite
		// database.
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IDatastoreVersion getHead() {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IDatastoreVersion getHead(final String branch) throws UnknownBranchException {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public Map<String, IDatabaseVersion> getHeads() {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public Map<String, ? extends IHeadInfo<? extends IDatastoreVersion>> getHeadInfos() {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public Set<String> getBranches() {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IDatastoreVersion getVersion(final String branch,
		final long epoch) throws AbandonedEpochException {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IDatastoreSchemaQueryMetadata getQueryMetadata() {
		// Query metadata, epoch manager and branch permissions are passed through from the wrapped
		// datastore.
		return datastore.getQueryMetadata();
	}

	@Override
	public IEpochManager getEpochManager() {
		return datastore.getEpochManager();
	}

	@Override
	public IBranchPermissionsManager getBranchPermissionsManager() {
		return datastore.getBranchPermissionsManager();
	}

	@Override
	public CreationContext getCreationContext() {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IInternalDataStreamer getDataStreamer() {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IDataTransactionManager<? extends IInternalDatabaseVersion> getDataTransactionManager() {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public DatabaseId getId() {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IVersionAccessor getVersionAccessor() {
		// Reached through BackdoorGetter on the wrapped datastore, so version access still works
		// while getMostRecentVersion and getHead are refused.
		return BackdoorGetter.access(datastore).getVersionAccessor();
	}

	@Override
	public IMemoryStatistic getMemoryStatisticForStore(final int storeIndex) {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IMemoryStatistic getMemoryStatisticForTable(final String tableName) {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@Override
	public IMemoryStatistic getDictionaryMemoryStatisticForTable(final String tableName) {
		throw new UnsupportedOperationException(METHOD_UNSUPPORTED_ON_AN_UNDERLYING_DATASTORE);
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		// Only a ReadableDatastore has children to expose; any other datastore gives an empty map.
		if (datastore instanceof ReadableDatastore) {
			final Map<String, Object> datastoreChildren = ((ReadableDatastore) datastore).getChildren();
			// Only the schema child of the underlying datastore is exposed
			final Set<String> acceptedChildrenNames = Set.of("Datastore schema");
			// Entries whose key is not in the accepted set are dropped. If the schema child is
			// absent, the result is an empty unmodifiable map.
			return datastoreChildren.entrySet()
				.stream()
				.filter(entry -> acceptedChildrenNames.contains(entry.getKey()))
				.collect(StreamUtil.entriesToUnmodifiableMap());
		}
		// Map.of() is immutable, consistent with the unmodifiable map of the other branch.
		return Map.of();
	}

	/**
	 * Stores both references as given; neither is checked or copied.
	 */
	public NarrowedDatastore(final IDatastore datastore,
		final DecoratedDatastoreTransactionManager decoratedTransactionManager) {
		this.datastore = datastore;
		this.decoratedTransactionManager = decoratedTransactionManager;
	}

}
