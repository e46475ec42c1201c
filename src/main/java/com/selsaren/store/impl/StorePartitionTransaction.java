package com.selsaren.store.impl;

import com.ixdaro.concurrent.locks.impl.NonReentrantLock;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.desc.IDuplicateKeyHandler;
import com.selsaren.desc.IStoreDescriptionBuilder;
import com.selsaren.index.IMultiVersionRecordIndex;
import com.selsaren.index.IMultiVersionSecondaryRecordIndex;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.index.ISecondaryRecordIndexTransaction;
import com.selsaren.index.IUniqueRecordIndexTransaction;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.plan.impl.MergingStorePartitionUpdate;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IDatastoreTransactionContext;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IRecordSetTransaction;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.TransactionType;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.KeyConstraintViolationException;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.locks.Lock;
import java.util.logging.Logger;

public class StorePartitionTransaction implements IStorePartitionTransaction {
    /** The default batch size */
    public static final int DEFAULT_BATCH_SIZE = 1024;
    /** The property name to configure the batch size */
    public static final String BATCH_SIZE_PROPERTY = "batchSize";

    /** Logger */
    protected static final Logger logger = MessagesDatastore.getLogger(StorePartitionTransaction.class);
    /** The partition this transaction will commit into */
    protected final MultiVersionStorePartition mvPartition;
    /** The immutable base upon which this transaction is built */
    protected volatile StorePartitionBase base;
    /** The parent transaction */
    protected final IStoreTransaction parentTransaction;
    /** The context in which the transaction takes place */
    protected final IDatastoreTransactionContext transactionContext;
    /** The mutable content the transaction is working on */
    protected volatile StorePartitionContent content;
    /** Mutable transaction-bound version of the record set */
    protected volatile IRecordSetTransaction records;
    /** Mutable transaction-bound versions of the concrete references */
    protected volatile List<IConcreteReferenceTransaction> concreteReferences;
    /** Mutable transaction-bound versions of the key-value indexes */
    protected volatile IUniqueRecordIndexTransaction[] uniqueIndexes;
    /** Mutable transaction-bound versions of the field-value indexes */
    protected volatile ISecondaryRecordIndexTransaction[] secondaryIndexes;
    /** The type of the transaction */
    protected final TransactionType type;
    /** Mutex for the creation of worker and initialization of fiels {@link #worker} */
    protected final Lock workerCreationLock = new NonReentrantLock();
    /** The worker for the transaction. */
    protected volatile StorePartitionWorker worker;
    /** Record of the update performed by the current transaction */
    protected final IStorePartitionUpdate impact;
    /** Buffer for lookups in keyindexes */
    protected final int[] keyBuffer;
    /** Colindexes of the elements in the key */
    protected final int[] keyFields;

    /**
	 * Transaction on a partition of a store with options for the update to execute
	 */
	public StorePartitionTransaction(
			MultiVersionStorePartition mvPartition,
			StorePartitionBase base,
			IStoreTransaction parentTransaction,
			TransactionType type,
			IDatastoreTransactionContext context) {
		this.mvPartition = mvPartition;
		this.base = base;
		this.parentTransaction = parentTransaction;
		this.impact = new MergingStorePartitionUpdate(base.getMetadata().getName(), base.getPartitionId());
		this.type = type;
		this.transactionContext = context;
		final StorePartitionContent content = base.content;
		if (content != null) {
			setContent(content);
			// The buffer has one int slot per key field. Both keyBuffer and keyFields stay null
			// when there is no content or no key index.
			this.keyBuffer = content.getKeyIndex()
					.map(index -> new int[index.getFieldPositions().length])
					.orElse(null);
			this.keyFields = content.getKeyIndex()
					.map(IMultiVersionRecordIndex::getFieldPositions)
					.orElse(null);
		} else {
			this.keyBuffer = null;
			this.keyFields = null;
		}

	}

	/**
	 * @return the parent datastore transaction.
	 */
	public IStoreTransaction getParentTransaction() {
		assert null != this.parentTransaction;
		return this.parentTransaction;
	}

    @Override
    public IDatastoreTransactionContext getContext() {
        return this.transactionContext;
    }

    /**
     * Reads the batch size for new workers from the store properties, defaulting to 1024. A
     * non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    protected int getBatchSize(StorePartitionBase base) {
        final String batchSizeProp = base.getStoreInternals()
                .getProperties()
                .getProperty(BATCH_SIZE_PROPERTY, String.valueOf(DEFAULT_BATCH_SIZE));
        return Integer.valueOf(batchSizeProp);
    }

    @Override
	public IStoreMetadata getStoreMetadata() {
		return this.base.getMetadata();
	}

	@Override
	public int getPartitionId() {
		return this.base.getPartitionId();
	}

	@Override
	public IStorePartitionUpdate getImpact() {
		return this.impact;
	}

	/**
	 * @return The records in the partition
	 */
	@Override
	public IRecordSetTransaction getRecords() {
		return this.records;
	}

	/**
	 * @param index
	 *            the index of the chosen concrete {@link IConcreteReferenceTransaction}
	 * @return the concrete reference {@link IConcreteReferenceTransaction} defined by the store
	 */
	@Override
	public IConcreteReferenceTransaction getConcreteReference(final int index) {
		return this.concreteReferences.get(index);
	}

	/**
	 * @return the number of concrete references defined by the store
	 */
	@Override
	public int getReferenceCount() {
		return this.concreteReferences.size();
	}

	/**
	 * @return the transaction-bound versions of the unique indexes
	 */
	@Override
	public IUniqueRecordIndexTransaction[] getUniqueIndexes() {
		return this.uniqueIndexes;
	}

	/**
	 * @return the transaction-bound versions of the secondary indexes
	 */
	@Override
	public ISecondaryRecordIndexTransaction[] getSecondaryIndexes() {
		return this.secondaryIndexes;
	}

	/**
	 * Returns the current {@link IMixedWorkloadPool} used to cap the execution of tasks parallelism.
	 * @return the current {@link IMixedWorkloadPool}
	 */
	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return this.base.mixedWorkloadPool;
	}

	@Override
	public void submitRecord(final IRecordReader record) {
		getOrCreateWorker().addRecord(record);
	}

	@Override
	public boolean submitRecordNonBlocking(IRecordReader record) {
		return getOrCreateWorker().addRecordNonBlocking(record);
	}

	@Override
	public void submitDeletion(final IRecordReader record) {
		getOrCreateWorker().removeRecord(record);
	}

	@Override
	public void submitDeleteWhere(final ICompiledQuery query) {
		getOrCreateWorker().removeWhere(query);
	}

	@Override
	public void submitUpdateWhere(final StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo) {
		getOrCreateWorker().updateWhere(updateWhereExecutionInfo);
	}

	protected void submitUpdateWhereNonBlocking(final StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo) {
		getOrCreateWorker().updateWhereNonBlocking(updateWhereExecutionInfo);
	}

	@Override
	public void submitRevertToVersion(IStorePartitionVersion targetVersion) {
		getOrCreateWorker().revertToVersion(targetVersion);
	}

	@Override
	public void submitTask(ForkJoinTask<?> task) {
		base.submitTask(task);
	}

	@Override
	public void addRecord(final IRecordReader record, final IStorePartitionUpdate update) {
	    // The fast fence is held for the whole add, index and reference update. Always releasing
	    // it in finally keeps a failed add from leaving it held.
	    final Object fence = acquireFence();
        try {
            unsafeAddRecord(record, update);
        } finally {
            releaseFence(fence);
        }
    }

    /**
     * Should not be called, should always enter a give lock context first.
     * @param record
     * @param update
     */
    protected void unsafeAddRecord(final IRecordReader record, final IStorePartitionUpdate update) {
		final StorePartitionContent content = this.content;
		final int previousRow;
		IRecordReader recordToAdd = record;
		// A negative keyIndexPosition marks an append-only partition. Records are always added as
		// new rows and never matched against earlier ones.
		if (content.keyIndexPosition < 0) {
			// Specific case : append-only partition => no index
			doAddRecord(recordToAdd, update, null, Integer.MAX_VALUE);
		} else {

			final IUniqueRecordIndexTransaction keyIndexTransaction = content.getUniqueIndexes()[content.keyIndexPosition].getOrCreateTransaction();

			transferKeyInBuffer(record);

			previousRow = keyIndexTransaction.getRow(keyBuffer);

			// Integer.MAX_VALUE means the key is not in the transaction's key index. Any other row
			// is a duplicate that the handler must resolve.
			if (previousRow != Integer.MAX_VALUE) {
				// If we have a duplicate record, we delegate the choice to the duplicate key handler.
				recordToAdd = selectBetweenDuplicates(record, previousRow, content.getRecords().getMostRecentVersion().exists(previousRow));
				// If a null record is returned, we ignore the new record
				// if updateOnlyIfDiffereent is set to true, and if the records have the same content.
				if (recordToAdd == null) {
					return;
				}
			}

			// Perform the actual add
			doAddRecord(recordToAdd, update, keyIndexTransaction, previousRow);
		}
	}

	/**
	 * Compare duplicate key within the transaction. Records with equal keys may still be updated if they have been
	 * cleared in a previous transaction.
	 *
	 * @param record
	 * @param previousRow
	 * @param duplicateInDatastore <code>true</code> if the previousRow of the previousRecord is still present in the
	 *                             datastore.
	 * @return the selected record to add.
	 */
	protected IRecordReader selectBetweenDuplicates(IRecordReader record, int previousRow, boolean duplicateInDatastore) {
		final IDuplicateKeyHandler duplicateKeyHandler = this.base.getStoreInternals().getDuplicateKeyHandler();
		final IRecordReader previousRecord = getRecords().read(previousRow);
		final int[] keyFields = base.getContent().getKeyIndex().get().getFieldPositions();
		IRecordReader recordToAdd;
		// The key already exists in the datastore. An identical replacement is dropped only when
		// the store is configured with updateOnlyIfDifferent.
		if (duplicateInDatastore) {
			// Case Update -> Pre-update verification
			recordToAdd = duplicateKeyHandler.selectDuplicateKeyInDatastore(
					record, previousRecord, getStoreMetadata(), this.base.getStoreInternals().getDictionaryProvider(), keyFields, getPartitionId());
			// Check if the update is only performed on different values.
			if (recordToAdd != null
					&& getStoreMetadata().updateOnlyIfDifferent()
					&& Records.sameContent(recordToAdd, previousRecord)) {
				return null;
			}
		} else {
			// Case Store -> Pre-store verification
			recordToAdd = duplicateKeyHandler.selectDuplicateKeyWithinTransaction(
					record, previousRecord, getStoreMetadata(), this.base.getStoreInternals().getDictionaryProvider(), keyFields, getPartitionId());
			// Check if the store is only performed on different values.
			if (recordToAdd != null
					&& Records.sameContent(recordToAdd, previousRecord)) {
				return null;
			}
		}
		return recordToAdd;
	}

	/**
	 * Actual call to the implementation of the record adding.
	 * @param recordToAdd
	 * @param update
	 * @param keyIndexTransaction
	 * @param previousRow
	 */
	protected void doAddRecord(IRecordReader recordToAdd, IStorePartitionUpdate update, IUniqueRecordIndexTransaction keyIndexTransaction, int previousRow) throws IxdaRoRuntimeException {
		// Add the record to the record set
		final int row = this.records.add(recordToAdd);
		if (row == Integer.MAX_VALUE) {
			throw new IxdaRoRuntimeException("Partition capacity exceeded, cannot add record.");
		}
		if (keyIndexTransaction != null) {
			// Indexing the key returns the row that held the key before. It must match the row
			// found by the lookup in unsafeAddRecord, since keyBuffer still holds the same key.
			final int otherPreviousRow = keyIndexTransaction.index(keyBuffer, row);
			assert (otherPreviousRow == previousRow) : otherPreviousRow + " <> " + previousRow;
		}
		// The previous row is deleted before the field indexes are updated because
		// addRecordFieldIndexesAndReferences reads the replaced record through readDeleted, which
		// expects that row to be deleted already.
		if (previousRow != Integer.MAX_VALUE) {
			// UPDATE
			this.records.delete(previousRow);
			addRecordFieldIndexesAndReferences(recordToAdd, row, previousRow);
			if (update != null) {
				update.recordUpdated(previousRow, row);
			}
		} else {
			// ADD
			addRecordFieldIndexesAndReferences(recordToAdd, row, Integer.MAX_VALUE);
			if (update != null) {
				update.recordAdded(row);
			}
		}
	}

	/**
	 * Copies the record's key fields into the shared keyBuffer, in key-index order. This requires
	 * a key index, since keyBuffer and keyFields are null otherwise. The buffer is reused by every
	 * call, so its content is valid only until the next call.
	 */
	protected void transferKeyInBuffer(final IRecordReader record) {
		final int[] keyFields = this.keyFields;
		final int lgth = keyFields.length;
		final int[] buffer = this.keyBuffer;
		for (int i = 0; i < lgth; i++) {
			buffer[i] = record.readInt(keyFields[i]);
		}
	}

    protected void addRecordFieldIndexesAndReferences(
            final IRecordReader record, final int row, final int previousRow) {
        final StorePartitionContent content = this.content;
        // Null only when previousRow is Integer.MAX_VALUE, meaning a plain add. The assertion
        // below checks that an update always finds the replaced record.
        final IRecordReader previousRecord = previousRow != Integer.MAX_VALUE
                ? content.getRecords().getTransaction().readDeleted(previousRow)
                : null;
        assert previousRow == Integer.MAX_VALUE || previousRecord != null;
        for (final IMultiVersionUniqueRecordIndex fieldIndex : content.getOtherUniqueIndexes()) {
            final IUniqueRecordIndexTransaction trans = fieldIndex.getOrCreateTransaction();
            // index returns the row that already held this value, or Integer.MAX_VALUE if none.
            final int otherPreviousRow = trans.index(record, row);
            // The value is new for this index, but an update leaves the replaced record's old
            // value behind, so it is removed. When otherPreviousRow equals previousRow, the value
            // did not change and the index already points to the new row.
            if (otherPreviousRow == Integer.MAX_VALUE && previousRow != Integer.MAX_VALUE) {
                // We are in UPDATE mode, we must remove the previous field from the index
                trans.remove(previousRecord);
            } else if (otherPreviousRow != previousRow) {
                // Gives a reference name as the extra cause when this index matches a reference
                // target, or null otherwise.
                IReferenceMetadata cause = this.findGuiltyReference(fieldIndex);
                throw new KeyConstraintViolationException(
                        /* duplicate = */     record,
                        /* clashingWith = */  content.getRecords().getTransaction().read(otherPreviousRow),
                        /* metadata = */      getStoreMetadata(),
                        /* dicProvider = */   base.getStoreInternals().getDictionaryProvider(),
                        /* keyFieldIdx = */   fieldIndex.getFieldPositions(),
                        getPartitionId(),
                            /* extraCause = */    cause == null ? null : cause.getName()
                );
            }
        }
        for (final IMultiVersionSecondaryRecordIndex fieldIndex : content.getSecondaryIndexes()) {
			final ISecondaryRecordIndexTransaction trans = fieldIndex.getOrCreateTransaction();
            if (previousRow != Integer.MAX_VALUE) {
				trans.remove(previousRecord, previousRow);
			}
			trans.index(record, row);
		}
		// Transfer the update to the concrete references
		for (final IConcreteReferenceTransaction concreteRefTx : this.concreteReferences) {
			concreteRefTx.ownerUpdated(record, row);
		}
	}

    /**
     * Retrieve the reference, if it exists, that caused the index violation.
     * @param guiltyFieldIndex
     * @return the {@link IReferenceMetadata} that points to the store and fields defined in {@code metadata} ;
     * null otherwise.
     */
    protected IReferenceMetadata findGuiltyReference(IMultiVersionUniqueRecordIndex guiltyFieldIndex) {
        final String guiltyStoreName = getStoreMetadata().getName();
        final List<IMultiVersionStore> possibleReferenceOwners = this.transactionContext.getReferencingStores(guiltyStoreName);
        // The match uses Arrays.equals, so the reference must target exactly these field positions
        // in the same order. Returns null when no referencing store declares such a reference.
        final int[] guiltyFieldPositions = guiltyFieldIndex.getFieldPositions();
        final Optional<IReferenceMetadata> guiltyRef = possibleReferenceOwners.stream()
                .map(IMultiVersionStore::getMetadata)
                .map(IStoreMetadata::getReferencesMetadata)
                .flatMap(Collection::stream)
                .filter(m -> m.getTargetStoreName().equals(guiltyStoreName)
                        && Arrays.equals(m.getTargetFieldPositions(), guiltyFieldPositions))
                .findAny();
        return guiltyRef.orElse(null);
    }

    protected void deleteRecordFieldIndexes(IRecordReader record, int row) {
		deleteRecordUniqueFieldIndexes(record);
		for (final IMultiVersionSecondaryRecordIndex fieldIndex : this.base.getContent().getSecondaryIndexes()) {
			fieldIndex.getOrCreateTransaction().remove(record, row);
		}
	}

    protected void deleteRecordUniqueFieldIndexes(IRecordReader record) {
        for (final IMultiVersionUniqueRecordIndex fieldIndex : this.base.getContent().getOtherUniqueIndexes()) {
            fieldIndex.getOrCreateTransaction().remove(record);
        }
    }

    @Override
    public void deleteRecord(final IRecordReader record, final IStorePartitionUpdate update) {
        if (this.base.getContent().keyIndexPosition < 0) {
            throw new UnsupportedOperationException("Deletions are not supported in append-only partitions. " + this);
        } else {
            // The key goes into the shared keyBuffer, which is then passed as the lookup point to
            // the fenced delete.
            transferKeyInBuffer(record);
            this.deleteRecord(this.keyBuffer, update);
        }
    }

    protected void deleteRecord(final int[] point, final IStorePartitionUpdate update) {
        final Object fence = acquireFence();
        try {
            unsafeDeleteRecord(point, update);
        } finally {
            releaseFence(fence);
        }
    }

    @Override
	public void deleteRecord(int row, IRecordReader record, IStorePartitionUpdate update) {
        final Object fence = acquireFence();
        try {
            unsafeDeleteRecord(row, record, update);
        } finally {
            releaseFence(fence);
        }
    }

    /**
     * Simply delegates to {@link ActiveCollector#acquireFastFence()}.
     */
    protected Object acquireFence() {
        return ActiveCollector.acquireFastFence();
    }

    /**
     * Simply delegates to {@link ActiveCollector#releaseFastFence(Object)}.
     *
     * @see #acquireFence()
     */
    protected void releaseFence(Object fence) {
        ActiveCollector.releaseFastFence(fence);
    }

    protected void unsafeDeleteRecord(int row, IRecordReader record, IStorePartitionUpdate controlUpdate) {
		// Rows are deleted directly, without a key lookup, and the key index is cleared using the
		// key read from the given record. The record must therefore be the one stored at this row.
		this.records.delete(row);
		final StorePartitionContent content = this.base.getContent();
		if (content.keyIndexPosition >= 0) {
			// Transfer the deletion to the key index
			transferKeyInBuffer(record);
			final IMultiVersionUniqueRecordIndex keyIndex = content.getUniqueIndexes()[content.keyIndexPosition];
			keyIndex.getOrCreateTransaction().remove(keyBuffer);
		}
		// Transfer the deletion to the field indexes
		deleteRecordFieldIndexes(record, row);
		if (controlUpdate != null) {
			controlUpdate.recordDeleted(row);
		}
	}

	protected void unsafeDeleteRecord(final int[] point, final IStorePartitionUpdate update) {

		// Append-only partitions have no key index to resolve the point against.
		if (this.content.keyIndexPosition < 0) {
			throw new UnsupportedOperationException("Deletions are not supported in append-only partitions. " + this);
		}

		// Retrieve the key index
		final IMultiVersionUniqueRecordIndex keyIndex = this.content.getUniqueIndexes()[this.content.keyIndexPosition];

		// Get the key index of the current transaction
		final IUniqueRecordIndexTransaction keyIndexTransaction = keyIndex.getOrCreateTransaction();

		// Try to see if the given point exists in it
		final int row = keyIndexTransaction.getRow(point);

		if (row != Integer.MAX_VALUE) {

			// Get the record
			final IRecordReader previousRecord = this.records.read(row);

			// Delete the record itself
			this.records.delete(row);
			// Transfer the deletion to the key index
			keyIndexTransaction.remove(point);
			// Transfer the deletion to the field indexes
			deleteRecordFieldIndexes(previousRecord, row);
			// Transfer the deletion to the store update
			if (update != null) {
				update.recordDeleted(row);
			}

		} else {
			// This key is unknown in the key index
			onRemoveUnknownKey(
					this.base.getStoreInternals(),
					point.clone(),
					getStoreMetadata(),
					this.base.getStoreInternals().getDictionaryProvider(),
					keyIndex.getFieldPositions(),
					getPartitionId());
		}
	}

	protected static void onRemoveUnknownKey(
			StoreInternals internals,
			int[] dictionarizedIndexValue,
			IStoreMetadata storeMetadata,
			IDictionaryProvider dictionaryProvider,
			int[] uniqueIndexFields,
			int partitionId) {

		// A missing listener means deleting an unknown key is silently ignored.
		final IStoreDescriptionBuilder.IRemoveUnknownKeyListener l = internals.getRemoveUnknownKeyListener();
		if (l != null) {
			l.onRemoveUnknownKey(
					dictionarizedIndexValue,
					storeMetadata,
					dictionaryProvider,
					uniqueIndexFields,
					partitionId);
		}
	}

	@Override
	public void deleteWhere(ICursor c, final IStorePartitionUpdate update) {
		final Optional<IMultiVersionUniqueRecordIndex> keyIndex = this.base.getContent().getKeyIndex();
		IUniqueRecordIndexTransaction keyTransaction = keyIndex.map(IMultiVersionUniqueRecordIndex::getOrCreateTransaction).orElse(null);

		// First pass: every matched row's secondary entries are removed before any record is
		// deleted, using the record as the cursor reads it.
		while (c.next()) {
			final IRecordReader r = c.getRecord();
			final int row = c.getCurrentRow();
			for (final IMultiVersionSecondaryRecordIndex fieldIndex : this.base.getContent().getSecondaryIndexes()) {
				fieldIndex.getOrCreateTransaction().remove(r, row);
			}
		}
		// Rewinding is required so the second pass visits the same rows again.
		c.rewind();

		// Second pass: each record is read from the record set before it is deleted, so its key
		// and unique values can still be removed from their indexes.
		while (c.next()) {
			final int row = c.getCurrentRow();
			// Get the record
			final IRecordReader previousRecord = this.records.read(row);

			// Delete the record itself
			this.records.delete(row);
			// Transfer the deletion to the key index
			if (keyTransaction != null) {
				transferKeyInBuffer(previousRecord);
				keyTransaction.remove(keyBuffer);
			}
			// Transfer the deletion to the field indexes
			deleteRecordUniqueFieldIndexes(previousRecord);
			// Transfer the deletion to the store update
			if (update != null) {
				update.recordDeleted(row);
			}
		}
	}

	@Override
	public void updateWhere(
			final StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo,
			final IStorePartitionUpdate storePartitionUpdate) {
		new StorePartitionUpdateWhereRunner(this.transactionContext, this, updateWhereExecutionInfo, storePartitionUpdate).run();
	}

	@Override
	public TransactionType getType() {
		return this.type;
	}

	@Override
	public void prepareCommit(final IEpoch epoch) {
		// Only checked when assertions are enabled. A worker that still has pending operations
		// would commit an incomplete state.
		assert ensureOperationsHaveBeenFlushed() : "There are some operations to be flushed on the partition "
				+ getPartitionId() + " of the store " + getStoreMetadata().getName() + " before committing.";
		// We only need to prepare the commit of the references, and the content.
		// Only these two parts are mutated.
		for (IMultiVersionConcreteReference reference : base.getReferences()) {
			// References are committed before the content.
			reference.commit(epoch);
		}
		final StorePartitionContent content = this.content;
		if (content != null) {
			content.commit(epoch);
		}
	}

	/**
	 * A worker that was never created has nothing to flush. Otherwise, a non-blocking flush
	 * request returning true means work was still pending.
	 */
	protected boolean ensureOperationsHaveBeenFlushed() {
		final StorePartitionWorker w = this.worker;
		if (w == null) {
			return true;
		} else {
			return !w.forceFlushPartitionNonBlocking(null);
		}
	}


	@Override
	public boolean flushPartitionNonBlocking(CountedCompleter<?> completer) {
        return getOrCreateWorker().forceFlushPartitionNonBlocking(completer);
    }

    @Override
    public void flushPartitionAndAwait() {
        final StorePartitionWorker w = this.worker;
        if (w == null) {
            return;
        }
        // The first call only checks whether a flush is pending. The second attaches a
        // CompletionSync, and invoke waits until that flush completes.
        if (w.forceFlushPartitionNonBlocking(null)) {
            CompletionSync sync = new CompletionSync();
            w.forceFlushPartitionNonBlocking(sync);
            sync.invoke();
        }
    }

    /**For committing the mutable state of the current transaction to the partition of the store
	 * note that we may have not received any request in this datastore transaction;
	 * in this case we still want to end up with a valid version of the partition of the store.
	 * @param epoch */
	@Override
	public void commit(final IEpoch epoch) {
		// This only publishes this transaction's content into the base. It runs even when no
		// request was received, so the partition still gets a valid version.
		updateBase();
	}

	protected void updateBase() {
		this.base.setContent(this.content);
	}

	@Override
	public boolean isEmpty() {
	    // Always reports non-empty, whatever was submitted.
	    return false;
    }

	@Override
	public boolean isPartitionEmpty() {
		// getTransaction is used instead of getOrCreateTransaction so this check never creates a
		// transaction. No transaction counts as not empty.
		final IRecordSetTransaction t = this.content.getRecords().getTransaction(); // doesn't create a useless
																					// transaction
		return t != null && t.isRecordSetStillEmptyAfterDrop();
	}

	@Override
	public void rollback() {
		// A dropped partition cannot be restored by rolling back content.
		if (this.mvPartition.isDropped()) {
			throw new IxdaRoRuntimeException("Unable to roll back the drop operation");
		}
		final StorePartitionContent content = this.content;
		// No content means nothing was mutated, so there is nothing to roll back.
		if (content == null) {
		    return;
		}
		// The worker is stopped before content is rolled back, so no queued operation writes into
		// the content while it is being reverted.
		stopWorker();
		content.rollback();
		for (IMultiVersionConcreteReference reference : base.getReferences()) {
			reference.rollback();
		}
	}

	protected void stopWorker() {
		if (this.worker != null) {
			this.worker.stopCompletion();
			this.worker = null;
		}
	}

	/**
	 * Double-checked creation: the volatile read avoids the lock once a worker exists, and the
	 * re-read under the lock stops two threads from each creating one.
	 */
	public StorePartitionWorker getOrCreateWorker() {
		StorePartitionWorker worker = this.worker;
		if (worker == null) {
			// Locking is needed because we have no guarantee that the distinct calls to each of the methods of the tx will
			// be made inside the same thread.
			this.workerCreationLock.lock();
			try {
				worker = this.worker;
				if(worker == null) {
					worker = createNewWorker();
					this.worker = worker;
				}
			} finally {
				this.workerCreationLock.unlock();
			}
		}
		return worker;
	}

    protected StorePartitionWorker createNewWorker() {
        return new StorePartitionWorker(this, this.type, getBatchSize(base));
    }

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName() + " [base=");
		builder.append(this.base);
		builder.append(']');
		return builder.toString();
	}

    /**
     * Binds one transaction per record set, unique index, secondary index and reference. Arrays
     * and lists keep the same positions as in the content and base.
     */
    public void setContent(final StorePartitionContent content) {
        this.content = content;

        this.records = content.getRecords().getOrCreateTransaction();

        final IMultiVersionUniqueRecordIndex[] mvUniqueIndexes = content.getUniqueIndexes();
        final int numUniqueIndexes = mvUniqueIndexes.length;
        final IUniqueRecordIndexTransaction[] uniqueIndexes =
                new IUniqueRecordIndexTransaction[numUniqueIndexes];
        for (int i = 0; i < numUniqueIndexes; ++i) {
            uniqueIndexes[i] = mvUniqueIndexes[i].getOrCreateTransaction();
        }
        this.uniqueIndexes = uniqueIndexes;

        final IMultiVersionSecondaryRecordIndex[] mvSecondaryIndexes = content.getSecondaryIndexes();
        final int numSecondaryIndexes = mvSecondaryIndexes.length;
        final ISecondaryRecordIndexTransaction[] secondaryIndexes =
                new ISecondaryRecordIndexTransaction[numSecondaryIndexes];
        for (int i = 0; i < numSecondaryIndexes; ++i) {
            secondaryIndexes[i] = mvSecondaryIndexes[i].getOrCreateTransaction();
        }
        this.secondaryIndexes = secondaryIndexes;

        final List<IMultiVersionConcreteReference> mvConcreteRefs = this.base.getReferences();
        final int numConcreteRefs = mvConcreteRefs.size();
        final List<IConcreteReferenceTransaction> concreteReferences = new ArrayList<>(numConcreteRefs);
        for (final IMultiVersionConcreteReference mvRef : mvConcreteRefs) {
            // A null reference keeps its slot as null so positions still match
            // base.getReferences(). getConcreteReference can therefore return null.
            concreteReferences.add(mvRef == null ? null : mvRef.getOrCreateTransaction());
        }
        this.concreteReferences = concreteReferences;
    }

    public StorePartitionBase getBase() {
        return base;
    }

    /**
     * @deprecated This method should not be accessed, use instead the transaction-bound record set
     * {@link StorePartitionTransaction#getRecords()}
     */
    @Deprecated
    public StorePartitionContent getContent() {
        return this.content;
    }

    /**
	 * Special implementation of {@link IStorePartitionUpdate} holding at most a single added and a single deleted row.
	 */
	protected static class StorePartitionSingleUpdate implements IStorePartitionUpdate {

		/** The name of the related store. */
		protected final String storeName;
		/** The identifier of the updated partition. */
		protected final int partitionId;

		protected int addedRow;

		protected int deletedRow;

		/**
		 * Constructor.
		 *
		 * @param storeName   See {@link #storeName}.
		 * @param partitionId See {@link #partitionId}.
		 */
		public StorePartitionSingleUpdate(final String storeName, final int partitionId) {
			this.storeName = storeName;
			this.partitionId = partitionId;
			// -1 marks a slot as unset. Each slot may be set once until reset, and assertions
			// check this.
			this.addedRow = -1;
			this.deletedRow = -1;
		}

		@Override
		public String getStoreName() {
			return this.storeName;
		}

		@Override
		public int getPartitionId() {
			return this.partitionId;
		}

		@Override
		public void recordAdded(int row) {
			assert this.addedRow == -1 : this.addedRow;
			this.addedRow = row;
		}

		@Override
		public void recordDeleted(int row) {
			assert this.deletedRow == -1 : this.deletedRow;
			this.deletedRow = row;
		}

		@Override
		public void recordUpdated(int deletedRow, int addedRow) {
			assert this.addedRow == -1 : this.addedRow;
			assert this.deletedRow == -1 : this.deletedRow;
			this.addedRow = addedRow;
			this.deletedRow = deletedRow;
		}

		@Override
		public void referencedRecordUpdated(int row) {
			// This single-row update never tracks changes in referenced stores, so a call is
			// treated as an illegal state.
			throw new IllegalStateException(this.storeName);
		}

		@Override
		public int size() {
			// Always 1, even before any row is recorded.
			return 1;
		}

		@Override
		public int getNbRecordsAdded() {
			// The counters come from which slots are set. For example, after recordAdded(5) alone,
			// this returns 1, and the updated and deleted counts are 0.
			return this.addedRow != -1 && this.deletedRow == -1 ? 1 : 0;
		}

		@Override
		public int getNbRecordsUpdated() {
			return this.addedRow != -1 && this.deletedRow != -1 ? 1 : 0;
		}

		@Override
		public int getNbRecordsDeleted() {
			return this.addedRow == -1 && this.deletedRow != -1 ? 1 : 0;
		}

		@Override
		public void execute(final IStorePartitionUpdate.IProcedure proc) {
			// Always reported as an update, even for a lone add or delete. For example, after
			// recordAdded(5) the procedure receives (-1, 5).
			proc.recordUpdated(this.deletedRow, this.addedRow);
		}

		public boolean isRecordUpdated() {
			return this.addedRow != -1 && this.deletedRow != -1;
		}

		public boolean isEmpty() {
			return this.addedRow == -1 && this.deletedRow == -1;
		}

		protected void reset() {
			this.addedRow = -1;
			this.deletedRow = -1;
		}
	}
}
