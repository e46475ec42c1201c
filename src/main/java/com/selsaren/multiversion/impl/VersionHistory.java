package com.selsaren.multiversion.impl;

import com.selsaren.memory.ICompressible;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.IHistoryNode;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionNode;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.util.IRangeUnion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * The {@link com.selsaren.multiversion.IVersionHistory} created by the {@link EpochManager}.
 * <p>
 * Versions go through three stages:
 * <ol>
 * <li>recorded: the version is visible;
 * <li>released: the version is no longer visible, but its data is kept until the next
 * {@link #compress() compression}. A marked version is not released until it is unmarked, unless it is
 * discarded by force;
 * <li>discarded: the compression squashed the version into the next kept version of its lineage,
 * and removed it from the history.
 * </ol>
 *
 * @param <V> the type of the versions
 */
public class VersionHistory<V extends ISquashableVersion<V>>
		extends ALinkedVersionHistory<V, VersionHistory.VersionNode<V>> {

	/** The handler told of the changes of the versions. */
	protected final IEpochManager.IVersionLifecycleHandler<V> lifecycleHandler;

	/** The policy applied at each commit. */
	protected final IEpochManagementPolicy policy;

	/** The number of marks of each marked epoch. */
	protected final ConcurrentMap<Long, AtomicInteger> marks = new ConcurrentHashMap<>();

	/** The lineage of every branch ever recorded: its parent branch and fork point. */
	protected final Map<String, IBranchInfo> lineage = new ConcurrentHashMap<>();

	/** The epochs discarded by the compressions. */
	protected final DiscardedRanges discardedRanges = new DiscardedRanges();

	/** The number of discarded versions. */
	protected final AtomicLong discardedCount = new AtomicLong();

	/** The number of versions discarded by force. */
	protected final AtomicLong forceDiscardedCount = new AtomicLong();

	/**
	 * Constructor.
	 *
	 * @param multiVersion the component the history is created for
	 * @param lifecycleHandler the handler told of the changes of the versions, may be {@code null}
	 * @param policy the policy applied at each commit
	 */
	public VersionHistory(
			final Object multiVersion,
			final IEpochManager.IVersionLifecycleHandler<V> lifecycleHandler,
			final IEpochManagementPolicy policy) {
		super(multiVersion);
		this.lifecycleHandler = lifecycleHandler != null
				? lifecycleHandler
				: new IEpochManager.IVersionLifecycleHandler<V>() {};
		this.policy = policy;
	}

	/**
	 * Tells whether marking a version is needed to keep it readable. A shadow version is released as
	 * soon as the next version is recorded, so it cannot be marked.
	 *
	 * @param version a version, may be {@code null}
	 * @return {@code true} if the version should be marked before being used
	 */
	public static boolean shouldUseMarking(final IVersion version) {
		return version != null && !version.getEpoch().isShadow();
	}

	@Override
	protected VersionNode<V> createNode(final V version, final VersionNode<V> previous, final String parentBranch) {
		final IEpoch epoch = version.getEpoch();
		final IBranchInfo info = this.branches.get(epoch.getBranch());
		if (info != null) {
			this.lineage.putIfAbsent(epoch.getBranch(), info);
		} else {
			this.lineage.putIfAbsent(epoch.getBranch(), new BranchInfo(epoch.getBranch(), epoch.getId()));
		}
		return new VersionNode<>(version, previous, parentBranch);
	}

	@Override
	protected void branchCreated(final String branch) {
		this.lifecycleHandler.branchCreated(branch);
	}

	@Override
	protected void branchReleased(final String branch) {
		this.lifecycleHandler.branchReleased(branch);
	}

	@Override
	protected synchronized void release(final VersionNode<V> node) {
		if (node.state == VersionNode.ALIVE || node.state == VersionNode.RELEASE_PENDING) {
			node.state = VersionNode.RELEASED;
			this.lifecycleHandler.afterRelease(node.version);
		}
	}

	@Override
	protected synchronized void discard(final VersionNode<V> node) {
		if (node.state != VersionNode.DISCARDED) {
			node.state = VersionNode.DISCARDED;
			this.discardedCount.incrementAndGet();
			this.discardedRanges.add(node.epochId);
			this.lifecycleHandler.onDiscard(node.version);
		}
	}

	@Override
	public IRangeUnion getDiscardedRanges() {
		return this.discardedRanges;
	}

	@Override
	public Set<Long> getMarkedEpochs() {
		return Collections.unmodifiableSet(this.marks.keySet());
	}

	@Override
	public void markEpoch(final long epoch) throws AbandonedEpochException {
		synchronized (this) {
			final VersionNode<V> node = findNode(epoch);
			if (node == null || node.state == VersionNode.RELEASED || node.state == VersionNode.DISCARDED) {
				throw new AbandonedEpochException("The epoch {0} does not exist or has been released.", epoch);
			}
			this.marks.computeIfAbsent(epoch, k -> new AtomicInteger()).incrementAndGet();
		}
	}

	@Override
	public void unmarkEpoch(final long epoch) {
		synchronized (this) {
			final AtomicInteger count = this.marks.get(epoch);
			if (count == null || count.decrementAndGet() > 0) {
				return;
			}
			this.marks.remove(epoch);
			// A release that waited for the mark takes place now
			final VersionNode<V> node = findNode(epoch);
			if (node != null && node.state == VersionNode.RELEASE_PENDING) {
				release(node);
				removeBranchIfEmpty(node.version.getEpoch().getBranch());
			}
		}
	}

	@Override
	public IEpoch markHead(final String branch) throws UnknownBranchException {
		// The head may be released between its read and its marking: it is then read again
		while (true) {
			final V head = getHead(branch);
			if (head == null) {
				throw new UnknownBranchException("There is no branch \"{0}\".", branch);
			}
			try {
				markEpoch(head.getEpochId());
				return head.getEpoch();
			} catch (AbandonedEpochException e) {
				// Retry with the new head
			}
		}
	}

	@Override
	public void releaseEpochs(final String branch, final Predicate<IHistoryNode> epochFilter) throws NullPointerException {
		if (branch == null || epochFilter == null) {
			throw new NullPointerException("The branch and the filter must not be null.");
		}
		synchronized (this) {
			for (VersionNode<V> node = this.head; node != null; node = node.previous) {
				if ((node.state == VersionNode.ALIVE) && branch.equals(node.branch) && epochFilter.test(node)) {
					if (this.marks.containsKey(node.epochId)) {
						node.state = VersionNode.RELEASE_PENDING;
					} else {
						release(node);
					}
				}
			}
			removeBranchIfEmpty(branch);
		}
	}

	@Override
	public void releaseEpochs(final String branch, final long first, final long last) throws NullPointerException {
		releaseEpochs(branch, node -> node.getEpoch().getId() >= first && node.getEpoch().getId() <= last);
	}

	/**
	 * Unregisters a branch that has no visible version left.
	 *
	 * @param branch the branch
	 */
	protected void removeBranchIfEmpty(final String branch) {
		for (VersionNode<V> node = this.head; node != null; node = node.previous) {
			if (branch.equals(node.branch)
					&& (node.state == VersionNode.ALIVE || node.state == VersionNode.RELEASE_PENDING)) {
				return;
			}
		}
		if (this.branches.remove(branch) != null) {
			branchReleased(branch);
		}
	}

	@Override
	public void forceDiscardEpochs(final Predicate<IHistoryNode> epochFilter) {
		synchronized (this) {
			for (VersionNode<V> node = this.head; node != null; node = node.previous) {
				if (node.state == VersionNode.RELEASE_PENDING && epochFilter.test(node)) {
					this.marks.remove(node.epochId);
					node.forced = true;
					if (node.version instanceof IDiscardableVersion) {
						((IDiscardableVersion) node.version).markAsDiscarded();
					}
					release(node);
					removeBranchIfEmpty(node.branch);
				}
			}
		}
	}

	@Override
	public void onCommit(final IEpoch commitedEpoch) {
		this.policy.onCommit(commitedEpoch, this);
	}

	/**
	 * Squashes the released versions into the next kept version of their lineage, and removes them
	 * from the history. The component of the history is then compressed.
	 */
	@Override
	public void compress() {
		boolean discarded;
		synchronized (this) {
			discarded = squashReleased();
		}
		if (discarded && this.multiVersion instanceof ICompressible) {
			final ATasksPerNumaNode tasks = ((ICompressible) this.multiVersion).compress(false);
			if (tasks != null) {
				tasks.execute();
			}
		}
	}

	/**
	 * Squashes and removes the released versions.
	 *
	 * @return {@code true} if at least one version was discarded
	 */
	protected boolean squashReleased() {
		// Nodes from the oldest to the most recent
		final List<VersionNode<V>> nodes = new ArrayList<>();
		for (VersionNode<V> node = this.head; node != null; node = node.previous) {
			nodes.add(node);
		}
		Collections.reverse(nodes);
		final List<VersionNode<V>> released = new ArrayList<>();
		for (final VersionNode<V> node : nodes) {
			if (node.state == VersionNode.RELEASED) {
				released.add(node);
			}
		}
		if (released.isEmpty()) {
			return false;
		}

		// Each kept version absorbs the released versions of its lineage since its kept predecessor
		final Set<VersionNode<V>> squashed = new HashSet<>();
		for (int i = 0; i < nodes.size(); ++i) {
			final VersionNode<V> kept = nodes.get(i);
			if (!kept.isKept()) {
				continue;
			}
			VersionNode<V> before = null;
			final Set<V> forced = new HashSet<>();
			boolean toSquash = false;
			for (int j = i - 1; j >= 0; --j) {
				final VersionNode<V> candidate = nodes.get(j);
				if (!isInLineage(candidate, kept)) {
					continue;
				}
				if (candidate.isKept()) {
					before = candidate;
					break;
				} else if (candidate.state == VersionNode.RELEASED) {
					toSquash = true;
					squashed.add(candidate);
					if (candidate.forced) {
						forced.add(candidate.version);
					}
				}
			}
			if (toSquash) {
				kept.version.squash(before == null ? null : before.version, forced);
			}
		}

		// Unlink every released node from the list
		final long stamp = this.branchHeadsLock.writeLock();
		try {
			VersionNode<V> newer = null;
			for (VersionNode<V> node = this.head; node != null; node = node.previous) {
				if (node.state == VersionNode.RELEASED) {
					if (newer == null) {
						this.head = node.previous;
					} else {
						newer.previous = node.previous;
					}
				} else {
					newer = node;
				}
			}
		} finally {
			this.branchHeadsLock.unlockWrite(stamp);
		}
		for (final VersionNode<V> node : released) {
			if (node.forced) {
				this.forceDiscardedCount.incrementAndGet();
			}
			discard(node);
		}
		return !squashed.isEmpty() || !released.isEmpty();
	}

	/**
	 * Tells whether a node is an ancestor of another one: it is on the branch of the other one, or on
	 * a parent branch at or before the fork point.
	 *
	 * @param candidate the possible ancestor
	 * @param node the node
	 * @return {@code true} if the candidate is in the lineage of the node
	 */
	protected boolean isInLineage(final VersionNode<V> candidate, final VersionNode<V> node) {
		String branch = node.branch;
		long limit = node.epochId;
		while (branch != null) {
			if (branch.equals(candidate.branch)) {
				return candidate.epochId <= limit;
			}
			final IBranchInfo info = this.lineage.get(branch);
			if (info == null || info.getParentBranch() == null) {
				return false;
			}
			limit = info.getForkPoint();
			branch = info.getParentBranch();
		}
		return false;
	}

	/**
	 * @param epochId an epoch id
	 * @return the node of the epoch, or {@code null} if there is none
	 */
	protected VersionNode<V> findNode(final long epochId) {
		for (VersionNode<V> node = this.head; node != null; node = node.previous) {
			if (node.epochId == epochId) {
				return node;
			}
		}
		return null;
	}

	@Override
	public void discard() {
		close();
	}

	/**
	 * Appends the statistics of the epochs of this history.
	 *
	 * @param sb the builder to append to
	 */
	public void enrichJmxMessage(final StringBuilder sb) {
		int alive = 0;
		int pending = 0;
		int released = 0;
		for (VersionNode<V> node = this.head; node != null; node = node.previous) {
			if (node.state == VersionNode.ALIVE) {
				++alive;
			} else if (node.state == VersionNode.RELEASE_PENDING) {
				++pending;
			} else if (node.state == VersionNode.RELEASED) {
				++released;
			}
		}
		sb.append(getMultiVersionId()).append(System.lineSeparator())
				.append("Not released epochs: ").append(alive).append(System.lineSeparator())
				.append("Epochs waiting for their marks to be removed: ").append(pending).append(System.lineSeparator())
				.append("Released epochs not yet discarded: ").append(released).append(System.lineSeparator())
				.append("Discarded epochs: ").append(this.discardedCount.get()).append(" ").append(this.discardedRanges).append(System.lineSeparator())
				.append("Forcefully discarded epochs: ").append(this.forceDiscardedCount.get()).append(System.lineSeparator())
				.append("Marked epochs: ").append(getMarkedEpochs());
	}

	/**
	 * The union of the ranges of discarded epochs, each range kept as its first and last epoch.
	 */
	public static class DiscardedRanges implements IRangeUnion {

		/** The last epoch of each range, by the first epoch of the range. */
		protected final TreeMap<Long, Long> ranges = new TreeMap<>();

		/**
		 * Adds an epoch to the union, merging it with the ranges it touches.
		 *
		 * @param epoch the discarded epoch
		 */
		public synchronized void add(final long epoch) {
			long start = epoch;
			long end = epoch;
			final Map.Entry<Long, Long> before = this.ranges.floorEntry(epoch);
			if (before != null && before.getValue() >= epoch - 1) {
				start = before.getKey();
				end = Math.max(end, before.getValue());
				this.ranges.remove(before.getKey());
			}
			final Map.Entry<Long, Long> after = this.ranges.higherEntry(epoch);
			if (after != null && after.getKey() == end + 1) {
				end = after.getValue();
				this.ranges.remove(after.getKey());
			}
			this.ranges.put(start, end);
		}

		@Override
		public synchronized boolean contains(final long epoch) {
			final Map.Entry<Long, Long> range = this.ranges.floorEntry(epoch);
			return range != null && range.getValue() >= epoch;
		}

		@Override
		public synchronized String toString() {
			final StringBuilder sb = new StringBuilder("[");
			for (final Map.Entry<Long, Long> range : this.ranges.entrySet()) {
				if (sb.length() > 1) {
					sb.append(", ");
				}
				sb.append(range.getKey()).append('-').append(range.getValue());
			}
			return sb.append(']').toString();
		}
	}

	/**
	 * A node of the history.
	 *
	 * @param <V> the type of the version
	 */
	public static class VersionNode<V extends IVersion> implements IVersionNode<V, VersionNode<V>>, IHistoryNode {

		/** The version is visible. */
		protected static final int ALIVE = 0;
		/** The release of the version waits for its marks to be removed. */
		protected static final int RELEASE_PENDING = 1;
		/** The version is released and waits for the next compression. */
		protected static final int RELEASED = 2;
		/** The version is discarded. */
		protected static final int DISCARDED = 3;

		/** The version. */
		protected final V version;

		/** The id of the epoch of the version. */
		protected final long epochId;

		/** The branch of the version. */
		protected final String branch;

		/** The parent branch of the branch of the version. */
		protected final String parentBranch;

		/** The previous node. */
		protected volatile VersionNode<V> previous;

		/** The stage of the version. */
		protected volatile int state = ALIVE;

		/** Whether the version was discarded by force. */
		protected volatile boolean forced;

		/**
		 * Constructor.
		 *
		 * @param version the version
		 * @param previous the previous node
		 * @param parentBranch the parent branch of the branch of the version
		 */
		public VersionNode(final V version, final VersionNode<V> previous, final String parentBranch) {
			this.version = version;
			this.epochId = version.getEpochId();
			this.branch = version.getEpoch().getBranch();
			this.previous = previous;
			this.parentBranch = parentBranch;
		}

		/**
		 * @return {@code true} if the version is visible or waits for its marks to be removed
		 */
		protected boolean isKept() {
			final int s = this.state;
			return s == ALIVE || s == RELEASE_PENDING;
		}

		@Override
		public V getVersion() {
			return isKept() ? this.version : null;
		}

		@Override
		public VersionNode<V> getPrevious() {
			return this.previous;
		}

		@Override
		public IHistoryNode getHistoryNode() {
			return this;
		}

		@Override
		public IEpoch getEpoch() {
			return this.version.getEpoch();
		}

		@Override
		public String getBranch() {
			return this.branch;
		}

		@Override
		public String getParentBranch() {
			return this.parentBranch;
		}

		@Override
		public String toString() {
			return this.version.getEpoch().toHumanString() + (isKept() ? "" : " (released)");
		}
	}

}
