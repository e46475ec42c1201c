package com.ixdaro.mvcc.internal.structure;

import com.selsaren.multiversion.IEpoch;

import java.util.Set;

/**
 * Class that contains mapping of {@link IEpoch} from the original tree to the rewritten one.
 *
 *
 */
public interface IEpochMapper {

	/**
	 * Return the rewritten counterpart of an {@link IEpoch}.
	 * 
	 * @param previousEpoch The previous {@link IEpoch}.
	 * @return The rewritten {@link IEpoch}
	 */
	public IEpoch getRewrittenEpoch(IEpoch previousEpoch);
	
	/**
	 * Return the rewritten {@link IEpoch} of the branch of base epoch id.
	 * 
	 * @param branch The branch of base epoch id.
	 * @return The rewritten {@link IEpoch}.
	 */
	public IEpoch getRewrittenEpoch(String branch);
	
	/**
	 * Return the last {@link IEpoch} available in the rewritten tree.
	 * 
	 * @return The last {@link IEpoch} of the rewritten tree.
	 */
	public IEpoch getLatestEpoch();

	/**
	 * Return the first {@link IEpoch} available in the rewritten tree.
	 * 
	 * @return The first {@link IEpoch} of the rewritten tree.
	 */
	public IEpoch getOldestEpoch();
	
	/**
	 * Return all the branches in the mapped epochs.
	 * 
	 * @return All the branches managed by this {@link IEpochMapper}.
	 */
	public Set<String> getBranches();
	
	/**
	 * Convert an epoch id from the base tree to ids for the rewritten base tree.
	 * 
	 * @param epochId The id to convert.
	 * @return The new id of the epoch.
	 */
	long rewriteEpoch(long epochId);
}
