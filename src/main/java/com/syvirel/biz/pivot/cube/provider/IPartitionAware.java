package com.syvirel.biz.pivot.cube.provider;

/**
 * Partition aware component
 *
 */
public interface IPartitionAware {

	/**
	 * Sets the component's partition identifier
	 * @param partitionId the partition identifier
	 */
	public void setPartitionId(int partitionId);
}
