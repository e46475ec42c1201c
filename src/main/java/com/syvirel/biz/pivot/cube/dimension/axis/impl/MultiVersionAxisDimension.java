package com.syvirel.biz.pivot.cube.dimension.axis.impl;

import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionAxisDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.MultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.MultiVersionAxisHierarchy;

import java.util.Collections;
import java.util.List;

/**
 * Multi-version {@link IMultiVersionAxisDimension}.
 * <p>
 * This class also represents AxisDimension versions.
 *
 * @see IMultiVersionAxisDimension
 */
public class MultiVersionAxisDimension extends MultiVersionDimension<IMultiVersionAxisHierarchy, IAxisHierarchyVersion> implements IMultiVersionAxisDimension, IPivotMultiVersionTreeRewriting {

	/**
	 * Constructor
	 *
	 * @param hierarchies - Hierarchies of the dimension to be created.
	 * @param dimensionInfo - metadata associated to the dimension
	 */
	public MultiVersionAxisDimension(List<IMultiVersionAxisHierarchy> hierarchies, IDimensionInfo dimensionInfo, int defaultHierarchyIndex) {
		// Starts the dimension at Epoch.INITIAL_EPOCH. Use the epoch-taking constructor to start
		// from another epoch.
		this(hierarchies, dimensionInfo, Epoch.INITIAL_EPOCH, defaultHierarchyIndex);
	}

	/**
	 * Constructor
	 *
	 * @param hierarchies - Hierarchies of the dimension to be created.
	 * @param dimensionInfo - metadata associated to the dimension
	 * @param initialEpoch - Initial epoch used for the dimension and subsequent hierarchy creation.
	 */
	public MultiVersionAxisDimension(List<IMultiVersionAxisHierarchy> hierarchies, IDimensionInfo dimensionInfo, IEpoch initialEpoch, int defaultHierarchyIndex) {
		super(hierarchies, dimensionInfo, initialEpoch, defaultHierarchyIndex);
	}

	/**
	 * Constructor
	 *
	 * @param mah - Hierarchy of the dimension to be created.
	 * @param info - metadata associated to the dimension and its hierarchy
	 */
	public MultiVersionAxisDimension(MultiVersionAxisHierarchy mah, IDimensionInfo info, int defaultHierarchyIndex) {
		// The single hierarchy is wrapped in an immutable one-element list, so
		// defaultHierarchyIndex must be 0; any other index throws IndexOutOfBoundsException during
		// construction.
		this(Collections.singletonList(mah), info, defaultHierarchyIndex);
	}

	@Override
	public void rewriteMultiVersion(PivotMultiVersionRewriteContext context) {
		// Every hierarchy must implement IPivotMultiVersionTreeRewriting, or the cast throws
		// ClassCastException. All hierarchies are rewritten with the same context. No new
		// dimension version is created here.
		hierarchies.stream()
				.map(IPivotMultiVersionTreeRewriting.class::cast)
				.forEach(h -> h.rewriteMultiVersion(context));
	}

}
