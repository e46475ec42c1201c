package com.selsaren.store.query.plan;

/**
 * A compiled operation following a reference between the partitions of two stores.
 */
public interface ICompiledReferenceOperation extends ICompiledPartitionOperation {

	/**
	 * @return <code>true</code> if the operation runs on the owner of the reference, as a
	 *         {@link ICompiledOwnReferenceOperation}, <code>false</code> on its target, as a
	 *         {@link ICompiledIncomingReferenceOperation}
	 */
	boolean isOwning();

	/**
	 * @return the node of the store whose matching rows are followed
	 */
	ITreeStoreNode getFromNode();

}
