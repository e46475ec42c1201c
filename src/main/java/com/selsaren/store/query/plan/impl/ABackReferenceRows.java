/*
 * Holds the shared settings of a back-reference row merge between two tree nodes: the source and
 * destination nodes, the owning flag, the reference id and the outer flag. Compiling is left to
 * subclasses. The inner compiled class reads these fields through its enclosing instance, so each
 * compiled operation stays bound to the merge that created it. Its helpers resolve the source-node
 * rows of a partition from the matching-rows holder, and they build a full bitmap of the record
 * set when the holder reports that every row matches.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.impl.RecordSetRowsIterator;
import com.selsaren.store.query.plan.ICompiledPartitionOperation;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.IStoreRowMerge;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.util.impl.LazyObject;

/**
 * Implements the construction of {@link ICompiledPartitionOperation} for BackReference rows operation.
 * Subclasses implements the construction of the operation with respect to the owning or incoming direction.
 */
public abstract class ABackReferenceRows implements IStoreRowMerge {
	protected final ITreeStoreNode fromNode;
	protected final ITreeStoreNode toNode;
	/**
	 * Direction of the merge; fromOwnerToTarget returns its negation, so an owning merge reports
	 * false.
	 */
	protected final boolean owning;
	protected final int referenceId;
	protected final boolean isOuterReference;
	
	@Override
	abstract public ICompiledPartitionOperation compile(int limit);

	@Override
	public boolean fromOwnerToTarget() {
		return !owning;
	}

	public ABackReferenceRows(
			ITreeStoreNode fromNode,
			ITreeStoreNode toNode,
			boolean owning,
			int referenceId,
			boolean isOuterReference) {
		super();
		this.fromNode = fromNode;
		this.toNode = toNode;
		this.owning = owning;
		this.referenceId = referenceId;
		this.isOuterReference = isOuterReference;
	}

	/**
	 * Non-static inner class, so the compiled operation reads fromNode, owning and the other
	 * settings of the merge that compiled it.
	 */
	public class ACompiledBackReferenceRows {
		protected final int limit;

		public ACompiledBackReferenceRows(int limit) {
			super();
			this.limit = limit;
		}

		public IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning,IRecordFormat format) {
			return null;
		}

		public ITreeStoreNode getFromNode() {
			return fromNode;
		}

		protected IBitmap getFromRows(
				IMatchingRowsHolder holder,
				IRecordSetView records,
				int fromPartitionId) {
			IBitmap fromRows;
			// When every row matches, a full bitmap is built from the records and stored back with
			// setMatchingRows, so the caller gets an explicit bitmap for this node and partition
			// either way.
			if (!holder.allRowsMatch(fromNode, fromPartitionId)) {
				fromRows = holder.getMatchingRows(fromNode, fromPartitionId);
			} else {
				fromRows = getAllRows(records);
				holder.setMatchingRows(fromNode,
						fromPartitionId,
						fromRows);
			}
			return fromRows;
		}

		protected IBitmap getAllRows(IRecordSetView records) {
			// get() is only called inside the loop and the result is read with getValue, so an
			// empty record set can leave the bitmap uncreated; proceed checks its source rows for
			// null before reading them.
			final LazyObject<IBitmap> result = ResultMerger.createLazyBitmap(
					records.size());
			final RecordSetRowsIterator iterator = new RecordSetRowsIterator(records);
			while (iterator.hasNextRow()) {
				result.get().set(iterator.nextRow());
			}
			return result.getValue();
		}
		
		public boolean isContentOperation() {
			return false;
		}
		
		public boolean isOwning() {
			return owning;
		}

	}

}
