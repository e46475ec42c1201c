package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.index.impl.Bits;
import com.selsaren.logging.MessagesCore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Removal collector to fill the {@link AIndexedAggregateProviderBase aggregate provider} when the
 * contributions are aggregates but some of their supporting points must be removed from the aggregation base.
 */

public class BitmapRemovalAggregateCollector<IndexT extends IBitmapIndex> extends ABitmapAggregateCollector<IndexT>{
		
	/** Logger */
	protected static final Logger logger = MessagesCore.getLogger(BitmapRemovalAggregateCollector.class);
	
	/** Number of unknown points to list at most in a formatted exception message (see {@link #mapContributions(IPointList, int)}) */
	private static final int unknownPointLimit = 10;
	
	/** List of rows of points added within this transaction: once removed, they can be discarded */
	protected volatile TIntList addRemoveWithinTransaction = new TIntArrayList();
	
	/** Positions of the points whose aggregate lost its last contribution */
	protected final TIntCollection removedPointsCandidates = new TIntHashSet();
	
	/** Bitmap of removedPoints */
	protected IBitmap removedPointsCandidatesBitmap;
	
	/**
	 * Constructor
	 * @param transaction the aggregate provider transaction
	 */
	public BitmapRemovalAggregateCollector(AIndexedAggregateProviderTransaction<IndexT> transaction) {
		super(transaction);
	}

	@Override
	protected long[] mapContributions(final IPointList contributedPoints, int numContributions) throws ContributionException {
		
		List<ILocation> unknownPoints = null;
		ContributionException ex = null;

		// A negative position from this point index means the point has no aggregate in the base.
		ColumnarIntegerArrayDictionary parentPointIndex = transaction.getBase().pointIndex;
		
		long[] mapping = new long[numContributions];
		for(int c = 0; c < numContributions; ++c) {
			int pointPos = parentPointIndex.getPosition(contributedPoints, c);
			if (pointPos < 0) {
				// Found an unknown point
				final int length = contributedPoints.readLength(c);
				final int[] pt = new int[length];
				for(int i = 0; i < length; ++i) {
					pt[i] = contributedPoints.readCoordinate(c, i);
				}
				ILocation loc = transaction.getBase().getHierarchicalMapping().pointToLocation(pt);
				// Only the first unknown point goes into the exception, with its contribution
				// index and the total. The others appear only in the logged message.
				if (null == ex) {
					// Start accumulating the unknown points
					unknownPoints = new ArrayList<ILocation>();
					ex = new ContributionException("Trying to disaggregate an unknown point (contribution {1} on {2}): {0}", loc, c, numContributions);
				}
				unknownPoints.add(loc);
				// With unknownPointLimit at 10, the scan stops at the tenth unknown point. The
				// partial mapping is never returned because ex is set.
				if (unknownPoints.size() >= unknownPointLimit) {
					// Found enough unknown points
					break;
				}
			}
			// Packs point position and contribution index into one long. Bits.unpack1 and
			// Bits.unpack2 read them back in unsafeAssignTargetRowsAndCount.
			mapping[c] = Bits.pack(pointPos, c);
		}
		if (null != ex) {
			// There have been some unknown points
			StringBuilder b = new StringBuilder();
			b.append("Found ");
			// "at least" because the loop may have stopped early, before scanning all
			// contributions.
			if (unknownPoints.size() >= unknownPointLimit) {
				b.append("at least ");
			}
			b.append(unknownPoints.size()).append(" unknown points among the ").append(numContributions).append(" contributions to disaggregate: ");
			for(ILocation loc : unknownPoints) {
				b.append(loc).append(" ; ");
			}
			// Strip the last ; and space
			b.setLength(b.length() - 2);
			logger.severe(b.toString());
			throw ex;
		}
		
		return mapping;
	}

	@Override
	protected long[] unsafeAssignTargetRowsAndCount(final long[] pointToContributionMapping, IAggregationBinding countBinding, final IAggregationBinding selfCountBinding) throws ContributionException {

		AIndexedAggregateProviderTransaction<IndexT> transaction = this.transaction;
		IIntegerArrayTransaction pointToAggregateMapping = transaction.pointToAggregateMappingTransaction;
		AIndexedAggregateProviderBase<IndexT> base = transaction.getBase();
		AggregateStore aggStore = base.aggregateStore;

		// This value marks a point that has no aggregate row.
		final int emptyValue = pointToAggregateMapping.getEmptyValue();
		final int numContributions = pointToContributionMapping.length;

		long[] mappings = new long[numContributions];
		
		// Rows below initialStoreSize existed before this transaction. Rows from there up to
		// storeSize were created within it.
		int aggBaseSize = transaction.initialStoreSize;
		int nextNewRow = transaction.storeSize;

		for(int c = 0; c < numContributions; ++c) {

			long m = pointToContributionMapping[c];
			final int pointPos = Bits.unpack1(m);		
			final int contribPos = Bits.unpack2(m);

			addImpactedPoint(pointPos);
		
			// Find the aggregate this point contributes to
			int previousRow = pointToAggregateMapping.getValue(pointPos);
			if (previousRow == emptyValue) {
				throw new ContributionException(MessageUtil.formMessage("Trying to disaggregate from empty row: {0}", pointPos));
			}

			long currentCount = aggStore.count(previousRow);
			assert currentCount> 0;
			// Check if this is the case where the aggregate to update is about to
			// contain 0 contributions
			if (currentCount == 1) {
				// Reset the map accordingly
				pointToAggregateMapping.set(pointPos, emptyValue);
				// Reset this aggregate entirely
				mappings[c] = Bits.pack(previousRow, -1);
				// Keep track of this point, to clean-up the bitmap matcher at the end of the transaction.
				removedPointsCandidates.add(pointPos);

				// Only rows created in this transaction are recycled. Older rows are left alone.
				if(previousRow >= aggBaseSize) {
					//This row was the result of a addition in 
					//dumpFrozenAggregate for this transaction.
					//We can free it for target row later
					addRemoveWithinTransaction.add(previousRow);
				}	
			} else if (previousRow < aggBaseSize) {
				// Assign a new target row
				int row = nextNewRow++;
				// A row from before this transaction is not written. The point moves to a fresh
				// row, and the pair records where the values are copied from and to.
				mappings[c] = Bits.pack(previousRow, row);
				pointToAggregateMapping.set(pointPos, row);
				
				// Capacity must cover the new row before the copy writes into it.
				base.ensureCapacity(row + 1);
				
				// Compute the result in the aggregate storage
				// Copy the previous aggregates into the new row
				selfCountBinding.copy(previousRow, row);
				// The copy must come first. Disaggregating before it would leave the row without
				// its previous values (see contributeToColumn).
				countBinding.disaggregate(contribPos, row);
			} else {
				//Here the row was the result of the addition
				//of a point and of a removal. The unique 
				//contribution is settled in place.
				mappings[c] = Bits.pack(previousRow, previousRow);
				// This row was created in this transaction, so it is updated in place; source and
				// target are the same row.
				countBinding.disaggregate(contribPos, previousRow);
			}
		}

		// The store grows by one row per copied aggregate, e.g. storeSize 100 with three copies
		// gives 103.
		transaction.updateStoreSize(nextNewRow);

		return mappings;
	}

	@Override
	protected void contributeToColumn(
			final int baseSize,
			final int pointPos,
			final int contribPos,
			final int previousAggRow,
			final int targetAggRow,
			final IAggregationBinding columnBinding,
			final IAggregationBinding selfColumnBinding) {
		
		// A negative target is the -1 packed for an aggregate that lost its last contribution;
		// nothing is written for it.
		if(targetAggRow >= 0) {
			Object fence = acquireFence();
			try { 
				/* Disaggregation copies the contribution value of the first argument to the target aggregate only
				 * if the target aggregate has never been used (tagged as used by the get operation).
				 * 
				 * It is therefore essential to perform the disaggregation only after the previous aggregate is copied to the
				 * target aggregate.
				 */
				if(previousAggRow < baseSize) {	
					// Copy the previous aggregates
					selfColumnBinding.copy(previousAggRow, targetAggRow);
					columnBinding.disaggregate(contribPos, targetAggRow);
				} else {
					// A row created in this transaction already holds its values, so there is no
					// copy, only the disaggregation.
					columnBinding.disaggregate(contribPos, targetAggRow);
				}
			} finally {
				releaseFence(fence);
			}
		}
	}
	
	// Mark old points for removal from the bitmap matcher at the next commit
	@Override
	protected void prepareCommit(IEpoch epoch) {
		if(!addRemoveWithinTransaction.isEmpty()) {
			((AIndexedAggregateProviderTransaction)transaction).getBase().addDiscardableRows(addRemoveWithinTransaction);
			// The list is replaced, not cleared, because the old list object was handed to the
			// base.
			addRemoveWithinTransaction = new TIntArrayList();
		}
		
		//Fill the bitmap containing the removed points candidates
		if(!removedPointsCandidates.isEmpty()) {
			int[] points = removedPointsCandidates.toArray();
			// The hash set has no order, so positions are sorted to set the bits in ascending
			// order.
			Arrays.sort(points);	
			removedPointsCandidatesBitmap = getBase().bitmapMatcher.createBitmap();
			for (int pointPos : points) {
				removedPointsCandidatesBitmap.set(pointPos);
			}
		}
		
		// The parent runs last, so the discardable rows and the candidates bitmap are ready when
		// it does.
		super.prepareCommit(epoch);
	}

}
