/*
 * Describes a repartitioning of one store, carrying suppliers of its metadata, internals and
 * allocation settings, and gathering the partition versions the repartitioning produces.
 * recordPartitionVersion pairs each new partition version with its parent store version and adds
 * it to a shared set. A visitor later reads that set through getPartitionVersions;
 * VersionedSchemaUpdates, for example, passes each entry to versionContext.recordSubVersion.
 * implies lets this action stand for several index and reference actions on the same store.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IInitializeIndexAction;
import com.ixdaro.store.structure.IInitializeReferenceAction;
import com.ixdaro.store.structure.IRebuildIndexDictionaryAction;
import com.ixdaro.store.structure.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.ixdaro.store.structure.IUpdatePartitioningAction;
import com.ixdaro.store.structure.IUpdateStoreAction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.impl.StoreInternals;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class UpdatePartitioningAction implements IUpdatePartitioningAction {

	private final String storeName;
	private final Supplier<IStoreMetadata> storeMetadata;
	private final Supplier<StoreInternals> storeInternals;
	private final Supplier<IAllocationSettings[]> allocationSettings;
	/**
	 * A concurrent key set, so several threads may call recordPartitionVersion at the same time
	 * without external locking.
	 */
	private final Set<SubPartitionVersion> partitionVersions = ConcurrentHashMap.newKeySet();

	@Override
	public void recordPartitionVersion(IStorePartitionVersion partitionVersion, IStoreVersion parentVersion) {
		partitionVersions.add(new SubPartitionVersion(partitionVersion, parentVersion));
	}

	@Override
	public void accept(IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean implies(IUpdateAction otherAction) {
		// Covers other partitioning, rebuild-index-dictionary, set-index-dictionaries-concurrent,
		// initialize-index and initialize-reference actions, but only when their store name
		// matches. The cast below requires each listed type to be an IUpdateStoreAction.
		if (otherAction instanceof IUpdatePartitioningAction || otherAction instanceof IRebuildIndexDictionaryAction || otherAction instanceof ISetIndexDictionariesConcurrentAction || otherAction instanceof IInitializeIndexAction || otherAction instanceof IInitializeReferenceAction) {
			final IUpdateStoreAction action = (IUpdateStoreAction) otherAction;
			return storeName.equals(action.getStoreName());
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "UpdatePartitioningAction(storeName=" + this.getStoreName() + ")";
	}

	public UpdatePartitioningAction(
			String storeName,
			Supplier<IStoreMetadata> storeMetadata,
			Supplier<StoreInternals> storeInternals,
			Supplier<IAllocationSettings[]> allocationSettings) {
		this.storeName = storeName;
		this.storeMetadata = storeMetadata;
		this.storeInternals = storeInternals;
		this.allocationSettings = allocationSettings;
	}

	@Override
	public String getStoreName() {
		return storeName;
	}

	@Override
	public Supplier<IStoreMetadata> getStoreMetadata() {
		return storeMetadata;
	}

	@Override
	public Supplier<StoreInternals> getStoreInternals() {
		return storeInternals;
	}

	@Override
	public Supplier<IAllocationSettings[]> getAllocationSettings() {
		return allocationSettings;
	}

	/**
	 * Returns the live set rather than a copy, so entries recorded after this call are also
	 * visible to the caller.
	 */
	@Override
	public Set<SubPartitionVersion> getPartitionVersions() {
		return partitionVersions;
	}
}
