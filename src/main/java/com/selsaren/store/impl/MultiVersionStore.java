/*
 * Manages the multi-version state of a whole store, with each store version holding the most
 * recent version of every partition. A transaction context can be set only before any transaction
 * exists, and is then pushed to each existing partition. New transactions receive the current
 * base, the context and the shared partition lock. After a transaction prepares its commit, the
 * store adopts the transaction's base. createVersion then snapshots each partition's latest
 * version, except at epoch 0, which gets an empty version. commitNewLatest installs a version
 * built elsewhere, forwards each partition's slice, and checks that the name and the partition ids
 * stayed the same when the base was replaced. Compression and trigger registration delegate to the
 * base.
 */
package com.selsaren.store.impl;

import com.ixdaro.concurrent.locks.impl.NonReentrantLock;
import com.ixdaro.store.IInternalStorePartitionVersion;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AAsyncTransactionalMultiVersion;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.store.IDatastoreTransactionContext;
import com.selsaren.store.IInsertionTimeUpdateWhereInfo;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.transaction.DatastoreTransactionException;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Multi-version store implementation.
 * <p>
 * It is store partition based: each version of the store holds the most recent versions of its partitions.
 * The first epoch holds no partition version.
 *
 */
public class MultiVersionStore
		extends AAsyncTransactionalMultiVersion<StoreBase, StoreTransaction, StoreVersion>
		implements IMultiVersionStore, ICompressibleMultiVersion {
	/** Current transaction context */
	protected volatile IDatastoreTransactionContext transactionContext;
	/** Lock guarding access to the partitions */
	protected final Lock partitionLock = new NonReentrantLock();

	/**
	 * Constructor
	 *
	 * @param metadata {@link IStoreMetadata store schema metadata}
	 * @param storeInternals internal services provider for the store
	 */
	public MultiVersionStore(final IStoreMetadata metadata, StoreInternals storeInternals) {
		this(new StoreBase(metadata, storeInternals));
	}

	/**
	 * <b>for re-spawning only</b>
	 *
	 * @param base the existing {@link StoreBase}.
	 */
	public MultiVersionStore(final StoreBase base) {
		super(base);
	}

	@Override
	public StoreBase getBase() {
		return this.base;
	}

	@Override
	public IStoreMetadata getMetadata() {
		return this.base.getMetadata();
	}

	@Override
	public Lock getPartitionLock() {
		return this.partitionLock;
	}

	@Override
	public IDatastoreTransactionContext getTransactionContext() {
		return this.transactionContext;
	}

	@Override
	public void setTransactionContext(IDatastoreTransactionContext context) {
		// The context is accepted only when no transaction exists and none is set yet. If a
		// context is already set, the "replace" error wins even while a transaction is running.
		if (getTransaction() == null && this.transactionContext == null) {
			this.transactionContext = context;
			// The bound is inclusive of the max partition id; ids without a partition are null and
			// are skipped.
			for (int i = 0; i <= this.base.getMaxPartitionId(); i++) {
				final IMultiVersionStorePartition partition = this.base.getPartition(i);
				if (partition != null) {
					partition.setTransactionContext(context);
				}
			}
		} else if (this.transactionContext != null) {
			throw new IllegalStateException(
					"Cannot replace an existing transaction context: " + getMetadata().getName());
		} else {
			throw new IllegalStateException(
					"Cannot set a transaction context once the transaction started: " +
					getMetadata().getName());
		}
	}

	@Override
	public void unsetTransactionContext() throws IllegalStateException {
		// Unsetting when no context is set throws, so calling unset twice in a row fails on the
		// second call.
		if (this.transactionContext != null) {
			this.transactionContext = null;
			for (int i = 0; i <= this.base.getMaxPartitionId(); i++) {
				final IMultiVersionStorePartition partition = this.base.getPartition(i);
				if (partition != null) {
					partition.unsetTransactionContext();
				}
			}
		} else {
			throw new IllegalStateException("No context defined for " + this);
		}
	}

	/**
	 * Compresses the data in the store.
	 *
	 * @param destroyOnly if we should only destroy memory without compressing it, or allow reallocations
	 * @return tasks for each NUMA node.
	 */
	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		return this.base.compress(destroyOnly);
	}

	@Override
	protected StoreTransaction createNewTransaction() {
		return new StoreTransaction(this.base, this.transactionContext, this.partitionLock);
	}

	@Override
	protected void afterTransactionPrepareCommit(StoreTransaction transaction, IEpoch epoch) {
		super.afterTransactionPrepareCommit(transaction, epoch);

		// The transaction may carry a different base than the store; the store switches to it so
		// later versions and transactions use it.
		final StoreBase s = transaction.base;
		if (this.base != s) {
			this.base = s;
		}
	}

	@Override
	protected StoreVersion createVersion(final IEpoch epoch, final StoreTransaction transaction) {
		// Epoch 0 is created without a transaction and holds no partition version, as the class
		// contract states.
		if (epoch.getId() == 0l) {
			assert null == transaction : this.base.getMetadata().getName();
			return new StoreVersion(epoch, this.base, new IInternalStorePartitionVersion[] {});
		}

		final MultiVersionStorePartition[] partitions = transaction.partitions;
		// The array is sized so that the index equals the partition id. For example, partitions 0
		// and 3 give a length of 4, with slots 1 and 2 left null.
		final int numPartitions = transaction.getMaxPartitionId() + 1;
		final IInternalStorePartitionVersion[] partVersions = new IInternalStorePartitionVersion[numPartitions];

		for (int i = 0; i < numPartitions; i++) {
			final MultiVersionStorePartition partition = partitions[i];
			if (partition != null) {
				partVersions[i] = partition.getMostRecentVersion();
			}
		}

		return new StoreVersion(epoch, this.base, partVersions);
	}

	/** Destroys all the partitions of the store and waits for completion. */
	@Override
	public void destroy() {
		final CompletionSync sync = new CompletionSync();
		// Each partition's destroy runnable is registered with the ActiveCollector rather than run
		// here; sync.invoke then waits for all submitted actions.
		this.base.submitForEachPartition(sync, DESTROY_PARTITION_ACTION);
		sync.invoke();
	}


	public void commitNewLatest(IStoreVersion version) {
		final StoreVersion latestVersion = (StoreVersion) version;

		final StoreBase oldBase = this.base;
		this.base = latestVersion.getBase();
		// The store's latest version is set before the partitions receive their slices of it.
		setLatest(latestVersion);

		for (final MultiVersionStorePartition partition : this.base.partitions) {
			if (partition != null) {
				// Slices are looked up by partition id, so the version's array must cover every
				// partition id present in the new base.
				final IInternalStorePartitionVersion storePartitionVersion =
						latestVersion.storePartitionVersions[partition.getPartitionId()];
				partition.commitNewLatest(storePartitionVersion);
			}
		}

		// Consistency is checked only when the base object was replaced. If a check fails, it
		// throws after the new latest version and the partition commits are already in place.
		if (oldBase != this.base) {
			checkConsistencyAfterChanges(oldBase, this.base);
		}
	}

	/** Checks basic consistency invariants after transaction base changes (name and partitions) */
	private void checkConsistencyAfterChanges(StoreBase oldBase, StoreBase newBase) {
		checkNameAfterChanges(oldBase, newBase);
		checkPartitionsAfterChanges(oldBase, newBase);
	}

	/** Checks that the store names have not changed */
	private void checkNameAfterChanges(StoreBase oldBase, StoreBase newBase) {
		final String oldName = oldBase.getMetadata().getName();
		final String newName = newBase.getMetadata().getName();
		// Objects.equals treats two null names as equal, so that case passes.
		if (!Objects.equals(oldName, newName)) {
			throw new IllegalStateException("Store name has changed: " + oldName + " -> " + newName);
		}
	}

	/** Checks that partitions have not changed */
	private void checkPartitionsAfterChanges(StoreBase oldBase, StoreBase newBase) {
		final Set<Integer> existingPartitions = Stream.of(oldBase.partitions)
				.filter(Objects::nonNull)
				.map(MultiVersionStorePartition::getPartitionId)
				.collect(Collectors.toSet());
		final Set<Integer> newPartitions = Stream.of(newBase.partitions)
				.filter(Objects::nonNull)
				.map(MultiVersionStorePartition::getPartitionId)
				.collect(Collectors.toSet());
		// Only the sets of ids are compared, not the partition objects. For example, old {0, 1}
		// against new {0, 2} throws, while a partition object replaced under the same id passes.
		if (!existingPartitions.equals(newPartitions)) {
			throw new IllegalStateException(String.format(
					"Missing partitions for %s: %s -> %s",
					oldBase.getMetadata().getName(),
					existingPartitions,
					newPartitions));
		}
	}

	protected static final StoreBase.IPartitionAction DESTROY_PARTITION_ACTION = new DestroyPartitionAction();

	/**
	 * Partitions without an open transaction are skipped, and the completer is passed to the flush
	 * unchanged.
	 */
	protected static final StoreBase.IPartitionAction FLUSH_PARTITION_ACTION_NON_BLOCKING = (completer, target) -> {
		final IStorePartitionTransaction t = target.getTransaction();
		if (null != t) {
			t.flushPartitionNonBlocking(completer);
		}
	};

	/**
	 * Implementation of {@link StoreBase.IPartitionAction} committing each target partition at the given epoch.
	 *
	 */
	protected static class CommitPartitionAction implements StoreBase.IPartitionAction {

		protected final IEpoch epoch;

		protected CommitPartitionAction(final IEpoch epoch) {
			this.epoch = epoch;
		}

		@Override
		public void run(CountedCompleter<?> completer, final MultiVersionStorePartition target) {
			// Every target partition is committed at the same epoch given at construction.
			target.commit(this.epoch);
		}
	}

	/**
	 * Implementation of {@link StoreBase.IPartitionAction} destroying each target partition.
	 *
	 */
	protected static class DestroyPartitionAction implements StoreBase.IPartitionAction {

		@Override
		public void run(CountedCompleter<?> completer, final MultiVersionStorePartition target) {
			// The destroy runnable is handed to the shared collector instead of being run on this
			// thread.
			ActiveCollector.INSTANCE.register(target.destroy());
		}

	}

	@Override
	public void registerCommitTimeUpdateWhereTrigger(IUpdateWhereInfo triggerInfo) throws DatastoreTransactionException {
		this.base.registerCommitTimeUpdateWhereTrigger(triggerInfo);
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(IInsertionTimeUpdateWhereInfo triggerInfo)
			throws DatastoreTransactionException {
		this.base.registerInsertionTimeUpdateWhereTrigger(triggerInfo);
	}

	@Override
	public void unregisterUpdateWhereTrigger(String triggerName, boolean insertionTimeTrigger)
			throws DatastoreTransactionException {
		this.base.unregisterUpdateWhereTrigger(triggerName, insertionTimeTrigger);
	}

	@Override
	public List<IUpdateWhereInfo> getRegisteredTriggeredCommitTimeUpdateWhereInfos() {
		return this.base.getCommitTimeUpdateWhereTriggers();
	}

	@Override
	public List<IInsertionTimeUpdateWhereInfo> getRegisteredTriggeredInsertionTimeUpdateWhereInfos() {
		return this.base.getInsertionTimeUpdateWhereTriggers();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("MultiVersionStore [metadata=");
		builder.append(getMetadata());
		builder.append(']');
		return builder.toString();
	}

	@Override
	public void markInitialTransactionAsImpossible() {
		this.base.markInitialTransactionAsImpossible();
	}

	@Override
	public boolean isInitialTransactionPossible() {
		return this.base.isInitialTransactionPossible();
	}
}
