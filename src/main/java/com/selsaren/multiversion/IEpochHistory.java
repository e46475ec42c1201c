package com.selsaren.multiversion;

import com.selsaren.multiversion.impl.BranchInfo;
import com.selsaren.util.IRangeUnion;

import gnu.trove.set.TLongSet;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * An epoch history is a tree-like structure containing all epochs that are being tracked by an {@link IEpochManager
 * epoch manager}.
 * <p>
 * Epochs are connected to each other via the relations of ancestor/descendant and encapsulated in
 * {@link IHistoryNode nodes}.
 *
 *
 * @see #releaseEpochs
 *
 */
public interface IEpochHistory {
	/**
	 * @return the root history's id
	 */
	String getMultiVersionId();

	/**
	 * @return the ranges of epochs that have been released and discarded.
	 */
	IRangeUnion getDiscardedRanges();

	/**
	 * @return the epoch of the master head (i.e max epoch on master).
	 */
	long getCurrentEpoch();

	/** @return the epoch of the oldest (i.e. min epoch) non-released node. */
	long getOldestEpoch();

	/** @return all the epochs that have not been released on this node. */
	TLongSet getNotReleasedEpochs();

	/**
	 * @return the marked {@link IEpoch epochs}. Modifying the returned value is NOT allowed.
	 */
	Set<Long> getMarkedEpochs();

	/**
	 * Marks the epoch internally, this prevents its destruction during epoch compression.
	 *
	 * @param epoch the epoch to mark.
	 * @throws AbandonedEpochException if the epoch does not exist or has already been released.
	 */
	void markEpoch(long epoch) throws AbandonedEpochException;

	/**
	 * Removes the mark flag from the specified epoch.
	 *
	 * @param epoch the epoch that should be unmarked.
	 */
	void unmarkEpoch(long epoch);

	/**
	 * Marks the head of the master branch internally, this prevents its destruction during epoch compression.
	 *
	 * @return the marked epoch.
	 */
	default IEpoch markHead() {
		// MASTER_BRANCH_NAME is read from a property once, when IEpoch is initialised, and
		// defaults to "master".
		return markHead(IEpoch.MASTER_BRANCH_NAME);
	}

	/**
	 * Marks the head of a given branch internally, this prevents its destruction during epoch compression.
	 *
	 * @param branch the name of the branch to mark.
	 * @return the marked epoch.
	 */
	IEpoch markHead(String branch) throws UnknownBranchException;

	/**
	 * Release the epochs of the branch accepted by the filter.
	 *
	 * @param branch      The branch name
	 * @param epochFilter Released epochs (it will also release the marked epochs if the filter accepts it). To release
	 *                    all the non-marked epochs use node -> true.
	 */
	void releaseEpochs(String branch, Predicate<IHistoryNode> epochFilter) throws NullPointerException;

	/**
	 * Release epochs between first and last (inclusive)
	 */
	void releaseEpochs(String branch, long first, long last) throws NullPointerException;

	/**
	 * Get infos for all the branches of the epoch history
	 */
	List<? extends IBranchInfo> getBranches();

	/**
	 * Get the names of all the branches of the epoch history
	 */
	default Set<String> getBranchNames() {
		// The set is computed from getBranches() on every call.
		return BranchInfo.extractBranchNames(getBranches());
	}

	/**
	 * Release all the epochs in a branch
	 */
	void releaseBranch(final String branch) throws IllegalArgumentException;

	/**
	 * Discard the epochs that match the given filter.
	 *
	 * @param epochFilter A predicate that will evaluate to true for the epoch of the nodes that should be discarded.
	 */
	void forceDiscardEpochs(Predicate<IHistoryNode> epochFilter);

	/**
	 * Compress this epoch history.
	 */
	void compress();

	/**
	 * Closes this epoch history.
	 */
	void close();
}
