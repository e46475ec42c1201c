package com.selsaren.store;

/**
 * Interface implemented by objects used to create partitioned content objects.
 */
public interface IPartitionContentFactory<T> {
	/**
	 * Creates an object holding the per-partition content for the given partition id.
	 *
	 * @param partitionId the partition id
	 * @return the partition content
	 */
	T create(final int partitionId);
}
