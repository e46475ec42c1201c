package com.ixdaro.mvcc.internal.structure;

import com.ixdaro.annotations.InternalApi;
import com.selsaren.multiversion.IVersion;

/**
 * Specialized version of {@link IVersionTreeRewriting} for {@link IVersion} of the database.
 *
 *
 */
@InternalApi(since = "6.0.5")
public interface IDatabaseVersionTreeRewriting extends IVersionTreeRewriting<IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext> {

	/**
	 * Key used to identify a {@link IVersion} inside its parent entity.
	 *
	 */
	public interface ISubVersionKey {

	}
	
	/**
	 * Specialized context for the rewriting of {@link IDatabaseVersionTreeRewriting}.
	 *
	 *
	 */
	public interface IDatabaseVersionRewriteContext extends IVersionRewriteContext<IDatabaseVersionTreeRewriting> {
		
		/**
		 * Compute and return the rewritten {@link IVersion} for a transition between the parent and the child.
		 * 
		 * @param transition The current transition version.
		 * @param <V> The type of the rewritten transition.
		 * @return The rewritten transition.
		 */
		<V extends IVersion & IDatabaseVersionTreeRewriting> V getRewrittenVersionForTransition(V transition);

		/**
		 * Returns whether the given partition has been deleted in its store.
		 *  
		 * @param storeName The name of the store.
		 * @param partitionId The id of the partition in the store.
		 * @return Whether the given partition has been deleted in its store.
		 */
		boolean isPartitionDeleted(String storeName, int partitionId);
	}
	
}
