/*
 * Static helpers that pull the base object out of a component of a partition version: the record
 * set, a concrete reference looked up by name, or a unique or secondary index looked up by
 * position. getIndexExtractor wraps the index lookups as a function, so that a caller such as the
 * partition updater can apply the same extraction to every partition version of a store.
 */
package com.selsaren.store.impl;

import com.ixdaro.store.IInternalStorePartitionVersion;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.selsaren.index.IRecordIndexBase;
import com.selsaren.store.IRecordSetBase;
import com.selsaren.store.ref.IConcreteReferenceBase;

import java.util.function.Function;

public class PartitionOperationUtil {

	private PartitionOperationUtil() {}

	public static IRecordSetBase getRecordSetBase(IInternalStorePartitionVersion partition) {
		return partition.getRecords().getBase();
	}

	public static IConcreteReferenceBase getReferenceBase(IInternalStorePartitionVersion partition, String referenceName) {
		// The reference name is turned into a position through the store metadata, and that
		// position then selects from the version's reference list.
		int position = partition.getStoreMetadata().getReferencePosition(referenceName);
		return partition.getConcreteReference(position).getBase();
	}

	public static IRecordIndexBase getUniqueIndexBase(IInternalStorePartitionVersion partition, int position) {
		return partition.getUniqueIndexes()[position].getBase();
	}

	public static IRecordIndexBase getSecondaryIndexBase(IInternalStorePartitionVersion partition, int position) {
		return partition.getSecondaryIndexes()[position].getBase();
	}

	public static Function<IInternalStorePartitionVersion, IRecordIndexBase> getIndexExtractor(IInternalDatastoreStructure.IndexType indexType, int indexPosition) {
		// Only UNIQUE and SECONDARY are supported, and any other type throws. The position is
		// captured by the lambda, so bounds are checked only when it is applied to a version.
		switch (indexType) {
			case UNIQUE:
				return partition -> getUniqueIndexBase(partition, indexPosition);
			case SECONDARY:
				return partition -> getSecondaryIndexBase(partition, indexPosition);
			default:
				throw new UnsupportedOperationException(indexType.toString());
		}
	}
}
