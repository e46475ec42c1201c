/*
 * Transaction of the BITMAP aggregate provider. After the parent commit or rollback, it appends
 * each point added since the transaction began, from initialPointIndexSize up to the current point
 * index size, to the base's bitmap index. It also supplies bitmap-specific expand-location
 * procedures.
 */
package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.IWritableBitmapIndex;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;

import java.util.List;

/**
 * Transaction of the BITMAP type aggregate provider.
 */
public class BitmapAggregateProviderTransaction extends AIndexedAggregateProviderTransaction<IWritableBitmapIndex> {

	/** Constructor. */
	public BitmapAggregateProviderTransaction(BitmapAggregateProviderBase base) {
		super(base);
	}

	@Override
	public void commit(final IEpoch epoch) {
		// The parent commit runs first, so the point index has reached its final size before the
		// append range is computed.
		super.commit(epoch);
		// Add the points to the BitmapIndex of the aggregate provider
		((BitmapAggregateProviderBase)this.base).appendPointsToBitmapIndex(this.initialPointIndexSize, this.base.pointIndex.size());
	}

	@Override
	public void rollback() {
		// Rollback still appends the range, because points already put in the point index stay
		// there, and the bitmap index must keep one entry per point.
		super.rollback();
		// Align the Bitmap index with the base
		((BitmapAggregateProviderBase)this.base).appendPointsToBitmapIndex(this.initialPointIndexSize, this.base.pointIndex.size());
	}

	@Override
	protected AIndexedExpandLocationProcedure<IWritableBitmapIndex> createProcedure(StandardScopeLocation scopeLoc,
			List<ILevelInfo> levelsToExpand, List<? extends IHierarchy> hierarchies, IHierarchicalMapping mapping,
			int maxSize) {
		return new BitmapExpandLocationProcedure(scopeLoc, levelsToExpand, hierarchies, mapping, maxSize);
	}
}
