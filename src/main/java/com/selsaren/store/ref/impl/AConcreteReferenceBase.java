package com.selsaren.store.ref.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.column.impl.ColumnInteger;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.IRowsIterator;
import com.selsaren.store.query.impl.RecordSetRowsIterator;
import com.selsaren.store.query.plan.impl.ResultMerger;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IConcreteReferenceBase;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.util.impl.LazyObject;
import com.selsaren.util.impl.QfsArrays;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;

/**
 * Implementation of {@link IConcreteReferenceBase}.<br>
 * This object is intended to be shared between multiple concrete references.
 * <p>
 * This implementation uses a chunked mapping from the owner store row to the index value in the targetStore store. This
 * index value can be simply used with the target store unique index to find the row in the target store.<br>
 * Example of the content of the mapping of a {@link AConcreteReferenceBase reference} from a store A to a store B:
 *
 * <pre>{@code
 * StoreA:      Id    CurrencyId
 * StoreB: Id    Label
 * ---------------------------
 * Row 0:  1001  GBP
 * Row 1:  1002  EUR
 * Row 2:  1003  CHF
 * Row 3:  1004  JPY
 * ---------------------------
 * Row 0:  10    1001   1003
 * Row 1:  20    1004   1002
 * Row 2:  30    1002   1003
 * Row 3:  40    1002   1002
 * ----------------------------------------
 *          Index StoreA  Mapping
 * Row 0:     -    1001    2
 * Row 1:     -    1004    3
 * Row 2:     -    1002    1
 * Row 3:     -    1002    1
 *
 * }</pre>
 */
public abstract class AConcreteReferenceBase implements IConcreteReferenceBase {

	/**
	 * For the row {@code i} in the owner store, the value at the index {@code i} of the mapping stores the key of the
	 * referenced row in the target store. It can be translated into row o the target store using the
	 * {@link IUniqueRecordIndex unique index}.
	 * <p>
	 * Row 3 in the owner store: {@code mapping.get(3) == 1} -> {@code index.getRow(mapping.get(3)) == row 1 or store
	 * B}.
	 */
	protected final ColumnInteger mapping;

	/**
	 * Metadata of the reference.<br>
	 * It is used to check that the fields are correctly matched. Those fields must be part the unique fields of the
	 * target store and the mapping is created in the correct order of the index.
	 */
	protected final IReferenceMetadata metadata;

	/** Id of the owner partition. Stored for faster access during operations on the reference. */
	protected final int ownerPartitionId;
	/** Id of the target partition. Stored for faster access during operations on the reference. */
	protected final int targetPartitionId;

	/** The field in the owner store used as data input for the dictionary. */
	protected final int[] ownerFieldsToRead;

	/** The position of the index in the target store. Set at construction to avoid searching all the time. */
	protected final int targetIndexPosition;

	/** Mapper of the dictionary used to convert field values to index key. */
	protected final ToIntFunction<int[]> mapper;

	/**
	 * The actual size of the mapping. If the mapping capacity is greater than that value, it is filled with values with
	 * no meaning. Counts the number of rows in the mapping.
	 * <p>
	 * Rollback = Restore previous.
	 */
	protected int mappingSize;

	/**
	 * The id of this instance of the reference. Comes from a static counter.
	 */
	protected final long instanceId;

	/**
	 * Creates the base of a reference using its metadata.<br>
	 * The mapping size is set to 0, will be increased using {@link #mapRow(int, int)}.
	 *
	 * @param metadata The metadata for the reference.
	 * @param ownerPartitionId The id of the owner partition.
	 * @param mapper The index search function for the target store.
	 */
	protected AConcreteReferenceBase(
			final IReferenceMetadata metadata,
			IStoreMetadata ownerMetadata,
			final int ownerPartitionId,
			final int targetPartitionId,
			final ToIntFunction<int[]> mapper) {
		// The mapping starts empty with a size of 0 and grows through mapRow. Its chunk size comes
		// from the owner store. A new instance id is drawn each time this constructor runs. If no
		// unique index of the target store matches the reference fields,
		// findIndexPositionInTargetStore throws IllegalStateException before anything is assigned.
		this(metadata, ownerPartitionId, targetPartitionId, findIndexPositionInTargetStore(metadata), mapper, IMultiVersionConcreteReference.ID_GENERATOR.getAsLong(), createMapping(ownerMetadata.getChunkSize()), 0, createFieldMapping(metadata, findIndexPositionInTargetStore(metadata)));
	}

	/** Full constructor. */
	protected AConcreteReferenceBase(
			final IReferenceMetadata metadata,
			final int ownerPartitionId,
			final int targetPartitionId,
			final int targetIndexPosition,
			final ToIntFunction<int[]> mapper,
			final long instanceId,
			final ColumnInteger mapping,
			final int mappingSize,
			final int[] fieldMapping) {
		this.metadata = metadata;
		this.ownerPartitionId = ownerPartitionId;
		this.targetPartitionId = targetPartitionId;
		this.targetIndexPosition = targetIndexPosition;
		this.mapper = mapper;
		this.instanceId = instanceId;
		this.mapping = mapping;
		this.mappingSize = mappingSize;
		this.ownerFieldsToRead = fieldMapping;
	}

	/**
	 * Searches the position of the unique index on the target store mapped by
	 * {@link IReferenceMetadata#getTargetStoreMetadata()} and {@link IReferenceMetadata#getTargetFieldPositions()}.
	 *
	 * @param metadata Metadata of the reference.
	 * @return The index in {@link IStoreMetadata#getUniqueFields()} matching the reference metadata.
	 */
	public static int findIndexPositionInTargetStore(IReferenceMetadata metadata) {
		// The exception supplier is only invoked when no unique index matches, so the message is
		// built only on failure.
		return AMultiVersionConcreteReference.findIndexPosition(
				metadata.getTargetStoreMetadata().getUniqueFields(),
				metadata.getTargetFieldPositions(),
				() -> new IllegalStateException("Could not find unique index in target store: " + metadata));
	}

	protected static ColumnInteger createMapping(int chunkSize) {
		return new ColumnInteger(chunkSize, -1, false);
	}

	/**
	 * Parameter of the dictionary in a specific order, so that the tuple used to query the dictionary is in the correct
	 * order for the index.
	 */
	protected static int[] createFieldMapping(IReferenceMetadata metadata, int targetIndexPosition) {
		// The result lists owner fields in the order of the target unique index, so a tuple read
		// with it can be passed straight to the dictionary. For example, with ownerFieldPositions
		// {4, 7}, targetFieldPositions {2, 0} and index fields {0, 2}: index field 0 sits at slot
		// 1 of the target fields, giving owner field 7. Index field 2 sits at slot 0, giving owner
		// field 4. The result is {7, 4}. Every index field must be one of the reference target
		// fields.
		final int[] ownerFieldPositions = metadata.getOwnerFieldPositions();
		final int[] targetFieldPositions = metadata.getTargetFieldPositions();
		return IntStream.of(metadata.getTargetStoreMetadata().getUniqueFields()[targetIndexPosition].toArray())
				.map(fieldPos -> QfsArrays.indexOf(targetFieldPositions, fieldPos))
				.map(pos -> ownerFieldPositions[pos])
				.toArray();
	}

	/**
	 * Translates a point from the owner store to the target store using the position of the fields in the point in the
	 * target store.
	 *
	 * @param point The point to translate.
	 * @param output The output array.
	 * @param targetReadPositions The positions.
	 */
	protected static void translateTargetPoint(int[] point, int[] output, int[] targetReadPositions) {
		// output must hold at least point.length entries. For example, point {a, b, c} with
		// targetReadPositions {2, 0, 1} gives output {c, a, b}.
		for (int i = 0; i < point.length; i++) {
			output[i] = point[targetReadPositions[i]];
		}
	}

	/**
	 * Maps the row in the owner store to the position of the target record.
	 *
	 * @param ownerRow The row in the owner store.
	 * @param key The position of the row in the target store using the index.
	 */
	protected void mapRow(final int ownerRow, final int key) {
		final ColumnInteger mapping = this.mapping;
		// The size only grows, and only when writing at or past the current end. Rewriting a row
		// below the size leaves mappingSize unchanged. Rollback restores the size but does not
		// restore the overwritten value.
		final int newSize = ownerRow + 1;
		if (newSize > mappingSize) {
			// Capacity is ensured before the write so writeInt never lands beyond the allocated
			// chunks.
			mapping.ensureCapacity(newSize);
			mappingSize = newSize;
		}
		mapping.writeInt(ownerRow, key);
	}

	/**
	 * Copies multiple referenced {@link #mapping} value to the <code>targetPointsBuffer</code>.<br>
	 * The rows in the target store are transferred for each row in the owner store in the
	 * <code>numRows</code>-first position of the <code>targetPointsBuffer</code>.
	 *
	 * @param index The index of the target store.
	 * @param points Array of rows of the owner store.
	 * @param targetPointsBuffer a buffer to store the rows referenced in the target store.
	 * @param numRows The number of rows to transfer.
	 */
	protected void transferReferencedRows(
			final IUniqueRecordIndex index,
			final int[] points,
			final int[] targetPointsBuffer,
			final int numRows) {
		// The fence covers both the mapping read and the index lookups. It is released in finally,
		// so an exception from the index cannot leave it held.
		final Object fence = acquireFence();
		try {
			// Rows at or past mappingSize are treated as out of limits. The buffer first receives
			// index keys and is then overwritten in place with target rows.
			this.mapping.transferValuesInLimits(points, targetPointsBuffer, numRows, this.mappingSize,
					IConcreteReference.NO_REFERENCE);
			for (int i = 0; i < numRows; ++i) {
				targetPointsBuffer[i] = index.getRow(targetPointsBuffer[i]);
			}
		} finally {
			releaseFence(fence);
		}
	}

	/** Returns a fast fence. */
	protected Object acquireFence() {
		// Every acquireFence must be paired with releaseFence on the same object. Subclasses may
		// override both together.
		return ActiveCollector.acquireFastFence();
	}

	protected void releaseFence(Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}

	protected int getReferencedRow(final IUniqueRecordIndex index, final int ownerRow) {
		final Object fence = this.acquireFence();
		try {
			// Owner rows at or past mappingSize have never been mapped, or their mapping was
			// discarded by a rollback, so they report NO_REFERENCE.
			return ownerRow < this.mappingSize ? index.getRow(this.mapping.readInt(ownerRow)) : IConcreteReference.NO_REFERENCE;
		} finally {
			this.releaseFence(fence);
		}
	}

	protected void fetchReferencedRow(
			final IUniqueRecordIndex index,
			final int ownerRow,
			Supplier<IBitmap> result) {
		final Object fence = this.acquireFence();
		try {
			// For unmapped owner rows the supplier is never called, so no bitmap is allocated for
			// them.
			if (ownerRow < this.mappingSize) {
				result.get().set(index.getRow(this.mapping.readInt(ownerRow)));
			}
		} finally {
			this.releaseFence(fence);
		}
	}

	/**
	 * Finds records from the records passed as parameter according to their reference.
	 * <p>
	 * A record is part of the output if it <b>does not</b> have a referenced record or if this referenced record is
	 * part of the <code>referencedRows</code> received as parameter.
	 *
	 * @param ownerRecords The records for which to find the references.
	 * @param referencedRows The rows in the target store.
	 * @param targetIndex The index in the target store.
	 * @return A bitmap containing the rows having no reference in the target store or whose
	 *         reference is part of <code>referencedRows</code>.
	 */
	protected IBitmap getBatchOuterReferencingRows(
			IRecordSetView ownerRecords,
			IBitmap referencedRows,
			IUniqueRecordIndex targetIndex) {
		// The bitmap is only created when a first row is set.
		final LazyObject<IBitmap> referencingRows = ResultMerger.createLazyBitmap(this.mappingSize);
		final IRowsIterator rowIterator = new RecordSetRowsIterator(ownerRecords);
		while (rowIterator.hasNextRow()) {
			final int row = rowIterator.nextRow();
			// Each row takes and releases its own fence through getReferencedRow.
			final int pos = this.getReferencedRow(targetIndex, row);
			// A row is skipped only when it has a reference that is missing from referencedRows.
			// Rows with no reference are always kept.
			if (pos != IConcreteReference.NO_REFERENCE && !referencedRows.get(pos)) {
				// Has a reference that is not part of the received rows.
				continue;
			}
			// Does not have a reference or has a reference that is part of the received rows.
			referencingRows.get().set(row);
		}
		return referencingRows.getValue();
	}

	/**
	 * Finds all records being targeted by a reference from the records passed as parameter.
	 * <p>
	 * A record is part of the output if it does not have a referenced record.
	 * </p>
	 */
	protected IBitmap getBatchOuterReferencingRows(
			final IRecordSetView ownerRecords,
			final IUniqueRecordIndex targetIndex) {
		final LazyObject<IBitmap> referencingRows = ResultMerger.createLazyBitmap(this.mappingSize);
		final IRowsIterator rowIterator = new RecordSetRowsIterator(ownerRecords);
		while (rowIterator.hasNextRow()) {
			final int row = rowIterator.nextRow();
			final int pos = this.getReferencedRow(targetIndex, row);
			// Only rows without a reference are kept. This variant is used when no target rows are
			// given.
			if (pos == IConcreteReference.NO_REFERENCE) {
				// Does not have a reference.
				referencingRows.get().set(row);
			}
		}
		return referencingRows.getValue();
	}

	protected Runnable destroy() {
		// One destroy action is collected per chunk and merged into a single Runnable. No memory
		// is released until the caller runs it.
		final List<Runnable> toDestroy = new ArrayList<>(this.mapping.getChunkCount());
		for (int chunkId = 0; chunkId < this.mapping.getChunkCount(); ++chunkId) {
			toDestroy.add(this.mapping.destroy(chunkId));
		}
		return ActiveCollector.merge(toDestroy);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ " ["
				+ "metadata=" + this.metadata
				+ ", ownerPartitionId=" + this.ownerPartitionId
				+ ", targetPartitionId=" + this.targetPartitionId
				+ "]";
	}

	@Override
	public IReferenceMetadata getMetadata() {
		return this.metadata;
	}

	@Override
	public int getOwnerPartitionId() {
		return this.ownerPartitionId;
	}

	@Override
	public int getTargetPartitionId() {
		return this.targetPartitionId;
	}

	@Override
	public int getTargetIndexPosition() {
		return this.targetIndexPosition;
	}

	/**
	 * This particular implementation of {@link IConcreteReference}
	 * is meant to be used only during the commit of a new structural store.<br>
	 * It uses the current state of the base, but it is <b>not</b> updated during the transaction.<br>
	 * As such, any information present in the base of the reference concerning data are <b>absent</b>
	 * from this particular implementation.
	 * <p>
	 * All method throw {@link UnsupportedOperationException} except for methods which do not need information anyway.
	 */ 
	public static class ConcreteReferenceStructuralTransactionView implements IConcreteReference {
		
		/** The concrete base of the actual concrete reference that must be committed. */
		private final AConcreteReferenceBase currentReferenceBase;
		
		@Override
		public IReferenceMetadata getMetadata() {
			return this.currentReferenceBase.getMetadata();
		}

		@Override
		public int getOwnerPartitionId() {
			return this.currentReferenceBase.getOwnerPartitionId();
		}

		@Override
		public int getTargetPartitionId() {
			return this.currentReferenceBase.getTargetPartitionId();
		}

		/**
		 * Here, the implementation is the same as in {@link AConcreteReferenceBase} but without fences.
		 */
		@Override
		public void transferReferencedRows(
				final IStorePartitionView targetPartition,
				final int[] points,
				final int[] targetPointsBuffer,
				final int numRows) {
			// Unlike the base method, no fence is acquired around the mapping read here.
			this.currentReferenceBase.mapping.transferValuesInLimits(
					points,
					targetPointsBuffer,
					numRows,
					this.currentReferenceBase.mappingSize,
					NO_REFERENCE);
			final IUniqueRecordIndex targetIndex = this.getTargetIndex(targetPartition);
			for (int i = 0; i < numRows; ++i) {
				targetPointsBuffer[i] = targetIndex.getRow(targetPointsBuffer[i]);
			}
		}
		
		@Override
		public IUniqueRecordIndex getTargetIndex(IStorePartitionView targetPartition) {
			// This check only runs with assertions enabled. A wrong partition otherwise returns
			// that partition's index at the same position.
			assert IConcreteReference.isCorrectTargetPartition(this, targetPartition);
			return targetPartition.getUniqueIndexes()[this.currentReferenceBase.getTargetIndexPosition()];
		}

		/**
		 * Unsupported operation.
		 */
		@Override
		public int getReferencedRow(final IStorePartitionView targetPartition, final int ownerRow) {
			// The view does not follow transaction writes, so row-level lookups are refused rather
			// than answered from stale data.
			throw new UnsupportedOperationException();
		}

		/**
		 * Unsupported operation.
		 */
		@Override
		public void fetchReferencedRow(
				final IStorePartitionView targetPartition,
				final int ownerRow,
				Supplier<IBitmap> result) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Unsupported operation.
		 */
		@Override
		public IBitmap getReferencingRows(IStorePartitionView ownerPartition, List<int[]> points) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Unsupported operation.
		 */
		@Override
		public IBitmap getOuterReferencingRows(
				final IStorePartitionView ownerPartition,
				final IStorePartitionView targetPartition,
				final IBitmap targetRows) {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Creates an instance from the current concrete base.<br>
		 * The content of the {@link AConcreteReferenceBase base} will be purely accessed; it will <b>not</b> be modified.
		 * 
		 * @param currentReferenceBase The actual {@link AConcreteReferenceBase} of the corresponding {@link IConcreteReference}.
		 */
		public ConcreteReferenceStructuralTransactionView(final AConcreteReferenceBase currentReferenceBase) {
			super();
			// The base is only read through this view and is never written to.
			this.currentReferenceBase = currentReferenceBase;
		}
	}
}
