/*
 * Wraps an internal store partition version so users see it only through IStorePartitionVersion,
 * forwarding each call to the delegate. getRecords is the one call that changes what comes back:
 * it wraps the delegate's record set in a UserRecordSetVersion sharing this wrapper's schema
 * version, so records reached through a user partition stay wrapped too. Indexes, references,
 * metadata, the workload pool and task submission pass through unwrapped.
 */
package com.selsaren.store.impl;

import com.ixdaro.store.IInternalStorePartitionVersion;
import com.selsaren.index.ISecondaryRecordIndexVersion;
import com.selsaren.index.IUniqueRecordIndexVersion;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.impl.AVersionDelegate;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.ref.IConcreteReferenceVersion;

import java.util.concurrent.ForkJoinTask;

/**
 * {@link IStorePartitionVersion} that is only accessible to users.
 */
public class UserStorePartitionVersion extends AVersionDelegate<IInternalStorePartitionVersion>
		implements IStorePartitionVersion {
	/**
	 * The schema version that created the delegate
	 */
	protected final IDatastoreSchemaVersion schemaVersion;

	/**
	 * Non-null arguments are required, though only an assert enforces it.
	 */
	public UserStorePartitionVersion(final IInternalStorePartitionVersion underlying,
			final IDatastoreSchemaVersion schemaVersion) {
		super(underlying);
		assert underlying != null && schemaVersion != null;
		this.schemaVersion = schemaVersion;
	}

	@Override
	public IRecordSetVersion getRecords() {
		// A new wrapper is built on each call, so two calls return distinct objects around
		// whatever record set the delegate hands back.
		return new UserRecordSetVersion(delegate.getRecords(), schemaVersion);
	}

	@Override
	public int hashCode() {
		// Hashing, equality and toString all defer to the delegate, so this wrapper takes its
		// identity from the internal partition.
		return delegate.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return delegate.equals(obj);
	}

	@Override
	public int getPartitionId() {
		return delegate.getPartitionId();
	}

	@Override
	public void submitTask(final ForkJoinTask<?> task) {
		// The task runs wherever the delegate schedules it; this wrapper adds no thread or pool of
		// its own.
		this.delegate.submitTask(task);
	}

	@Override
	public IUniqueRecordIndexVersion getKeyIndex() {
		return delegate.getKeyIndex();
	}

	@Override
	public IConcreteReferenceVersion getConcreteReference(final int referenceField) {
		return delegate.getConcreteReference(referenceField);
	}

	@Override
	public int getReferenceCount() {
		return delegate.getReferenceCount();
	}

	@Override
	public IUniqueRecordIndexVersion[] getUniqueIndexes() {
		return delegate.getUniqueIndexes();
	}

	@Override
	public ISecondaryRecordIndexVersion[] getSecondaryIndexes() {
		return delegate.getSecondaryIndexes();
	}

	@Override
	public String toString() {
		return this.delegate.toString();
	}

	@Override
	public IStoreMetadata getStoreMetadata() {
		return this.delegate.getStoreMetadata();
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return this.delegate.getMixedWorkloadPool();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.delegate.getMemoryStatistic();
	}
}
