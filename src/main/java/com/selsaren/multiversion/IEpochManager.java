package com.selsaren.multiversion;

import com.selsaren.multiversion.squash.ISquashableVersion;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Gives window of visibility over all epochs, branches and provides a factory for new {@link IVersionHistory version
 * histories}.
 *
 *
 */
public interface IEpochManager {

	/**
	 * releaseEpochs includes both ends: first 3 and last 5 release 3, 4 and 5. Every
	 * IVersionLifecycleHandler callback defaults to doing nothing, so a handler overrides only the
	 * events it needs.
	 */
	String IDENTIFIER = "Epoch Manager";

	/**
	 * Releases the history with the given name.
	 *
	 * @param name the name of the history to release.
	 */
	void releaseHistory(String name);

	/**
	 * Release epochs with epoch id "first" to "last" (included)
	 * @param branch The epoch branch
	 * @param first The first epoch id to release
	 * @param last The last epoch id to release
	 * @throws IllegalArgumentException if the branch does not exist
	 */
	void releaseEpochs(String branch, long first, long last) throws IllegalArgumentException;

	/**
	 * Get all the branches of the epoch manager
	 */
	Set<String> getBranches();

	/**
	 * Release all the epochs in a branch
	 */
	void releaseBranch(final String branch);

	/**
	 * Returns the root {@link IEpochHistory history}.
	 *
	 * @return the root history.
	 */
	IEpochHistory getRootHistory();

	/**
	 * Returns a {@link Map} of all the known version histories with their ids as keys.
	 *
	 * @return all the histories.
	 */
	Map<String, ? extends IEpochHistory> getHistories();

	/**
	 * Creates a new {@link IVersionHistory VersionHistory} linked to this manager.
	 *
	 * @param shadowAware {@code true} if the created history should keep shadow epochs.
	 * @param id The history id.
	 * @param lifecycleHandler The object managing resources that must be linked to the state changes.
	 * @return a newly created history.
	 */
	<V extends ISquashableVersion<V>> IVersionHistory<V> createVersionHistory(
			boolean shadowAware,
			IHasId id,
			IVersionLifecycleHandler<V> lifecycleHandler);

	/**
	 * Discards all the histories handled by the epoch manager. Use with caution.
	 */
	void discard();

	/**
	 * Discard the epochs that match the given filter for all the linked histories.
	 *
	 * @param epochFilter A predicate that will evaluate to true for the epochs that should be discarded.
	 */
	void forceDiscardEpochs(Predicate<IHistoryNode> epochFilter);


	/**
	 * A lifecycle handler for a {@link IVersion} in a history.
	 *
	 * @param <V> Type of version handled in the history.
	 *
	 * @see IEpochManager#createVersionHistory(boolean, IHasId, IVersionLifecycleHandler)
	 */
	interface IVersionLifecycleHandler<V extends IVersion> {

		/**
		 * Called after a version has been released.
		 *
		 * @param releasedVersion The version that was released.
		 */
		default void afterRelease(V releasedVersion) {
			// By default nothing is done
		}

		/**
		 * Called when an epoch branch is released.
		 *
		 * @param branch The released branch.
		 */
		default void branchReleased(String branch) {
			// By default nothing is done
		}

		/**
		 * Called when a new branch is created.
		 *
		 * @param branch The new branch.
		 */
		default void branchCreated(String branch) {
			// By default nothing is done
		}

		/**
		 * Called when a version is discarded.
		 *
		 * @param discardedVersion The discarded version.
		 */
		default void onDiscard(V discardedVersion) {
			// By default nothing is done
		}
	}
}
