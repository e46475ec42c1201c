package com.selsaren.store.ref.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.store.ref.IInternalConcreteReferenceVersion;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.column.impl.ColumnInteger;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.ISecondaryRecordIndex;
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
 * A class that provides multi-versioning on a {@link SecondaryConcreteReferenceBase}.
 */
public class MultiVersionSecondaryConcreteReference
	extends AMultiVersionConcreteReference<
		MultiVersionSecondaryConcreteReference.SecondaryConcreteReferenceBase,

		MultiVersionSecondaryConcreteReference.SecondaryConcreteReferenceTransaction,
		MultiVersionSecondaryConcreteReference.SecondaryConcreteReferenceVersion> {

	/**
	 * Creates a new {@link MultiVersionSecondaryConcreteReference} that is valid from the
	 * given {@link IEpoch}.
	 *
	 * @param referenceMetadata        The metadata of the reference.
	 * @param ownerStoreMetadata       The metadata of the owner store.
	 * @param ownerPartitionId         The owner's partition id.
	 * @param targetPartitionId        The target's partition id.
	 * @param mapper           		   The {@link ToIntFunction} that maps owner fields
	 * 						   		   to target primitive IDs.
	 * @param epoch                    The {@link IEpoch} that produced this object.
	 */
	public MultiVersionSecondaryConcreteReference(
			IReferenceMetadata referenceMetadata,
			IStoreMetadata ownerStoreMetadata,
			int ownerPartitionId,
			int targetPartitionId,
			ToIntFunction<int[]> mapper,
			IEpoch epoch) {
		// Builds the base from the metadata first. The base constructor resolves the owner's
		// secondary index and throws if none matches.
		super(
				new SecondaryConcreteReferenceBase(
						referenceMetadata,
						ownerStoreMetadata,
						ownerPartitionId,
						targetPartitionId,
						mapper),
				epoch);
	}

	/**
	 * Creates a new {@link MultiVersionSecondaryConcreteReference} that is valid from the
	 * given {@link IEpoch}.
	 *
	 * @param base The concrete reference that is the base of the version.
	 */
	protected MultiVersionSecondaryConcreteReference(
			final SecondaryConcreteReferenceBase base,
			final IEpoch epoch) {
		super(base, epoch);
	}

	@Override
	protected SecondaryConcreteReferenceTransaction createNewTransaction() {
		// A transaction starts from the current base. It works on that base and does not modify
		// this reference's base directly.
		return new SecondaryConcreteReferenceTransaction(this.base);
	}

	@Override
	protected SecondaryConcreteReferenceVersion createVersion(
			final IEpoch epoch,
			final SecondaryConcreteReferenceTransaction transaction) {
		// A null transaction means nothing was changed, so the new version shares the current
		// base. Otherwise the version takes the base the transaction ended with.
		final SecondaryConcreteReferenceBase versionBase =
				null == transaction ? this.base : transaction.getBase();
		return new SecondaryConcreteReferenceVersion(epoch, versionBase);
	}

	@Override
	public MultiVersionSecondaryConcreteReference spawnWithNewMetadata(
			final BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> baseConsumer,
			final IReferenceMetadata newMetadata,
			final IStoreMetadata ownerMetadata) {
		// The respawned reference starts again at the initial epoch. Its base still shares the
		// mapping column with this one.
		return new MultiVersionSecondaryConcreteReference(
				this.base.spawnWithNewMetadata(baseConsumer, newMetadata, ownerMetadata),
				Epoch.INITIAL_EPOCH);
	}

	/**
	 * An {@link IConcreteReference} equivalent where multiple owner rows can refer to the same
	 * target row. The referencing rows are looked up through a secondary index of the owner store.
	 */
	public static class SecondaryConcreteReferenceBase extends AConcreteReferenceBase {
		/**
		 * Position in the owner store's secondary-field array, resolved once. The partition's
		 * secondary index array must keep the same order for this to stay valid.
		 */
		protected final int ownerIndexPosition;
		/**
		 * For each field of the owner index, in index order, the position of that field among the
		 * reference's owner fields.
		 */
		protected final int[] targetReadPositions;

		/**
		 * Constructor.
		 *
		 * @param referenceMetadata        The metadata of the reference.
		 * @param ownerStoreMetadata       The metadata of the owner store.
		 * @param ownerPartitionId         The id of the owner.
		 * @param targetPartitionId        The id of the target.
		 * @param mapper                   The {@link ToIntFunction mapper} of the reference.
		 */
		public SecondaryConcreteReferenceBase(
				IReferenceMetadata referenceMetadata,
				IStoreMetadata ownerStoreMetadata,
				int ownerPartitionId,
				int targetPartitionId,
				ToIntFunction<int[]> mapper) {
			super(referenceMetadata, ownerStoreMetadata, ownerPartitionId, targetPartitionId, mapper);

			// Must run before getTargetReadPositions, which reads the index position resolved
			// here.
			this.ownerIndexPosition =
					findIndexPositionInOwnerStore(referenceMetadata, ownerStoreMetadata);
			this.targetReadPositions =
					getTargetReadPositions(
							referenceMetadata,
							ownerStoreMetadata,
							this.ownerIndexPosition);
		}

		/**
		 * Constructor with all arguments.
		 *
		 * @param metadata            The metadata.
		 * @param ownerPartitionId    The owner's partition id.
		 * @param targetPartitionId   The target's partition id.
		 * @param targetIndexPosition The position of the index used in the target store.
		 * @param mapper              The {@link ToIntFunction mapper} of the reference.
		 * @param instanceId          The id of the underlying mapping.
		 * @param mapping             The mapping data.
		 * @param mappingSize         The size of the mapping.
		 * @param ownerFieldsToRead   The position of the target fields the owner reads.
		 * @param ownerIndexPosition  The position of the owner's secondary index.
		 * @param targetReadPositions The position of the fields to read in the owner's index.
		 */
		protected SecondaryConcreteReferenceBase(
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
			// Throws IllegalStateException when no secondary index of the owner store matches the
			// reference's owner fields.
			return AMultiVersionConcreteReference.findIndexPosition(
					ownerMetadata.getSecondaryFields(),
					metadata.getOwnerFieldPositions(),
					() -> new IllegalStateException(
							"Could not find secondary index in owner store: " + metadata));
		}

		private static int[] getTargetReadPositions(
				IReferenceMetadata referenceMetadata,
				IStoreMetadata ownerStoreMetadata,
				int ownerIndexPosition) {
			final int[] ownerFieldPositions = referenceMetadata.getOwnerFieldPositions();

			// Reorders reference fields into index field order. For example, owner field positions
			// {4, 7} and an index on fields {7, 4} give {1, 0}.
			return IntStream.of(
					ownerStoreMetadata.getSecondaryFields()[ownerIndexPosition].toArray())
					.map(fieldPos -> QfsArrays.indexOf(ownerFieldPositions, fieldPos))
					.toArray();
		}

		/**
		 * Collects every owner row that refers to any of the target points. One owner row may
		 * match several points, but a bitmap holds it only once.
		 */
		protected static IBitmap getReferencingRows(
				ISecondaryRecordIndex index,
				List<int[]> targetPoints,
				int[] targetReadPositions,
				int initialBitmapCapacity) {
			// Returns an empty bitmap for null or empty input without touching the index.
			if (null == targetPoints || targetPoints.size() == 0) {
				return ResultMerger.createEmptyBitmap();
			}

			// The capacity is only the initial size of the bitmap. All points add their rows into
			// this one shared result.
			final LazyObject<IClearableBitmap> referencingRows =
					ResultMerger.createLazyClearableBitmap(initialBitmapCapacity);

			// One buffer is reused for every point, and each translation overwrites it.
			final int[] translatedPoint = new int[targetReadPositions.length];
			for (final int[] point : targetPoints) {
				translateTargetPoint(point, translatedPoint, targetReadPositions);
				index.fetchRows(translatedPoint, referencingRows);
			}

			return referencingRows.getValue();
		}

		/**
		 * Keeps the mapper, instance id and mapping column, and recomputes only the positions that
		 * depend on the metadata.
		 */
		@Override
		public SecondaryConcreteReferenceBase spawnWithNewMetadata(
				BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> baseConsumer,
				IReferenceMetadata newMetadata,
				IStoreMetadata ownerMetadata) {
			// Compute the target store's parameters
			final int newTargetPartitionId =
					MultiVersionStorePartition
							.getTargetPartitionId(newMetadata, ownerMetadata, this.ownerPartitionId);
			// Target-side positions must be recomputed before the field mapping, which depends on
			// them.
			final int newTargetIndexPosition =
					this.findIndexPositionInTargetStore(newMetadata);
			final int[] newOwnerFieldsToRead =
					createFieldMapping(newMetadata, newTargetIndexPosition);

			// Compute owner store parameters
			final int newOwnerIndexPosition =
					findIndexPositionInOwnerStore(newMetadata, ownerMetadata);
			final int[] newTargetReadPositions =
					getTargetReadPositions(newMetadata, ownerMetadata, newOwnerIndexPosition);

			final SecondaryConcreteReferenceBase newBase =
					new SecondaryConcreteReferenceBase(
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

			// The consumer sees the old and new bases before the caller gets the new one.
			baseConsumer.accept(this, newBase);

			return newBase;
		}

		/**
		 * The mapping column is shared with this base, but a fresh instance id marks the new base
		 * as distinct. The mapper is rebuilt from the given dictionary.
		 */
		@Override
		public SecondaryConcreteReferenceBase spawnWithNewTargetIndexDictionary(
				IWritableDictionary<?> dictionary) {
			final ToIntFunction<int[]> mapper =
					AConcreteReferenceFactory.createMapper(dictionary, this.metadata);
			return new SecondaryConcreteReferenceBase(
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
	 * Store version for a {@link SecondaryConcreteReferenceBase secondary} concrete reference.
	 */
	protected static class SecondaryConcreteReferenceVersion
	extends AConcreteReferenceVersion<
			SecondaryConcreteReferenceBase,
			SecondaryConcreteReferenceTransaction,
			SecondaryConcreteReferenceVersion> {
		/**
		 * Copied from the base when the version is created. It is used as the initial bitmap
		 * capacity for lookups on this version.
		 */
		protected final int mappingSize;

		/**
		 * Constructor.
		 *
		 * @param epoch The epoch of the version.
		 * @param base  The underlying concrete reference.
		 */
		public SecondaryConcreteReferenceVersion(
				final IEpoch epoch,
				final SecondaryConcreteReferenceBase base) {
			super(epoch, base);
			this.mappingSize = base.mappingSize;
		}

		@Override
		public IBitmap getReferencingRows(
				IStorePartitionView ownerPartition,
				List<int[]> targetPoints) {
			// Only checked when assertions are enabled.
			assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
			final ISecondaryRecordIndex index =
					ownerPartition.getSecondaryIndexes()[this.base.ownerIndexPosition];
			return SecondaryConcreteReferenceBase.getReferencingRows(
					index,
					targetPoints,
					this.base.targetReadPositions,
					this.mappingSize);
		}

		@Override
		public IInternalConcreteReferenceVersion rewrite(
				IEpoch newEpoch,
				IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
			// The rewritten version takes its mapping size from the rewritten base, not from this
			// version.
			return new SecondaryConcreteReferenceVersion(
					newEpoch,
					rewriteContext.getRewrittenBase(this.base));
		}
	}

	/**
	 * Store transaction for a {@link SecondaryConcreteReferenceBase secondary} concrete reference.
	 */
	protected static class SecondaryConcreteReferenceTransaction
	extends AConcreteReferenceTransaction<SecondaryConcreteReferenceBase> {
		/**
		 * Create a new instance.
		 *
		 * @param base The concrete reference that is the base of this transaction.
		 */
		public SecondaryConcreteReferenceTransaction(SecondaryConcreteReferenceBase base) {
			super(base);
		}

		@Override
		public IBitmap getReferencingRows(
				final IStorePartitionView ownerPartition,
				final List<int[]> targetPoints) {
			// Unlike the version, the transaction reads the mapping size from its base on every
			// call.
			assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
			final ISecondaryRecordIndex index =
					ownerPartition
							.getSecondaryIndexes()[this.base.ownerIndexPosition];
			return SecondaryConcreteReferenceBase.getReferencingRows(
					index,
					targetPoints,
					this.base.targetReadPositions,
					this.base.mappingSize);
		}
	}
}
