package com.selsaren.store.ref.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.store.ref.IInternalConcreteReferenceVersion;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.column.impl.ColumnInteger;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.impl.MultiVersionStorePartition;
import com.selsaren.store.query.plan.impl.ResultMerger;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IConcreteReferenceBase;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.util.impl.LazyObject;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

/**
 * Foreign key between two stores.
 * <p>
 * The referencing rows are found by scanning all the records of the owner partition.
 */
public class MultiVersionNoIndexConcreteReference extends AMultiVersionConcreteReference<
		MultiVersionNoIndexConcreteReference.NoIndexConcreteReferenceBase,
		MultiVersionNoIndexConcreteReference.NoIndexConcreteReferenceTransaction,
		MultiVersionNoIndexConcreteReference.NoIndexConcreteReferenceVersion> {

	/**
	 * Constructor.
	 *
	 * @param metadata          metadata
	 * @param ownerMetadata     the metadata of the owner store
	 * @param ownerPartitionId  the id of the partition containing the owners of the reference in its records
	 * @param targetPartitionId the id of the partition containing the targets of the reference in its records
	 * @param mapper            the mapper used to resolve target points
	 * @param epoch             the epoch at which the creation of this instance happens
	 */
	public MultiVersionNoIndexConcreteReference(
			IReferenceMetadata metadata,
			IStoreMetadata ownerMetadata,
			int ownerPartitionId,
			int targetPartitionId,
			ToIntFunction<int[]> mapper,
			IEpoch epoch) {
		super(
				new NoIndexConcreteReferenceBase(
						metadata,
						ownerMetadata,
						ownerPartitionId,
						targetPartitionId,
						mapper),
				epoch);

	}

	protected MultiVersionNoIndexConcreteReference(NoIndexConcreteReferenceBase base, IEpoch epoch) {
		super(base, epoch);
	}

	@Override
	protected NoIndexConcreteReferenceTransaction createNewTransaction() {
		return new NoIndexConcreteReferenceTransaction(this.base);
	}

	@Override
	protected NoIndexConcreteReferenceVersion createVersion(IEpoch epoch, NoIndexConcreteReferenceTransaction transaction) {
		// Without a transaction, the new version shares the reference's current base.
		final NoIndexConcreteReferenceBase versionBase = null == transaction ? this.base : transaction.getBase();
		return new NoIndexConcreteReferenceVersion(epoch, versionBase);
	}

	@Override
	public MultiVersionNoIndexConcreteReference spawnWithNewMetadata(
			BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> baseConsumer,
			IReferenceMetadata newMetadata,
			IStoreMetadata ownerMetadata) {
		// The spawned reference starts a fresh version history at the initial epoch. Its base
		// keeps this base's mapping.
		return new MultiVersionNoIndexConcreteReference(
				this.base.spawnWithNewMetadata(baseConsumer, newMetadata, ownerMetadata),
				Epoch.INITIAL_EPOCH);
	}

	/**
	 * Base for {@link MultiVersionNoIndexConcreteReference}.
	 */
	public static class NoIndexConcreteReferenceBase extends AConcreteReferenceBase {

		/**
		 * Constructor without mapping.
		 *
		 * @param metadata
		 * 		Metadata.
		 * @param ownerMetadata
		 * 		The metadata of the store that owns the partition in which the reference lives.
		 * @param ownerPartitionId
		 * 		The partition containing the owners of the records of the reference.
		 * @param targetPartitionId
		 * 		The partition containing the target records of the reference.
		 * @param mapper
		 * 		The mapper used to resolve target points.
		 */
		public NoIndexConcreteReferenceBase(
				final IReferenceMetadata metadata,
				final IStoreMetadata ownerMetadata,
				int ownerPartitionId,
				final int targetPartitionId,
				final ToIntFunction<int[]> mapper) {
			super(metadata, ownerMetadata, ownerPartitionId, targetPartitionId, mapper);
		}

		/**
		 * Constructor with mapping.
		 *
		 * @param metadata
		 * 		Metadata.
		 * @param ownerPartitionId
		 * 		The partition containing the owners of the records of the reference.
		 * @param targetPartitionId
		 * 		The partition containing the target records of the reference.
		 * @param targetIndexPosition
		 * 		The position of the target index to use.
		 * @param mapper
		 * 		The mapper used to resolve target points.
		 * @param instanceId
		 * 		The id of the reference for the statistics.
		 * @param mapping
		 * 		The mapping between owner records and target records.
		 * @param mappingSize
		 * 		The size of the mapping.
		 * @param ownerFieldsToRead
		 * 		The owner fields to read.
		 */
		protected NoIndexConcreteReferenceBase(
				final IReferenceMetadata metadata,
				int ownerPartitionId,
				final int targetPartitionId,
				final int targetIndexPosition,
				final ToIntFunction<int[]> mapper,
				long instanceId,
				final ColumnInteger mapping,
				final int mappingSize,
				final int[] ownerFieldsToRead) {
			super(metadata, ownerPartitionId, targetPartitionId, targetIndexPosition, mapper, instanceId, mapping, mappingSize, ownerFieldsToRead);
		}

		/**
		 * Finds owner rows whose owner field values equal one of the target points. Every valid
		 * row of the records is scanned, so the cost grows with the number of owner rows, not the
		 * number of points. A null record set gives an empty bitmap. The capacity is only a sizing
		 * hint.
		 */
		protected IBitmap getBatchReferencingRows(
				final IRecordSetView records,
				final List<int[]> targetPoints,
				final int initialBitmapCapacity) {
			if (records == null) {
				return ResultMerger.createEmptyBitmap();
			}
			// The bitmap is only created once the first matching row is found.
			final LazyObject<IBitmap> referencingRows = ResultMerger.createLazyBitmap(initialBitmapCapacity);
			final int[] ownerFields = this.metadata.getOwnerFieldPositions();
			final int nbrFields = ownerFields.length;
			// This buffer is reused for every row. Its content is only meaningful for the row just
			// read.
			final int[] currentPoint = new int[nbrFields];

			// Store the key points in a specialized dictionary of arrays of integers.
			final int nbrPoints = targetPoints.size();
			// The capacity is at least 1 so that an empty target list still builds a dictionary.
			// With no mapped point, no row can match. Duplicate target points map to a single
			// entry.
			final IntegerArrayDictionary dic = new IntegerArrayDictionary(Math.max(1, nbrPoints));
			for (final int[] targetPoint : targetPoints) {
				dic.map(targetPoint);
			}

			// Rows that are not valid are skipped. getNextValidRow returns -1 once no valid row is
			// left.
			for (int row = records.getNextValidRow(0); row != -1; row = records.getNextValidRow(row + 1)) {
				final IRecordReader reader = records.read(row);
				for (int i = 0; i < nbrFields; i++) {
					// Values are read in the order of getOwnerFieldPositions. Each target point
					// must list its values in the same order, or nothing matches.
					currentPoint[i] = reader.readInt(ownerFields[i]);
				}
				final int pos = dic.getPosition(currentPoint);
				// A negative position means the tuple of this row is not one of the target points.
				if (pos >= 0) {
					referencingRows.get().set(row);
				}
			}

			return referencingRows.getValue();
		}

		@Override
		public NoIndexConcreteReferenceBase spawnWithNewMetadata(
				BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> baseConsumer,
				IReferenceMetadata newMetadata,
				IStoreMetadata ownerMetadata) {
			// The target partition is recomputed from the new metadata. The field mapping is built
			// after the index position because it depends on that position.
			final int newTargetPartitionId = MultiVersionStorePartition.getTargetPartitionId(newMetadata, ownerMetadata, this.ownerPartitionId);
			final int newTargetIndexPosition = this.findIndexPositionInTargetStore(newMetadata);
			final int [] newOwnerFieldsToRead = this.createFieldMapping(newMetadata, newTargetIndexPosition);
			// The mapper, instance id, mapping column and mapping size are carried over, so both
			// bases share the same mapping data.
			final NoIndexConcreteReferenceBase newBase = new NoIndexConcreteReferenceBase(
					newMetadata,
					this.ownerPartitionId,
					newTargetPartitionId,
					newTargetIndexPosition,
					this.mapper,
					this.instanceId,
					this.mapping,
					this.mappingSize,
					newOwnerFieldsToRead);
			// The consumer receives the old base and the new base, in that order.
			baseConsumer.accept(this, newBase);
			return newBase;
		}
		
		@Override
		public NoIndexConcreteReferenceBase spawnWithNewTargetIndexDictionary(IWritableDictionary<?> dictionary) {
			// The mapper is rebuilt from the new dictionary. Unlike spawnWithNewMetadata, this
			// base gets a fresh instance id, while the mapping column stays shared.
			final ToIntFunction<int[]> mapper = AConcreteReferenceFactory.createMapper(dictionary, this.metadata);
			return new NoIndexConcreteReferenceBase(this.metadata,
									ownerPartitionId,
									targetPartitionId,
									targetIndexPosition,
									mapper,
									IMultiVersionConcreteReference.ID_GENERATOR.getAsLong(),
	                                this.mapping,
									this.mappingSize,
									this.ownerFieldsToRead);
		}
	}

	/**
	 * Versions for {@link MultiVersionNoIndexConcreteReference}.
	 */
	protected static class NoIndexConcreteReferenceVersion extends AConcreteReferenceVersion<
			NoIndexConcreteReferenceBase,
			NoIndexConcreteReferenceTransaction,
			NoIndexConcreteReferenceVersion> {

		/**
		 * Constructor.
		 *
		 * @param epoch
		 * 		The epoch.
		 * @param base
		 * 		The base.
		 */
		public NoIndexConcreteReferenceVersion(final IEpoch epoch, final NoIndexConcreteReferenceBase base) {
			super(epoch, base);
		}

		@Override
		public IBitmap getReferencingRows(final IStorePartitionView ownerPartition, final List<int[]> targetPoints) {
			assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
			final IRecordSetView records = ownerPartition.getRecords();
			// The mapping size is only used as the initial capacity of the result bitmap.
			return this.base.getBatchReferencingRows(records, targetPoints, this.base.mappingSize);
		}

		@Override
		public IInternalConcreteReferenceVersion rewrite(
				IEpoch newEpoch,
				IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
			// The rewritten version keeps no link to the old one. Its base is the one the rewrite
			// context substitutes for the current base.
			return new NoIndexConcreteReferenceVersion(newEpoch, rewriteContext.getRewrittenBase(base));
		}
	}

	/**
	 * Transaction for {@link MultiVersionNoIndexConcreteReference}.
	 */
	protected static class NoIndexConcreteReferenceTransaction
			extends AConcreteReferenceTransaction<NoIndexConcreteReferenceBase> {

		/**
		 * Constructor.
		 *
		 * @param base
		 * 		The base.
		 */
		public NoIndexConcreteReferenceTransaction(final NoIndexConcreteReferenceBase base) {
			super(base);
		}

		@Override
		public IBitmap getReferencingRows(
				final IStorePartitionView ownerPartition,
				final List<int[]> targetPoints) {
			assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
			final IRecordSetView records = ownerPartition.getRecords();
			// A transaction answers from its own base, so it sees its uncommitted state.
			return this.base.getBatchReferencingRows(records, targetPoints, this.base.mappingSize);
		}
	}

}
