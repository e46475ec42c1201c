package com.selsaren.store;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.trove.impl.QIntSet;

import gnu.trove.list.TIntList;
import gnu.trove.set.TIntSet;

import java.util.List;

/**
 * A partitioned store.
 *
 * @param <StorePartitionT> Type of the partitions of the {@link IStore}.
 */
public interface IStore<StorePartitionT extends IStorePartitionView> {

	/**
	 * Returns the store metadata.
	 *
	 * @return the store metadata
	 */
	IStoreMetadata getMetadata();

	/**
	 * Returns the maximal partition id.
	 *
	 * @return the maximal partition id
	 */
	int getMaxPartitionId();

	/**
	 * Returns the number of partitions.
	 *
	 * @return the number of partitions
	 */
	int getPartitionCount();

	/**
	 * Returns a partition.
	 *
	 * @param partitionId the partition id
	 * @return the partition
	 */
	StorePartitionT getPartition(int partitionId);

	/**
	 * Metadata of the references of this store.
	 */
	List<? extends IReferenceMetadata> getReferences();

	/**
	 * Dictionaries used for this store's fields.
	 */
	IDictionaryProvider getDictionaryProvider();

	/**
	 * From a {@link TIntList} describing a series of fields indices in the store record format, returns a {@link String}
	 * containing the field names.
	 *
	 * @param fields list of fields indices
	 * @return the compact form of the list.
	 */
	default String getFieldNames(TIntList fields) {
		// Field positions are resolved against this store's record format.
		return this.getRecordFormat().getFieldNames(fields);
	}

	/**
	 * Returns the list of the partition ids contained in this store.
	 *
	 * @return the list of the partition ids.
	 */
	default TIntSet getPartitionIds() {
		// Partition ids can be sparse, so every id from 0 to maxId inclusive is probed. For
		// example, with maxId 3 and partitions only at 0 and 3, the result is {0, 3}.
		final int maxId = this.getMaxPartitionId();
		final TIntSet result = new QIntSet(maxId, -1);
		for (int i = 0; i <= maxId; i++) {
			// An id with no partition is detected by getPartition returning null.
			if (this.getPartition(i) != null) {
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Resolved through the store metadata.
	 */
	default int getFieldIndex(String fieldName) {
		return getMetadata().getFieldIndex(fieldName);
	}

	/**
	 * Gets the {@link IRecordFormat} of this table.
	 *
	 * @return the {@link IRecordFormat format} of records in this table.
	 */
	default IRecordFormat getRecordFormat() {
		// Comes from the store format held in the metadata.
		return this.getMetadata().getStoreFormat().getRecordFormat();
	}
}
