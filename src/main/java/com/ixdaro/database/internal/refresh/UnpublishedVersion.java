/*
 * Wraps a database version that is not yet published. Its query runner, epoch, entity resolver,
 * query manager and per-table memory statistics are all read straight from the wrapped version.
 * Marking and unmarking are refused with a runtime exception, and getUnderlying hands back the
 * wrapped version itself.
 */
package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;

/**
 * An unpublished version, built through the {@link IUnpublishedVersionHandler#createNewUnpublishedVersion(String)} method.
 *
 * @param <V>
 */
public class UnpublishedVersion<V extends IInternalDatabaseVersion> implements IInternalDatabaseVersion {

	private final V underlying;

	public UnpublishedVersion(V version) {
		this.underlying = version;
	}

	@Override
	public IInternalQueryRunner getQueryRunner() {
		return this.underlying.getQueryRunner();
	}

	@Override
	public IEpoch getEpoch() {
		return this.underlying.getEpoch();
	}

	@Override
	public IDatabaseSchemaEntityResolver getEntityResolver() {
		return this.underlying.getEntityResolver();
	}

	@Override
	public IInternalQueryManager getQueryManager() {
		return this.underlying.getQueryManager();
	}

	/**
	 * Unlike the getters, marking is never passed on to the wrapped version: mark and unmark both
	 * always throw.
	 */
	@Override
	public void mark() {
		throw new IxdaRoRuntimeException("Unpublished version may not be marked");
	}

	@Override
	public void unmark() {
		throw new IxdaRoRuntimeException("Unpublished version may not be unmarked");
	}

	@Override
	public IMemoryStatistic getMemoryStatisticsForTable(String tableName) {
		return this.underlying.getMemoryStatisticsForTable(tableName);
	}

	/**
	 * The only way here to reach members of V beyond those this class forwards.
	 */
	public V getUnderlying() {
		return this.underlying;
	}
}
