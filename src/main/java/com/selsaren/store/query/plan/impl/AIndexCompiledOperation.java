package com.selsaren.store.query.plan.impl;

import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PositionUniquePartitionSelector;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IIndexOperation;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.set.TIntSet;

/**
 * Abstract implementation of an {@link ICompiledPartitionContentOperation} that can be answered by an index.
 *
 */
public abstract class AIndexCompiledOperation implements ICompiledPartitionContentOperation, IIndexOperation {

	/** The extractor of parameters */
	protected final IDictionaryOperand[] extractors;
	protected final int indexId;

	/**
	 * The positions of the fields that are indexed by the index
	 */
	protected final int[] indexFields;


	protected AIndexCompiledOperation(
			int indexId,
			IDictionaryOperand[] extractors,
			int[] indexFields) {
		super();
		this.indexId = indexId;
		this.extractors = extractors;
		this.indexFields = indexFields;
	}

	@Override
	public int getIndexId() {
		return indexId;
	}

	/**
	 * Yields one dictionary position per extractor, in extractor order; returns null as soon as an
	 * extractor yields no position, since no lookup point exists then.
	 */
	protected int[] getLookupPoint(final Object[] parameters) {
		// extract the lookup position from lookup parameters

		final IDictionaryOperand[] extractors = this.extractors;
		final int[] lookupPoint = new int[extractors.length];
		for (int i = 0; i < lookupPoint.length; i++) {
			TIntSet positions = extractors[i].getPositions(parameters);
			if (positions.isEmpty()) {
				return null;
			} else {
				// Each extractor must yield exactly one position; this is only checked with
				// assertions on, otherwise the first position returned by the iterator is used.
				assert positions.size() == 1;
				lookupPoint[i] = extractors[i].getPositions(parameters).iterator().next();
			}
		}
		return lookupPoint;
	}

	/**
	 * A selector is built only when the partitioning can skip partitions on the indexed fields;
	 * null means every partition is searched.
	 */
	@Override
	public IPartitionSelector extractPartitionSelector(
			IPartitioning baseStorePartitioning,
			IRecordFormat format) {
		//No access on parameter when evaluating if the operation can skip partitions
		if (baseStorePartitioning.canSkipPartitions(indexFields)) {
			return new PositionUniquePartitionSelector(indexFields,
					baseStorePartitioning,
					extractors,
					format);
		}
		return null;
	}
	
	@Override
	public boolean isContentOperation() {
		return true;
	}

}
