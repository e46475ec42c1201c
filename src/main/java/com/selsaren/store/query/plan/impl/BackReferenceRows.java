/*
 * Compiles a back-reference merge into one of two operations, chosen by the owning flag. The
 * owning variant starts from the rows already matched on the target partition and finds the
 * owner-partition rows that reference them through the owner's concrete reference. The incoming
 * variant walks a list of owner partitions paired by index with their incoming references, and it
 * gathers the reached rows of one partition into a single lazily created bitmap. Both variants get
 * their source rows from the holder through getFromRows and check for cancellation before working.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.impl.CompiledFilterPreviousResult;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.ICompiledOwnReferenceOperation;
import com.selsaren.store.query.plan.ICompiledPartitionOperation;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.util.impl.LazyObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the construction of {@link ICompiledPartitionOperation} for BackReference rows operation.
 * <p>
 * This {@link IStoreRowMerge} handle the construction of the operation
 * with respect to the owning or incoming direction.
 *
 */
public class BackReferenceRows extends ABackReferenceRows {

	public BackReferenceRows(ITreeStoreNode fromNode, ITreeStoreNode toNode, boolean owning, int referenceId,
			boolean isOuterReference) {
		super(fromNode, toNode, owning, referenceId, isOuterReference);
	}
	
	/**
	 * Copies the five settings of another merge, for example to turn an abstract merge into this
	 * concrete one.
	 */
	public BackReferenceRows(ABackReferenceRows other) {
		this(other.fromNode,other.toNode,other.owning,other.referenceId,other.isOuterReference);
	}


	@Override
	public int getCost() {
		return 10;
	}

	@Override
	public String toString() {
		return "BackReferenceRows [fromNode=" + this.fromNode + ", owning=" + this.owning + ", referenceIndex="
				+ this.referenceId + "]";
	}
	@Override
	public String getSummary(IQueriedStore queriedStore) {
		// The owning summary looks up the reference metadata by id to print the target store and
		// reference names, while the incoming summary prints the node and the raw reference id.
		if (owning) {
			IReferenceMetadata reference = queriedStore.getStore().getReferencesMetadata().get(referenceId);
			return RowReferenceMerge.getOuterSummary(isOuterReference, "back")
					+ " reference rows of " + reference.getTargetStoreName()
					+ " via reference " + reference.getName() + ".";
		} else {
			return RowReferenceMerge.getOuterSummary(isOuterReference, "back")
					+ " reference rows of " + this.fromNode
					+ " via incoming reference " + referenceId;
		}
	}

	@Override
	public ICompiledPartitionOperation compile(int limit) {
		// The limit is passed to the chosen variant; the incoming variant asserts that it is 0.
		return (this.owning) ? new CompiledOwnReferenceRows(limit) : new CompiledIncommingReferenceRows(limit);
	}

	public class CompiledOwnReferenceRows extends ACompiledBackReferenceRows implements ICompiledOwnReferenceOperation {

		public CompiledOwnReferenceRows(int limit) {
			super(limit);
		}

		@Override
		public IBitmap proceed(
				IStorePartitionView ownerPartition,
				IStorePartitionView targetPartition,
				IMatchingRowsHolder holder) {
			assert owning : "This should be incoming reference rows operation";
			CancellationUtils.checkCurrentInterruption();
			// A null target partition means there are no target rows to start from, so an outer
			// reference keeps every owner row up to the limit and an inner one keeps none.
			if (targetPartition == null) {
				//Owning, the partition has no parent partition, we get all rows backwards
				return (isOuterReference) ? collectAllRows(ownerPartition, limit) : ResultMerger
						.createEmptyBitmap();
			} else {
				IConcreteReference concreteReference = ownerPartition.getConcreteReference(referenceId);
				
				int fromPartitionId = targetPartition.getPartitionId();

				IRecordSetView fromRecords = targetPartition.getRecords();
				// Source rows are the rows of fromNode matched on the target partition; the call
				// stores them in the holder when all rows matched.
				IBitmap fromRows = getFromRows(holder, fromRecords, fromPartitionId);
				if (isOuterReference) {
					return ResultMerger.limitRows(
							concreteReference.getOuterReferencingRows(
									ownerPartition,
									targetPartition,
									fromRows), limit);
				} else {
					if (fromRows == null) {
						// An empty target partition gives no from rows, so no owner row matches.
						return ResultMerger.createEmptyBitmap();
					}
					// Each matched target row becomes one lookup point made of its dictionarized
					// values at the reference's target field positions; for example, 3 matched
					// rows with target fields [0, 2] give 3 arrays of 2 ints.
					List<int[]> targetPoints = new ArrayList<>(fromRows.cardinality());
					int[] targetFields = concreteReference
							.getMetadata()
							.getTargetFieldPositions();
					fromRows.forEachBit((row) -> {
						targetPoints.add(fromRecords.readDictionarizedFields(row, targetFields));
						return true;
					});
					IBitmap result = ResultMerger.limitRows(
							concreteReference.getReferencingRows(
									ownerPartition,
									targetPoints), limit);
					// A null from the lookup is replaced by an empty bitmap, so this branch never
					// returns null.
					return (null == result) ? ResultMerger.createEmptyBitmap() : result;
				}
			}
		}

		@Override
		public int getReferenceId() {
			return referenceId;
		}

		protected IBitmap collectAllRows(IStorePartitionView ownerPartition, int limit) {
			IRecordSetView records = ownerPartition.getRecords();
			if (records.size() == 0) {
				return ResultMerger.createEmptyBitmap();
			} else {
				// A limit applies only when it is non-zero and smaller than the record count; for
				// example, a limit of 5 over 3 records scans all rows.
				boolean hasLimit = limit != 0 && limit < records.size();
				IBitmap result = ResultMerger.createEmptyBitmap(
						hasLimit ? limit : records.size());
				if (hasLimit) {
					// one-element-array lets the lambda update the counter
					final int[] count = new int[] { 0 };
					records.scan((row, record) -> {
						result.set(row);
						// With a limit of 5, the fifth row makes the counter 5, and 5 < 5 is
						// false, so the scan stops with exactly 5 rows set.
						return ++count[0] < limit;
					});
				} else {
					records.scan((row, record) -> {
						result.set(row);
						return true;
					});
				}
				return result;
			}
		}

	}

	public class CompiledIncommingReferenceRows extends ACompiledBackReferenceRows implements ICompiledIncomingReferenceOperation {

		public CompiledIncommingReferenceRows(int limit) {
			super(limit);
		}

		@Override
		public IBitmap proceed(
				IStorePartitionView partition,
				List<IStorePartitionView> ownerPartitions,
				List<IConcreteReference> incomingReferences,
				IMatchingRowsHolder holder) {

			if (incomingReferences.isEmpty()) {
				//If there are no referencing, there is no node to enrich this partition
				return ResultMerger.createEmptyBitmap();
			} else {
				assert !isOwning() : "This should be out-going reference rows operation";
				// Only the final operation of a query receives a non-zero limit, so a limit here
				// would be ignored.
				assert this.limit == 0 : "This should not be the last operation";

				// One bitmap sized to this partition's records is shared by every owner partition,
				// so rows reached through different references accumulate in it.
				LazyObject<IBitmap> referencedRows = ResultMerger
						.createLazyBitmap(partition.getRecords().size());

				int end = ownerPartitions.size();
				// ownerPartitions and incomingReferences are read at the same index, so the two
				// lists must be aligned and incomingReferences must be at least as long.
				for (int i = 0; i < end; i++) {
					IStorePartitionView fromPartition = ownerPartitions.get(i);
					CancellationUtils.checkCurrentInterruption();
					int fromPartitionId = fromPartition.getPartitionId();
					IBitmap fromRows = getFromRows(holder, fromPartition.getRecords(),
							fromPartitionId);
					IConcreteReference incomingReference = incomingReferences.get(i);

					CompiledFilterPreviousResult.searchIncomingReference(
							fromRows,
							incomingReference,
							partition,
							referencedRows);
				}
				return referencedRows.getValue();
			}
		}

	}

}
