package com.selsaren.multiversion.impl;

import com.selsaren.jmx.JmxOperation;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHasId;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IHistoryNode;
import com.selsaren.multiversion.INodeProcedure;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.IVersionNode;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.UnknownEpochException;
import com.selsaren.trove.impl.QLongSet;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.fwk.util.impl.TruePredicate;

import gnu.trove.set.TLongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Predicate;

/**
 * Base class for {@link IVersionHistory version history}s using a linked list of nodes.
 *
 * @param <V> type of the versions
 * @param <N> type of the nodes of the history
 */
public abstract class ALinkedVersionHistory<V extends IVersion, N extends IVersionNode<V, N>>
		implements IVersionHistory<V> {

	/** The most recent node of the history. */
	protected volatile N head;

	/**
	 * Set once by close() and never reset. After that, a reader that finds an empty head throws
	 * IllegalStateException instead of returning null.
	 */
	protected volatile boolean closed = false;

	/** The available branches, mapped to their information. */
	protected final ConcurrentMap<String, IBranchInfo> branches;

	/**
	 * The multi-version the history is attached to. It can be the TM, a cube, a slice, etc.
	 */
	protected final Object multiVersion;

	/** String containing the multi-version identifier. */
	protected final String multiVersionId;

	/** List of branches that need to be dropped. */
	protected final BlockingQueue<String> branchesToDrop;

	/**
	 * Lock held in write mode while a version is recorded.
	 * <p>
	 * {@link #getHeads()} first reads the branches metadata optimistically and validates the read with this lock. If
	 * the validation fails, the read is done again while holding the read lock.
	 */
	protected final StampedLock branchHeadsLock = new StampedLock();

	/**
	 * getHeads() makes this many optimistic attempts. The attempt whose index equals this value
	 * takes the read lock, so with 1 there is one optimistic try, then one locked try.
	 */
	protected static final int READ_HEADS_WO_LOCK_MAX_ATTEMPTS = 1;

	/**
	 * Constructor.
	 *
	 * @param multiVersion multi-version the history is attached to. It can be the TM, a cube, a slice, etc.
	 * @param head the first version to register in the history
	 */
	protected ALinkedVersionHistory(final Object multiVersion, final V head) {
		this(multiVersion);
		this.branches.put(head.getEpoch().getBranch(), createBranchInfo(head));
		this.head = createNode(head, null, IEpoch.MASTER_BRANCH_NAME);
	}

	/**
	 * Constructor.
	 *
	 * @param multiVersion multi-version the history is attached to. It can be the TM, a cube, a slice, etc.
	 */
	protected ALinkedVersionHistory(final Object multiVersion) {
		if (null == multiVersion) {
			throw new IllegalArgumentException("The multi-version object must not be null.");
		}
		this.multiVersion = multiVersion;
		// The id appears in error messages and toString(). Objects without IHasId fall back to
		// their own toString().
		if (multiVersion instanceof IHasId) {
			this.multiVersionId = ((IHasId) multiVersion).getId();
		} else {
			this.multiVersionId = multiVersion.toString();
		}

		this.branchesToDrop = new LinkedBlockingQueue<>();
		this.branches = new ConcurrentHashMap<>();
	}

	/**
	 * Creates a node of the history.
	 *
	 * @param version the version held by the node
	 * @param previous the previous node, or null
	 * @param parentBranch the parent branch of the version's branch
	 * @return the new node
	 */
	protected abstract N createNode(V version, N previous, String parentBranch);

	/**
	 * @return The last recorded epoch in the history, whatever branch.
	 */
	protected V getMostRecentVersion() {
		return doGetHead(null, true);
	}

	/**
	 * @return The latest version of a branch, i.e. the version with highest epoch on this branch, or null if the
	 * history is empty.
	 * @throws UnknownBranchException if the branch does not yet exist, or was discarded.
	 */
	@Override
	public V getHead(final String branch) {
		return doGetHead(branch, false);
	}

	/**
	 * With a null branch, the search is retried until some version is returned. With a named
	 * branch, it keeps searching while the branch is still registered, then throws
	 * UnknownBranchException. Either search throws IllegalStateException once the history is closed.
	 */
	protected V doGetHead(final String branch, final boolean allowShadow) {
		// An empty head means either a closed history, which throws, or a history with no version
		// yet, which returns null.
		if (this.head == null) {
			ensureNotClosed();
			return null;
		}
		if (null == branch) {
			/*
			 * If no branch is specified, find the first version, whatever branch.
			 */
			V v;
			do {
				v = findFirst(TruePredicate.get(), allowShadow);
				if (null == v) {
					ensureNotClosed();
				}
			} while (null == v);
			return v;
		} else {
			final Predicate<IHistoryNode> p = new BranchPredicate(branch);
			V v;
			do {
				v = findFirst(p, allowShadow);
				if (null != v) {
					return v;
				}
				ensureNotClosed();
			} while (branches.containsKey(branch));
			throw new UnknownBranchException("There is no branch \"{0}\". Its versions may have been abandoned or never have existed.", branch);
		}

	}

	/**
	 * Ensure that the history was not closed.
	 * 
	 * @throws IllegalStateException if the history is closed.
	 */
	protected void ensureNotClosed() throws IllegalStateException {
		if (this.closed) {
			throw new IllegalStateException(String.format("The history for %s was closed", getMultiVersionId()));
		}
	}

	@Override
	public Map<String, IHeadInfo<V>> getHeads() {
		/*
		 * The first attempt reads the heads with an optimistic read. If a version was recorded in the meantime, the
		 * validation fails and the heads are read again while holding the read lock.
		 */

		for (int attempt = 0; ; ++attempt) {
			long stamp;
			// Last attempt: take the real read lock so that record() cannot interleave. This
			// result is returned without validation.
			if (attempt == READ_HEADS_WO_LOCK_MAX_ATTEMPTS /* last attempt */) {
				stamp = this.branchHeadsLock.readLock();
			} else {
				// If the write lock is held, this stamp does not validate, so the optimistic
				// result is thrown away.
				stamp = this.branchHeadsLock.tryOptimisticRead();
			}
			try {
				class HeadProcedure implements IVersionProcedure<V> {
					V head;
					final Set<String> remaining;
					final Map<String, IHeadInfo<V>> headsInfo;

					public HeadProcedure(final Set<String> existingBranches) {
						this.remaining = new HashSet<>(existingBranches);
						this.headsInfo = new HashMap<>(existingBranches.size());
					}

					@Override
					public boolean execute(final V version) {
						// Versions are visited newest first, so the first one met is the most
						// recent overall.
						if (this.head == null) {
							this.head = version;
						}
						final String branch = version.getEpoch().getBranch();
						// Only the first, most recent, version met per branch becomes its head.
						// Later versions of the same branch, and branches not in the snapshot, are
						// skipped.
						if (!this.remaining.remove(branch)) {
							return true;
						}

						final IBranchInfo info = ALinkedVersionHistory.this.branches.get(branch);
						// The branch was removed after the key snapshot was taken, so stop rather
						// than report a head without branch info.
						if (info == null) {
							// The history may be getting modified, stop here
							return false;
						}
						this.headsInfo.put(branch, new HeadInfo<V>(version, info.getParentBranch()));

						// Stop walking once every branch in the snapshot has a head.
						return !this.remaining.isEmpty();
					}

					V get() {
						return this.head;
					}
				}

				HeadProcedure proc;
				// If no version at all was met, the walk ran over nodes being released and is
				// redone.
				while (true) {
					/*
					 * Capture the versions and metadata until at least one version was met.
					 */
					ensureNotClosed();
					// The branch key set is copied when the procedure is built, which fixes the
					// set of branches expected for this pass.
					this.forEachVersion(proc = new HeadProcedure(this.branches.keySet()));
					if (proc.get() != null) {
						break;
					}
				}

				// A stamp that still validates means no version was recorded during the reads.
				if (attempt == READ_HEADS_WO_LOCK_MAX_ATTEMPTS /* last attempt */ || this.branchHeadsLock.validate(stamp)) {
					/*
					 * Either validation succeeded or we held a read lock.
					 */
					final Map<String, IHeadInfo<V>> headsInfo = proc.headsInfo;
					assert null == this.head || !headsInfo.isEmpty();
					return headsInfo;
				}
				/*
				 * validation failed, retry
				 */
			} finally {
				// Only the read lock needs unlocking. Optimistic stamps hold nothing.
				if (attempt == READ_HEADS_WO_LOCK_MAX_ATTEMPTS /* last attempt */) {
					this.branchHeadsLock.unlockRead(stamp);
				}
			}
		}
	}

	/**
	 * Return the first version from the history satisfying the predicate.
	 *
	 * @param predicate the predicate the history node must satisfy
	 *
	 * @return the first matching input.
	 */
	protected V findFirst(final Predicate<IHistoryNode> predicate) {
		return findFirst(predicate, false);
	}

	/**
	 * Return the first version from the history satisfying the predicate.
	 * <p>
	 * The history lock might not be acquired.
	 *
	 * @param predicate the predicate the history node must satisfy
	 * @param allowShadow Flag to return shadow versions.
	 *
	 * @return the first matching input.
	 */
	protected V findFirst(final Predicate<IHistoryNode> predicate, final boolean allowShadow) {
		/*
		 * The linked list is not a concurrent structure, so its nodes may be modified while iterating. If no version
		 * at all was met during an iteration, the iteration is retried from the head.
		 */

		boolean find = false; // At least one input was met in this version (different from null).
		// The walk is redone from the current head only when every node met had a null version. If
		// versions were met but none matched, null is returned.
		do {
			N current = this.head;
			if (current == null) {
				return null;
			}
			while (current != null) {
				final V v = current.getVersion();
				if (v != null) {
					find = true;
					// Shadow versions are skipped unless allowShadow is set.
					if (isVisible(v, allowShadow) && predicate.test(current.getHistoryNode())) {
						return v;
					}
				}
				current = current.getPrevious();
			}
		} while (!find);

		return null;
	}

	@Override
	public V getVersion(final String branch, final long epoch) throws AbandonedEpochException {

		// Returns the most recent non-shadow version of the branch whose epoch id is at most the
		// given one, bounds included.
		final V v = findFirst(new BeforeEpochPredicate(branch, epoch));
		if (null != v) {
			return v;
		}

		throw new AbandonedEpochException("No version is available at epoch {0}", epoch);
	}

	@Override
	public V getVersion(final String name) throws UnknownEpochException {
		final V v = findFirst(new EpochNamePredicate(name));
		if (null != v) {
			return v;
		}

		throw new UnknownEpochException(
				"There is no known recorded version with name \"{0}\". The version may have been abandoned or never have existed.",
				name);
	}

	@Override
	public V getExactVersion(final long epochId) throws UnknownEpochException {
		// Shadow versions count here, so any epoch still held in the history can be found.
		final V v = findFirst(new EpochPredicate(epochId), true);
		if (null != v) {
			return v;
		}

		// If the epoch is found nowhere, it means that it does not exist or it was already released
		throw new UnknownEpochException("No version is available at epoch {0}", epochId);
	}

	@Override
	public V getVersionByTime(final String branch, final long time) throws AbandonedEpochException, IllegalArgumentException {
		if(branch == null){
			throw new IllegalArgumentException("Branch is null.");
		}
		final V v = findFirst(new BeforeTimePredicate(branch, time));

		if (null != v) {
			return v;
		}

		throw new AbandonedEpochException("No version is available at time {0}.", time);
	}

	@Override
	public V getOldestVersion() {
		V v = getHead(null);
		N current = this.head;
		boolean find = false;
		if (current == null) {
			return null;
		}
		while (current != null) {
			final V version = current.getVersion();
			if (version != null) {
				find = true;
				v = version;
			}
			current = current.getPrevious();
		}
		return v;
	}

	@Override
	public void record(final V version) {
		if (version == null) {
			throw new NullPointerException("Cannot record a null version. id= " + this.multiVersionId);
		}

		final String branch = version.getEpoch().getBranch();

		// Holding the write lock makes every optimistic read in getHeads() fail validation while
		// the branch map and head change.
		final long stamp = this.branchHeadsLock.writeLock();
		try {
			final N head = this.head;
			if (null != head) {
				// The recorded version must be more recent than the current head
				final long epochId = version.getEpochId();
				// Recording the same instance again is allowed. Otherwise epoch ids must strictly
				// increase: with the head at epoch 5, recording 5 or 4 throws, and 6 is accepted.
				if (head.getVersion() != version && head.getVersion().getEpochId() >= epochId) {
					throw new IllegalStateException(
							"Trying to insert " + version + "(" + epochId + ") while the current head is " + head.getVersion() +
							'(' + head.getVersion().getEpochId() + ')');
				}
			}

			// Built before the put below, because it reads the branch's previous info.
			final IBranchInfo info = createBranchInfo(version);
			// Checked under the write lock, so nothing is added once close() has run.
			ensureNotClosed();
			// put returns null only for the first version of a branch.
			final boolean newBranch = this.branches.put(branch, info) == null;
			this.head = createNode(version, head, info.getParentBranch());
			// The hook is not called for the master branch.
			if (newBranch && !IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
				branchCreated(branch);
			}
		} finally {
			this.branchHeadsLock.unlockWrite(stamp);
		}

		/*
		 * Version is recorded, it is now safe to release the previous node if it holds a shadow version.
		 */
		final N prevNode = this.head.getPrevious();
		V prevVersion;
		if (prevNode != null && (prevVersion = prevNode.getVersion()) != null && prevVersion.getEpoch().isShadow()) {
			this.release(prevNode);
		}

		/*
		 * Branches may have been queued for dropping while they still had shadow versions on them.
		 * If this was the case, try to really release them.
		 */
		if (!this.branchesToDrop.isEmpty()) {
			List<String> toDrop = new LinkedList<>();
			this.branchesToDrop.drainTo(toDrop);
			for (final String b : toDrop) {
				// The branch that just received a version is not released here.
				if (!b.equals(branch)) {
					this.releaseBranch(b);
				}
			}
		}
	}

	/**
	 * Compute the {@link IBranchInfo} object to associate with the branch of the provided input.
	 *
	 * @param version the version being recorded.
	 *
	 * @return Corresponding branch information
	 */
	protected IBranchInfo createBranchInfo(final V version) {
		final String branch = version.getEpoch().getBranch();
		final long end = version.getEpochId();

		final IBranchInfo prev = this.branches.get(branch); // Previously existing branch, or null.
		final IBranchInfo info;
		if (null == prev) {
			// A branch never starts with a shadow version.
			assert !version.getEpoch().isShadow() : version.getEpoch().getBranch() + ":" + version.getEpoch().getId();
			/*
			 * Created a new branch. Its fork point is the current head.
			 */
			if (null != this.head) {
				final IEpoch forkPoint = this.head.getVersion().getEpoch();
				// Example: the head is master at epoch 10, and branch "b" records its first
				// version at epoch 12. Fork point is 10, parent is master, and start, end and head
				// are all 12.
				info = new BranchInfo(branch, forkPoint.getId(), forkPoint.getBranch(), end, end, end);
			} else {
				// First version of the history
				info = new BranchInfo(branch, end);
			}
		} else {
			// A shadow version moves the end forward but keeps the previous head. With the
			// previous head at 12, a shadow at 13 gives end 13 and head 12.
			final long head = version.getEpoch().isShadow() ? prev.getHead() : end;
			// Continuing a branch.
			info = new BranchInfo(branch, prev.getForkPoint(), prev.getParentBranch(), prev.getStart(), end, head);
		}
		return info;
	}

	/**
	 * Release the resources associated to an epoch.
	 *
	 * @param node the node that has to be released
	 */
	protected abstract void release(N node);

	/**
	 * Discard the node (abstract method). Do not free resources except if node already released them.
	 *
	 * @param node node to discard
	 */
	protected abstract void discard(N node);

	@Override
	public void forEachVersion(final IVersionProcedure<? super V> procedure) {
		this.forEachVersion(procedure, false);
	}

	/**
	 * Visits versions newest to oldest. The walk stops when the procedure returns false, and is
	 * redone only if every node met had a null version.
	 */
	protected void forEachVersion(final IVersionProcedure<? super V> procedure, final boolean allowShadow) {
		boolean find = false; // At least one input was met in this version (different from null).
		do {
			N current = this.head;
			if (current == null) {
				return;
			}
			while (current != null) {
				final V version = current.getVersion();
				if (version != null) {
					find = true;
					if (isVisible(version, allowShadow) && !procedure.execute(version)) {
						break;
					}
				}
				current = current.getPrevious();
			}
		} while (!find);
	}

	/**
	 * The epoch range is inclusive. Because record() keeps epoch ids decreasing toward the tail,
	 * the walk stops at the first epoch below fromEpoch.
	 */
	protected void forEachNode(final INodeProcedure<? super N> procedure,
			final long fromEpoch,
			final long toEpoch,
			final boolean allowShadow) {
		boolean find = false; // At least one input was met in this version (different from null).
		do {
			N current = this.head;
			if (current == null) {
				return;
			}
			while (current != null) {
				final V version = current.getVersion();
				if (version != null) {
					find = true;
					final long epoch = version.getEpochId();
					if (epoch < fromEpoch) {
						break;
					} else if (epoch <= toEpoch && isVisible(version, allowShadow) && !procedure.execute(current)) {
						break;
					}
				}
				current = current.getPrevious();
			}
		} while (!find);
	}

	/**
	 * @return the multiVersionId
	 */
	@Override
	public String getMultiVersionId() {
		return this.multiVersionId;
	}

	@Override
	public long getCurrentEpoch() {
		return getMostRecentVersion().getEpochId();
	}

	@Override
	public long getOldestEpoch() {
		return getOldestVersion().getEpochId();
	}

	@Override
	public TLongSet getNotReleasedEpochs() {
		final TLongSet epochs = new QLongSet(-1L);
		// Shadow versions are included, since they are still held.
		forEachVersion((version) -> {
			epochs.add(version.getEpochId());
			return true;
		}, true);
		return epochs;
	}

	@Override
	public List<? extends IBranchInfo> getBranches() {
		// A copy, so later branch changes do not show in the returned list.
		return new ArrayList<>(this.branches.values());
	}

	/**
	 * Method called when a branch was created.
	 *
	 * @param branch branch.
	 */
	protected void branchCreated(final String branch) {

	}

	/**
	 * Method called when a branch was released.
	 *
	 * @param branch branch.
	 */
	protected void branchReleased(final String branch) {

	}

	@Override
	public void releaseBranch(final String branch) throws IllegalArgumentException {
		// The master branch can never be released.
		if (IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
			throw new IllegalArgumentException(MessageUtil.formMessage("Cannot drop the main branch: {0}", IEpoch.MASTER_BRANCH_NAME));
		}

		final IBranchInfo info = this.branches.get(branch);
		if (null != info) {
			this.releaseEpochs(branch, TruePredicate.get());
			// Epochs still in use may keep the branch registered. It is queued and retried when a
			// version of another branch is recorded.
			if (this.branches.containsKey(branch)) {
				/*
				 * The branch is still known: it is queued and another release is attempted when the next version
				 * is recorded.
				 */
				this.branchesToDrop.add(branch);
			}
		}
	}

	@Override
	public String getParentBranch(final String branch) {
		String parent = null;
		final IBranchInfo info = this.branches.get(branch);
		if (info != null) {
			parent = info.getParentBranch();
		} else {
			// The branch is no longer registered, so its parent is looked up on the most recent
			// node still carrying it. Null if none does.
			N node = this.head;
			while (node != null) {
				if (branch.equals(node.getHistoryNode().getBranch())) {
					parent = node.getHistoryNode().getParentBranch();
					break;
				}
				node = node.getPrevious();
			}
		}
		return parent;
	}

	@Override
	public void close() {
		if (this.closed) {
			return;
		}
		N node;
		final long stamp = this.branchHeadsLock.writeLock();
		try {
			// Set before the head is cleared, so readers that then see a null head throw instead of
			// reporting an empty history.
			this.closed = true;

			node = this.head;
			// Cleared first, so new walks see an empty history while the nodes are released.
			this.head = null;
		} finally {
			this.branchHeadsLock.unlockWrite(stamp);
		}
		while (node != null) {
			// Each node is released, then discarded, from newest to oldest.
			this.release(node);
			this.discard(node);

			node = node.getPrevious();
		}
	}

	/**
	 * @return the epochs not yet released, as a string.
	 */
	@JmxOperation(
			name = "getNotReleasedEpochs",
			desc = "Get the list of epochs in the version history (i.e. not yet released).",
			params = {})
	public String jmxGetNotReleasedEpochs() {
		return getNotReleasedEpochs().toString();
	}

	@Override
	public String toString() {
		return "Version History of [" + getMultiVersionId() + "]";
	}

	/**
	 * Predicate that makes sure the epoch belongs to the given branch.
	 */
	public static class BranchPredicate implements Predicate<IHistoryNode> {

		/** The searched branch. */
		protected final String branch;

		/**
		 * Constructor.
		 *
		 * @param branch the searched branch
		 */
		public BranchPredicate(final String branch) {
			super();
			this.branch = branch;
		}

		@Override
		public boolean test(final IHistoryNode epochNode) {
			return EpochUtil.belongsTo(epochNode.getEpoch(), this.branch);
		}
	}

	/**
	 * Predicate that makes sure the epoch belongs to the given branch and that it is before another epoch.
	 */
	public static class BeforeEpochPredicate extends BranchPredicate {

		/** The epoch that must not be passed. */
		protected final long epochId;

		/**
		 * Constructor.
		 *
		 * @param branch the branch it must be on
		 * @param epochId the epoch that must not be passed
		 */
		public BeforeEpochPredicate(final String branch, final long epochId) {
			super(branch);
			this.epochId = epochId;
		}

		@Override
		public boolean test(final IHistoryNode epochNode) {
			// The bound is inclusive: an epoch equal to epochId matches.
			return super.test(epochNode) && epochNode.getEpoch().getId() <= this.epochId;
		}
	}

	/**
	 * Predicate that makes sure the epoch belongs to the given branch and that it is not after some time.
	 */
	public static class BeforeTimePredicate extends BranchPredicate {

		/** The time that must not be passed. */
		protected final long time;

		/**
		 * Constructor.
		 *
		 * @param branch the branch it must be on
		 * @param time time that must not be passed
		 */
		public BeforeTimePredicate(final String branch, final long time) {
			super(branch);
			this.time = time;
		}

		@Override
		public boolean test(final IHistoryNode epochNode) {
			// The bound is inclusive: a timestamp equal to time matches.
			return super.test(epochNode) && epochNode.getEpoch().getTimestamp() <= this.time;
		}
	}

	/**
	 * Predicate matching a given epoch.
	 */
	protected static class EpochPredicate implements Predicate<IHistoryNode> {

		/** The searched epoch. */
		protected final long epochId;

		/**
		 * Constructor.
		 *
		 * @param epochId the searched epoch
		 */
		public EpochPredicate(final long epochId) {
			super();
			this.epochId = epochId;
		}

		@Override
		public boolean test(final IHistoryNode epochNode) {
			return epochNode.getEpoch().getId() == this.epochId;
		}
	}

	/**
	 * Predicate to search for an epoch with the given name.
	 */
	public static class EpochNamePredicate implements Predicate<IHistoryNode> {

		/** The name to search. Never null. */
		protected final String name;

		/**
		 * Constructor.
		 *
		 * @param name to search.
		 */
		public EpochNamePredicate(String name) {
			super();
			// Rejected at construction, so test() can call equals on name without a null check.
			this.name = Objects.requireNonNull(name, "Searched epoch name cannot be null.");
		}

		@Override
		public boolean test(final IHistoryNode historyNode) {
			return this.name.equals(historyNode.getEpoch().getName());
		}
	}

	private static boolean isVisible(final IVersion v, final boolean allowShadow) {
		// Non-shadow versions are always visible. Shadow ones only when allowShadow is set.
		return !v.getEpoch().isShadow() || allowShadow;
	}
}
