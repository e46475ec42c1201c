/*
 * Keeps a concurrent map of version histories keyed by multiversion id, plus a reference to one
 * root history, and passes each epoch-management call (discard, forced discard, epoch release,
 * branch release) to every registered history. New entries are added through createVersionHistory:
 * a subclass builds the history in doCreateVersionHistory, then it is registered and, if asked,
 * made the root. releaseHistory removes a history from the map and closes it. The JMX methods wrap
 * the same operations and return per-history statistics or branch trees as text.
 */
package com.selsaren.multiversion.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochHistory;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.IHasId;
import com.selsaren.multiversion.IHistoryNode;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.util.impl.BranchPrinter;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.set.hash.TLongHashSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * Base class for all {@link IEpochManager} implementations.
 *
 * It maps a set of {@link IVersionHistory} (one per history name) to their respective id, and
 * offers basic services based on {@link IEpochHistory}. It also defines the core properties all
 * {@link IVersionHistory} need.
 *
 *
 * @param <VersionHistoryT> Type of {@link IVersionHistory} {@link AEpochManager} manages
 */
public abstract class AEpochManager<VersionHistoryT extends IVersionHistory<? extends IVersion>>
		implements IAdvancedEpochManager {

	/** Map of history by their id */
	protected final ConcurrentMap<String /*historyId*/, VersionHistoryT> historyById = new ConcurrentHashMap<>();


	/** The "root" history instance. */
	protected final AtomicReference<VersionHistoryT> rootHistory = new AtomicReference<>(null);

	/**
	 * Constructor
	 */
	protected AEpochManager() {
		super();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V extends ISquashableVersion<V>> IVersionHistory<V> createVersionHistory(
			final boolean root,
			final IHasId forComponent,
			final IEpochManager.IVersionLifecycleHandler<V> historyLifecycle) {

		// The cast is unchecked, so this method relies on the subclass's doCreateVersionHistory
		// returning the history type this manager handles.
		final VersionHistoryT history = (VersionHistoryT) doCreateVersionHistory(forComponent, historyLifecycle);

		// putIfAbsent makes registration atomic. If two callers create a history for the same
		// multiversion id, one is stored and the other gets the exception below, and the stored
		// history stays in place.
		final VersionHistoryT previous = this.historyById.putIfAbsent(history.getMultiVersionId(), history);
		if (previous != null) {
			throw new IxdaRoRuntimeException("A history already exists for this multiversion: "
					+ forComponent.toString());
		}

		if (root) {
			// getAndSet swaps the root atomically and returns the previous root, so concurrent
			// root registrations each see a distinct predecessor.
			final VersionHistoryT previousHistory = this.rootHistory.getAndSet(history);
			if (previousHistory != null) {
				final String prevId = previousHistory.getMultiVersionId();
				final String nextId = history.getMultiVersionId();
				// When the ids match, that map key now holds the new history. The
				// value-conditional remove below only deletes an entry still mapped to the old
				// history object, so a key that has been reused is left alone.
				if (!prevId.equals(nextId)) {
					// If replaced, discard old root history
					this.historyById.remove(prevId, previousHistory);
				}
			}
		}

		return (IVersionHistory<V>) history;
	}

	/**
	 * Internal implementation of history creation method. To be overridden by subclasses.
	 *
	 * @see #createVersionHistory(boolean, IHasId, IEpochManager.IVersionLifecycleHandler)
	 *
	 * @param forComponent see {@link #createVersionHistory(boolean, IHasId, IEpochManager.IVersionLifecycleHandler)}
	 * @param historyLifecycle see {@link #createVersionHistory(boolean, IHasId, IEpochManager.IVersionLifecycleHandler)}
	 */
	protected abstract <V extends ISquashableVersion<V>> IVersionHistory<V> doCreateVersionHistory(
			IHasId forComponent,
			IEpochManager.IVersionLifecycleHandler<V> historyLifecycle
	);

	@Override
	public void discard() {
		// Iterating a ConcurrentHashMap view is weakly consistent: histories added or released
		// during the loop may or may not be visited.
		for (final IVersionHistory<?> history : this.historyById.values()) {
			history.discard();
		}
	}

	@Override
	public void forceDiscardEpochs(Predicate<IHistoryNode> predicate) {
		for (final IVersionHistory<?> history : this.historyById.values()) {
			history.forceDiscardEpochs(predicate);
		}
	}

	@Override
	public void releaseEpochs(String branch, long from, long to) throws IllegalArgumentException {
		// Each history checks the range itself. An IllegalArgumentException from one history ends
		// the loop, and histories visited before it have already released their epochs.
		for (final IVersionHistory<?> history : this.historyById.values()) {
			history.releaseEpochs(branch, from, to);
		}
	}

	@JmxAttribute(desc = "The branches")
	@Override
	public Set<String> getBranches() {
		// The TreeSet removes branch names that several histories share and sorts the result. For
		// example, histories with branches {master, b} and {master} give [b, master].
		final Set<String> r = new TreeSet<>();
		for (final IVersionHistory<?> history : this.historyById.values()) {
			for (final IBranchInfo branch : history.getBranches()) {
				r.add(branch.getName());
			}
		}
		return r;
	}

	@JmxOperation(name = "dropBranch", desc = "Release all commits of a branch.", params = { "branch" })
	@Override
	public void releaseBranch(final String branch) throws IllegalArgumentException {
		// The main branch is rejected before any history is touched, so a refused call changes
		// nothing.
		if (IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
			throw new IllegalArgumentException(
					MessageUtil.formMessage("Cannot drop the main branch: {0}", IEpoch.MASTER_BRANCH_NAME));
		}

		for (final IVersionHistory<?> history : this.historyById.values()) {
			history.releaseBranch(branch);
		}
	}

	@Override
	public void releaseHistory(final String id) {
		// The history is removed before it is closed, so it is no longer returned by getHistories
		// once closing starts. An unknown id does nothing.
		final VersionHistoryT history = this.historyById.remove(id);
		if (null != history) {
			history.close();
		}
	}

	@Override
	public Map<String /*multiversion id*/, ? extends IVersionHistory<?>> getHistories() {
		// Read-only but live: later registrations and releases show through this view.
		return Collections.unmodifiableMap(this.historyById);
	}

	@Override
	public IVersionHistory<?> getRootHistory() {
		return this.rootHistory.get();
	}

	@Override
	public String toString() {
		return QfsToStringBuilder.describe(this)
				.append("lastEpochId", getLatestEpoch())
				.toString();
	}

	private long getLatestEpoch() {
		// Gives the highest current epoch across all histories. With no histories it falls back to
		// the initial epoch id.
		return historyById.values().stream()
				.mapToLong(IEpochHistory::getCurrentEpoch)
				.max()
				.orElse(Epoch.INITIAL_EPOCH.getId());
	}

	@Override
	public AEpochManager<VersionHistoryT> clone() {
		try {
			//noinspection unchecked
			return (AEpochManager<VersionHistoryT>) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}

	/*
	 * JMX-related methods.
	 */

	/** Prints the branch trees of every history. */
	@JmxOperation(name = "showBranches", desc = "Show trees with branches", params = {})
	public String jmxShowBranches() {
		final StringBuilder sb = new StringBuilder()
				.append("It does not print all epochs in histories but only: ")
				.append("the first epoch of a branch, ")
				.append("the latest epoch of a branch and ")
				.append("the epoch on which a branch was created.")
				.append(System.lineSeparator())
				.append("Parentheses surrounding an epoch means it is released.")
				.append(System.lineSeparator())
				.append(System.lineSeparator());

		// The flag puts blank-line separators only between histories, never before the first one.
		boolean first = true;
		for (Map.Entry<?, VersionHistoryT> entry : historyById.entrySet()) {
			final VersionHistoryT h = entry.getValue();
			if (first) {
				first = false;
			} else {
				sb.append(System.lineSeparator()).append(System.lineSeparator());
			}

			// Each block starts with the multiversion id, followed by that history's branch tree.
			sb.append(entry.getKey()).append(System.lineSeparator());
			sb.append(BranchPrinter.print(h));
		}
		return sb.toString();
	}

	/** See {@link IEpochHistory#releaseEpochs(String, long, long)} for more info. */
	@JmxOperation(name = "releaseEpochs", desc = "Release a range of epochs (inclusive).", params = { "branch", "from", "to" })
	public String jmxReleaseEpochs(final String branch, final long from, final long to) {
		releaseEpochs(branch, from, to);
		return getEpochsUsage();
	}

	/** See {@link IEpochManager#discard()} for more details. */
	@JmxOperation(name = "discard", desc = "Clean up resources that are only reachable by versions that do not exist anymore.", params = {})
	public String jmxDiscard() {
		discard();
		return getEpochsUsage();
	}

	/** See {@link IEpochManager#forceDiscardEpochs(Predicate)} for more info. */
	@JmxOperation(name = "forceDiscardEpochs", desc = "Clean up resources of the given versions, even if they are in use. Supported format for epochs are singles epochs and ranges:"
			+ "for example 0,1,2,3 or 0-12 or 0-3,12-15", params = { "epochs" })
	public String jmxForceDiscardEpochs(final String epochs) {
		// parseVersionsRanges turns text such as "0-3,12-15" into epoch ids. Holding them in a
		// hash set lets the predicate test each history node in constant time.
		final TLongHashSet discarded = new TLongHashSet(IEpoch.parseVersionsRanges(epochs));
		// A node is force-discarded when its epoch id is in the parsed set, whichever branch it
		// belongs to.
		forceDiscardEpochs(node -> discarded.contains(node.getEpoch().getId()));
		return getEpochsUsage();
	}

	/** Collects the epoch statistics of every {@link VersionHistory}. */
	@JmxOperation(desc = "Get some statistics about deleted and discarded epochs.", params = {})
	public String getEpochsUsage() {
		final StringBuilder sb = new StringBuilder();
		for (final IVersionHistory<?> history : this.historyById.values()) {
			// Only VersionHistory instances add statistics. Other history implementations are
			// skipped without output, and each reported history is preceded by two line
			// separators.
			if (history instanceof VersionHistory) {
				sb.append(System.lineSeparator()).append(System.lineSeparator());
				((VersionHistory) history).enrichJmxMessage(sb);
			}
		}
		return sb.toString();
	}

	/**
	 * @return See {@link Chunks#CHUNK_GARBAGE_COLLECTION_FACTOR}
	 */
	@JmxAttribute(desc = "Chunks garbage collection factor")
	public double getChunkCompressionFactor() {
		return Chunks.CHUNK_GARBAGE_COLLECTION_FACTOR;
	}

	/**
	 * Sets {@link Chunks#CHUNK_GARBAGE_COLLECTION_FACTOR} to a new value for the whole application.
	 *
	 * @param chunkCompressionFactor the new chunk garbage collection factor
	 */
	@JmxOperation(desc = "Sets chunk garbage collection factor for the whole application.", params = { "garbage collection factor (between 0 and 1)" })
	public static void setChunkCompressionFactor(final double chunkCompressionFactor) {
		// Static and application-wide: the new factor applies to all code reading it through
		// Chunks, not only to this manager.
		Chunks.setChunkGarbageCollectionFactor(chunkCompressionFactor);
	}

	@JmxChildren
	public Map<String, ?> getChildren() {
		// Exposes each history as a JMX child keyed by its multiversion id, using the same
		// read-only view as getHistories.
		return getHistories();
	}
}
