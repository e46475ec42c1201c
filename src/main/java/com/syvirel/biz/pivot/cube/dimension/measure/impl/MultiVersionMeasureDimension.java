package com.syvirel.biz.pivot.cube.dimension.measure.impl;

import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionMeasureDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionVersion;
import com.syvirel.biz.pivot.cube.dimension.impl.MultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MultiVersionMeasureHierarchy;

import java.util.Collections;
import java.util.List;

/**
 *
 * Multi-version Measure dimension
 *
 */
public class MultiVersionMeasureDimension
		extends MultiVersionDimension<IMultiVersionMeasureHierarchy, IMeasureHierarchyVersion>
		implements IMultiVersionMeasureDimension, IPivotMultiVersionTreeRewriting {

	/**
	 * Constructor
	 *
	 * @param hierarchies The hierarchies chained in this dimension.
	 * @param dimensionInfo The description of this dimension.
	 */
	public MultiVersionMeasureDimension(final List<IMultiVersionMeasureHierarchy> hierarchies, final IDimensionInfo dimensionInfo) {
		super(hierarchies, dimensionInfo, 0);
	}

	/**
	 * Constructor
	 *
	 * @param hierarchies The hierarchies chained in this dimension.
	 * @param dimensionInfo The description of this dimension.
	 * @param initialEpoch The initial version of this dimension.
	 */
	public MultiVersionMeasureDimension(
			final List<IMultiVersionMeasureHierarchy> hierarchies,
			final IDimensionInfo dimensionInfo,
			final IEpoch initialEpoch) {
		super(hierarchies, dimensionInfo, initialEpoch, 0);
	}

	/**
	 * Constructor
	 *
	 * @param mvh The hierarchy chained in this dimension.
	 * @param dimensionInfo The description of this dimension.
	 */
	public MultiVersionMeasureDimension(final MultiVersionMeasureHierarchy mvh, final IDimensionInfo dimensionInfo) {
		// Wraps the single hierarchy in an immutable one-element list and starts the dimension at
		// Epoch.INITIAL_EPOCH.
		this(Collections.singletonList(mvh), dimensionInfo, Epoch.INITIAL_EPOCH);
	}

	@Override
	public void rewriteMultiVersion(PivotMultiVersionRewriteContext context) {
		((IPivotMultiVersionTreeRewriting) defaultHierarchy).rewriteMultiVersion(context);
		// Looks up the rewritten counterpart of the current most recent version in the context,
		// after the hierarchy was rewritten, and then installs it as the latest version.
		final DimensionVersion<IMeasureHierarchyVersion> newLatest =
				context.getRewrittenVersion(getMostRecentVersion());
		setLatest(newLatest);
	}
}
