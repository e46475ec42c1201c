package com.selsaren.store.ref.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.store.ref.IInternalConcreteReferenceVersion;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.column.impl.ColumnInteger;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.impl.MultiVersionStorePartition;
import com.selsaren.store.query.plan.impl.ResultMerger;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IConcreteReferenceBase;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.util.impl.LazyObject;
import com.selsaren.util.impl.QfsArrays;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;

/**
 * A class that provides multi-versioning on a {@link UniqueConcreteReferenceBase}.
 */
public class MultiVersionUniqueConcreteReference
	extends AMultiVersionConcreteReference<
		MultiVersionUniqueConcreteReference.UniqueConcreteReferenceBase,

		MultiVersionUniqueConcreteReference.UniqueConcreteReferenceTransaction,
		MultiVersionUniqueConcreteReference.UniqueConcreteReferenceVersion> {

	/**
	 * Create a new instance valid from the given {@link IEpoch}.
	 *
	 * @param metadata The metadata of the reference.
	 * @param ownerStoreMetadata The metadata of the owner store.
	 * @param ownerPartitionId         The owner's partition id.
	 * @param targetPartitionId        The target's partition id.
	 * @param mapper           		   The {@link ToIntFunction} that maps owner fields
	 * 						  		   to target primitive IDs.
	 * @param epoch             The {@link IEpoch} that produced this object.
	 */
	public MultiVersionUniqueConcreteReference(
			final IReferenceMetadata metadata,
			final IStoreMetadata ownerStoreMetadata,
			final int ownerPartitionId,
			final int targetPartitionId,
			final ToIntFunction<int[]> mapper,
			final IEpoch epoch) {
		// Delegates to the base constructor, which throws if the owner store has no unique index
		// on the reference's owner fields.
		this(
				new UniqueConcreteReferenceBase(
						metadata,
						ownerStoreMetadata,
						ownerPartitionId,
						targetPartitionId,
						mapper),
				epoch);
	}

	/**
	 * Create a new instance valid from the given {@link IEpoch}.
	 *
	 * @param base The unique concrete reference that is the base of the version.
	 */
	protected MultiVersionUniqueConcreteReference(
			final UniqueConcreteReferenceBase base,
			final IEpoch epoch) {
		super(base, epoch);
	}

	@Override
	protected UniqueConcreteReferenceTransaction createNewTransaction() {
		// A transaction starts from the current base.
		return new UniqueConcreteReferenceTransaction(this.base);
	}

	@Override
	protected UniqueConcreteReferenceVersion createVersion(
			final IEpoch epoch,
			final UniqueConcreteReferenceTransaction transaction) {
		// A null transaction means the new version shares the current base. Otherwise it takes the
		// transaction's base.
		final UniqueConcreteReferenceBase versionBase =
				null == transaction ? this.base : transaction.getBase();
		return new UniqueConcreteReferenceVersion(epoch, versionBase);
	}

	@Override
	public MultiVersionUniqueConcreteReference spawnWithNewMetadata(
			final BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> baseConsumer,
			final IReferenceMetadata newMetadata,
			final IStoreMetadata ownerMetadata) {
		// Restarts at the initial epoch while the new base shares the mapping column.
		return new MultiVersionUniqueConcreteReference(
				this.base.spawnWithNewMetadata(baseConsumer, newMetadata, ownerMetadata),
				Epoch.INITIAL_EPOCH);
	}

	/**
	 * An {@link IConcreteReference} equivalent where each target point is referred to by at most
	 * one owner row. The referencing row is looked up through a unique index of the owner store.
	 */
	protected static class UniqueConcreteReferenceBase extends AConcreteReferenceBase {
		/**
		 * Position in the owner store's unique-field array. It is also used to pick the
		 * partition's unique index.
		 */
		protected final int ownerIndexPosition;
		/**
		 * For each field of the owner unique index, the position of that field among the
		 * reference's owner fields.
		 */
		protected final int[] targetReadPositions;

		/**
		 * Constructor.
		 *
		 * @param metadata        The metadata of the reference.
		 * @param ownerMetadata   The metadata of the owner store.
		 * @param ownerPartitionId   The id of the owner.
		 * @param targetPartitionId  The id of the target.
		 * @param mapper             The {@link ToIntFunction mapper} of the reference.
		 */
		public UniqueConcreteReferenceBase(
				IReferenceMetadata metadata,
				IStoreMetadata ownerMetadata,
				int ownerPartitionId,
				int targetPartitionId,
				ToIntFunction<int[]> mapper) {
			super(metadata, ownerMetadata, ownerPartitionId, targetPartitionId, mapper);
			// Must run before getTargetReadPositions, which depends on the position found here.
			this.ownerIndexPosition = findIndexPositionInOwnerStore(metadata, ownerMetadata);
			this.targetReadPositions =
					getTargetReadPositions(metadata, ownerMetadata, this.ownerIndexPosition);
		}

		/**
		 * Constructor.
		 *
		 * @param metadata            The metadata.
		 * @param ownerPartitionId    The owner's partition id.
		 * @param targetPartitionId   The target's partition id.
		 * @param targetIndexPosition The index used by the reference in the target store.
		 * @param mapper              The mapper of the reference.
		 * @param instanceId          The id of the {@link #mapping}.
		 * @param mapping             The mapping data.
		 * @param mappingSize         The size of the mapping.
		 * @param ownerFieldsToRead   The position of the owner fields that are retrieved using
		 *                            this reference.
		 * @param ownerIndexPosition  The position of the owner's unique index.
		 * @param targetReadPositions The position of the reference's fields to read in the
		 *                            owner's index.
		 */
		protected UniqueConcreteReferenceBase(
				IReferenceMetadata metadata,
				int ownerPartitionId,
				int targetPartitionId,
				int targetIndexPosition,
				ToIntFunction<int[]> mapper,
				long instanceId,
				ColumnInteger mapping,
				int mappingSize,
				int[] ownerFieldsToRead,
				int ownerIndexPosition,
				int[] targetReadPositions) {
			super(
					metadata,
					ownerPartitionId,
					targetPartitionId,
					targetIndexPosition,
					mapper,
					instanceId,
					mapping,
					mappingSize,
					ownerFieldsToRead);
			this.ownerIndexPosition = ownerIndexPosition;
			this.targetReadPositions = targetReadPositions;
		}

		private static int findIndexPositionInOwnerStore(
				IReferenceMetadata metadata,
				IStoreMetadata ownerMetadata) {
			// Throws IllegalStateException when no unique index of the owner store matches the
			// reference's owner fields.
			return AMultiVersionConcreteReference.findIndexPosition(
					ownerMetadata.getUniqueFields(),
					metadata.getOwnerFieldPositions(),
					() -> new IllegalStateException(
							"Could not find unique index in owner store: " + metadata));
		}

		private static int[] getTargetReadPositions(
				IReferenceMetadata referenceMetadata,
				IStoreMetadata ownerStoreMetadata,
				int ownerIndexPosition) {
			final int[] ownerFieldPositions = referenceMetadata.getOwnerFieldPositions();

			// Same reordering as for secondary references. Owner fields {4, 7} with an index on
			// {7, 4} give {1, 0}.
			return IntStream.of(
					ownerStoreMetadata.getUniqueFields()[ownerIndexPosition].toArray())
					.map(fieldPos -> QfsArrays.indexOf(ownerFieldPositions, fieldPos))
					.toArray();
		}

		/**
		 * Looks up at most one owner row per target point. Callers must handle three results: an
		 * empty bitmap for null or empty input, null for a single point with no row, otherwise a
		 * bitmap.
		 */
		protected static IBitmap getReferencingRows(
				IUniqueRecordIndex index,
				List<int[]> targetPoints,
				int[] targetReadPositions,
				int initialBitmapCapacity) {
			if (null == targetPoints || targetPoints.size() == 0) {
				return ResultMerger.createEmptyBitmap();
			}

			// One buffer is shared by all points and overwritten on each translation.
			final int[] translatedPoint = new int[targetReadPositions.length];

			// A single point skips the lazy bitmap and needs only one lookup.
			if (targetPoints.size() == 1) {
				translateTargetPoint(targetPoints.get(0), translatedPoint, targetReadPositions);
				final int referencingRow = index.getRow(translatedPoint);
				// The index reports a missing row as Integer.MAX_VALUE.
				if (referencingRow == Integer.MAX_VALUE) {
					return null;
				} else {
					return ResultMerger.createBitmapAndSet(referencingRow);
				}
			}

			// With several points, each point contributes at most one row to the same bitmap.
			final LazyObject<IBitmap> referencingRows =
					ResultMerger.createLazyBitmap(initialBitmapCapacity);
			for (final int[] point : targetPoints) {
				translateTargetPoint(point, translatedPoint, targetReadPositions);
				index.fetchRow(translatedPoint, referencingRows);
			}

			return referencingRows.getValue();
		}

		/**
		 * Keeps the mapper, instance id and mapping, and recomputes metadata-dependent positions
		 * on both stores.
		 */
		@Override
		public UniqueConcreteReferenceBase spawnWithNewMetadata(
				BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> baseConsumer,
				IReferenceMetadata newMetadata,
				IStoreMetadata ownerMetadata) {

			// Compute the target store's parameters
			final int newTargetPartitionId =
					MultiVersionStorePartition
							.getTargetPartitionId(newMetadata, ownerMetadata, this.ownerPartitionId);
			// Must precede createFieldMapping, which uses this position.
			final int newTargetIndexPosition = this.findIndexPositionInTargetStore(newMetadata);
			final int[] newOwnerFieldsToRead =
					createFieldMapping(newMetadata, newTargetIndexPosition);

			// Compute owner store parameters
			final int newOwnerIndexPosition =
					findIndexPositionInOwnerStore(newMetadata, ownerMetadata);
			final int[] newTargetReadPositions =
					getTargetReadPositions(newMetadata, ownerMetadata, newOwnerIndexPosition);

			final UniqueConcreteReferenceBase newBase =
					new UniqueConcreteReferenceBase(
							newMetadata,
							this.ownerPartitionId,
							newTargetPartitionId,
							newTargetIndexPosition,
							this.mapper,
							this.instanceId,
							this.mapping,
							this.mappingSize,
							newOwnerFieldsToRead,
							newOwnerIndexPosition,
							newTargetReadPositions);

			// Called before the new base is returned, with the old base first.
			baseConsumer.accept(this, newBase);

			return newBase;
		}

		/**
		 * Shares the mapping column but draws a new instance id. The mapper comes from the given
		 * dictionary.
		 */
		@Override
		public UniqueConcreteReferenceBase spawnWithNewTargetIndexDictionary(
				IWritableDictionary<?> dictionary) {
			final ToIntFunction<int[]> mapper =
					AConcreteReferenceFactory.createMapper(dictionary, this.metadata);
			return new UniqueConcreteReferenceBase(
					this.metadata,
					this.ownerPartitionId,
					this.targetPartitionId,
					this.targetIndexPosition,
					mapper,
					IMultiVersionConcreteReference.ID_GENERATOR.getAsLong(),
					this.mapping,
					this.mappingSize,
					this.ownerFieldsToRead,
					this.ownerIndexPosition,
					this.targetReadPositions);
		}
	}

	/**
	 * Store version of an {@link UniqueConcreteReferenceBase unique} concrete reference.
	 */
	protected static class UniqueConcreteReferenceVersion
	extends AConcreteReferenceVersion<
			UniqueConcreteReferenceBase,
			UniqueConcreteReferenceTransaction,
			UniqueConcreteReferenceVersion> {
		/**
		 * Taken from the base at construction and passed as the initial bitmap capacity.
		 */
		protected final int mappingSize;

		/**
		 * Constructor.
		 *
		 * @param epoch The epoch of the version.
		 * @param base  The underlying concrete reference.
		 */
		public UniqueConcreteReferenceVersion(IEpoch epoch, UniqueConcreteReferenceBase base) {
			super(epoch, base);
			this.mappingSize = base.mappingSize;
		}

		@Override
		public IBitmap getReferencingRows(
				IStorePartitionView ownerPartition,
				List<int[]> targetPoints) {

			// Only evaluated with assertions enabled.
			assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
			final IUniqueRecordIndex indexVersion =
					ownerPartition
							.getUniqueIndexes()[this.base.ownerIndexPosition];
			return UniqueConcreteReferenceBase.getReferencingRows(
					indexVersion,
					targetPoints,
					this.base.targetReadPositions,
					this.mappingSize);
		}

		@Override
		public IInternalConcreteReferenceVersion rewrite(
				IEpoch newEpoch,
				IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
			// Re-reads the mapping size from the rewritten base.
			return new UniqueConcreteReferenceVersion(
					newEpoch,
					rewriteContext.getRewrittenBase(this.base));
		}
	}

	/**
	 * Store transaction of a {@link UniqueConcreteReferenceBase unique} concrete reference.
	 */
	protected static class UniqueConcreteReferenceTransaction
	extends AConcreteReferenceTransaction<UniqueConcreteReferenceBase> {
		/**
		 * Create a new instance.
		 *
		 * @param base The concrete reference that is the base of this transaction.
		 */
		public UniqueConcreteReferenceTransaction(UniqueConcreteReferenceBase base) {
			super(base);
		}

		@Override
		public IBitmap getReferencingRows(
				final IStorePartitionView ownerPartition,
				final List<int[]> targetPoints) {
			// Only evaluated with assertions enabled.
			assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
			final IUniqueRecordIndex index =
					ownerPartition
							.getUniqueIndexes()[this.base.ownerIndexPosition];
			// The transaction passes its base's current mapping size rather than a copied value.
			return UniqueConcreteReferenceBase.getReferencingRows(
					index,
					targetPoints,
					this.base.targetReadPositions,
					this.base.mappingSize);
		}
	}
}
