package com.ixdaro.store.structure;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.impl.StoreInternals;

import java.util.Collection;
import java.util.function.Supplier;

/**
 * Update store partitioning.
 *
 */
public interface IUpdatePartitioningAction extends IUpdateStoreAction {

    Supplier<StoreInternals> getStoreInternals();

    Supplier<IAllocationSettings[]> getAllocationSettings();

    void recordPartitionVersion(IStorePartitionVersion partitionVersion, IStoreVersion parentVersion);

    /**
     * Marked Deferred: read this only after the local update has completed, once the
     * recordPartitionVersion calls are done.
     */
    @Deferred
    Collection<SubPartitionVersion> getPartitionVersions();

    /**
     * Immutable pairing of a partition version with the store version it belongs to, plus a key
     * derived from it.
     */
    class SubPartitionVersion {

        private final IStorePartitionVersion partitionVersion;

        private final IStoreVersion parentVersion;

        private final DatastoreVersionKeys.VersionPartitionKey key;

        public SubPartitionVersion(IStorePartitionVersion partitionVersion, IStoreVersion parentVersion) {
            this.partitionVersion = partitionVersion;
            this.parentVersion = parentVersion;
            // The key is built eagerly from the partition id alone. A null partition version
            // throws here, and entries for the same partition get equal keys.
            this.key = new DatastoreVersionKeys.VersionPartitionKey(partitionVersion.getPartitionId());
        }

        /**
         * Returns the {@link IStorePartitionVersion version} of the partition.
         *
         * @return the {@link IStorePartitionVersion version} of the partition.
         */
        public IStorePartitionVersion getPartitionVersion() {
            return partitionVersion;
        }

        /**
         * Returns the parent store version of the partition version.
         *
         * @return the parent store version of the partition version.
         */
        public IStoreVersion getParentVersion() {
            return parentVersion;
        }

        /**
         * Returns the {@link DatastoreVersionKeys.VersionPartitionKey key} of the partition.
         *
         * @return the {@link DatastoreVersionKeys.VersionPartitionKey key} of the partition.
         */
        public DatastoreVersionKeys.VersionPartitionKey getKey() {
            return key;
        }
    }

}
