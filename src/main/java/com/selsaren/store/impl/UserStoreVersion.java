/*
 * Wraps an internal store version for users, forwarding metadata, size, reference, dictionary and
 * statistic calls to the delegate. getPartition is where the wrapping spreads: it turns each
 * internal partition into a UserStorePartitionVersion carrying this wrapper's schema version, and
 * that in turn wraps the partition's records.
 */
package com.selsaren.store.impl;

import com.ixdaro.store.IInternalStorePartitionVersion;
import com.ixdaro.store.IInternalStoreVersion;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.impl.AVersionDelegate;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.List;

/**
 * {@link IStoreVersion} that is only accessible to users.
 */
public class UserStoreVersion extends AVersionDelegate<IInternalStoreVersion> implements IStoreVersion {
	/**
	 * The schema version creating the delegate
	 */
	protected final IDatastoreSchemaVersion schemaVersion;

	/**
	 * The assert is the only null check on the store and schema.
	 */
	public UserStoreVersion(final IInternalStoreVersion store, final IDatastoreSchemaVersion schema) {
		super(store);
		assert store != null && schema != null;
		this.schemaVersion = schema;
	}

	@Override
	public IStorePartitionVersion getPartition(final int partition) {
		final IInternalStorePartitionVersion partitionVersion = this.delegate.getPartition(partition);
		// A null partition from the delegate is returned as null rather than wrapped; any other
		// partition gets a new wrapper on each call.
		return partitionVersion == null ? null
				: new UserStorePartitionVersion(partitionVersion, this.schemaVersion);
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public int getPartitionCount() {
		return this.delegate.getPartitionCount();
	}
	@Override
	public int getMaxPartitionId() {
		// The partition id range is not checked here, so ids up to this maximum are passed to the
		// delegate's getPartition as given.
		return this.delegate.getMaxPartitionId();
	}

	@Override
	public IStoreMetadata getMetadata() {
		return this.delegate.getMetadata();
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality and hashing defer to the delegate, as in the partition wrapper.
		return delegate.equals(obj);
	}

	@Override
	public List<? extends IReferenceMetadata> getReferences() {
		return this.delegate.getReferences();
	}

	@Override
	public long getMaxSize() {
		return this.delegate.getMaxSize();
	}

	@Override
	public IDictionaryProvider getDictionaryProvider() {
		return this.delegate.getDictionaryProvider();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.delegate.getMemoryStatistic();
	}
}
