package com.selsaren.multiversion;

import java.util.Map;

/**
 * An {@link IVersionHistory VersionHistory} is a tree-like data structure whose internals are {@link IVersion versions}
 * of any object that needs to be tracked along the history of the application.<br/>
 * A particular {@link #getHead(String) head} of the version history is advanced each time a new version is
 * {@link #record(IVersion) recorded}.
 *
 *
 * @param <V> The type of managed versions.
 *
 * @see #record(IVersion)
 * @see #getHead(String)
 * @see #getExactVersion(long)
 */
public interface IVersionHistory<V extends IVersion> extends IEpochHistory {

	/**
	 * @param branch the name of the branch, see {@link IEpoch#getBranch()}
	 * @return the head of the given branch
	 */
	V getHead(String branch) throws UnknownBranchException;

	/**
	 * Return { BranchName -> HeadInfo }
	 */
	Map<String, IHeadInfo<V>> getHeads();

	/**
	 * Find the name of the {@code parent branch} for the given {@code branch}.
	 *
	 * @param branch name of the branch for which we need to find the parent branch
	 * @return the parent branch for the given one
	 */
	String getParentBranch(String branch);

	/**
	 * Get a version on a given branch and epoch.
	 *
	 * @param branch The epoch branch
	 * @param epoch  The epoch id
	 * @return The version at the given epoch on the given branch
	 * @throws AbandonedEpochException if the epoch does not exist or has already been released.
	 */
	V getVersion(final String branch, final long epoch) throws AbandonedEpochException;

	/**
	 * Get a version associated with the given epoch
	 *
	 * @param epochId The epoch ID associated with the version.
	 * @return The corresponding version.
	 * @throws UnknownEpochException If the given epoch ID does not match any of the epoch this history has registered.
	 */
	V getVersion(String epochId) throws UnknownEpochException;

	/**
	 * Get a version associated with the exact given epoch
	 *
	 * @param epochId The epoch ID associated with the version.
	 * @return The corresponding version
	 * @throws UnknownEpochException If the given epoch ID does not match any of the epoch this history has registered.
	 */
	V getExactVersion(long epochId) throws UnknownEpochException;

	/**
	 * Get the version at a given timestamp
	 *
	 * @param branch The branch
	 * @param time   The time
	 * @return The stored version for the given time
	 * @throws AbandonedEpochException  if the timestamp cannot be retrieved, likely compressed
	 * @throws IllegalArgumentException if the current version has a timestamp higher than the provided one.
	 */
	V getVersionByTime(String branch, long time) throws AbandonedEpochException, IllegalArgumentException;

	/**
	 * @return the oldest version of the history.
	 */
	V getOldestVersion();

	/**
	 * Apply procedure to the versions of the history.
	 */
	void forEachVersion(IVersionProcedure<? super V> procedure);

	/**
	 * Records a new version in the history.
	 */
	void record(V version);

	/**
	 * Advances to the next epoch while notifying the epoch history that an epoch was commited
	 *
	 * @param commitedEpoch the commited epoch.
	 */
	void onCommit(IEpoch commitedEpoch);

	/**
	 * Discard all versions referenced by this history. Once called, the history is considered dropped and should not be
	 * used. Use with caution.
	 */
	void discard();
}
