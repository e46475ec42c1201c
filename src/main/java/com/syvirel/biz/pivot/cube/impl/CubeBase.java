/*
 * Holds the cube state that its versions share: the dimension list, the hierarchies taken from
 * those dimensions, and the aggregate provider holder. An epoch-range discard is forwarded to
 * every dimension. A rewrite passes the multi-version rewrite context to each dimension and to the
 * provider holder, then wraps the same objects in a new base.
 */
package com.syvirel.biz.pivot.cube.impl;

import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProviderHolder;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;

import java.util.List;

/**
 * A Cube base.
 */
@SuppressWarnings("PMD.PreserveStackTrace")
public class CubeBase implements IPivotBaseTreeRewriting<CubeBase> {
	/** The cube dimensions */
	protected final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions;
	/** The cube aggregate provider holder */
	protected final IMultiVersionAggregateProviderHolder aggregateProviderHolder;
	/** The cube hierarchies */
	protected List<IMultiVersionHierarchy> mvHierarchies;

	/**
	 * The constructor of the cube base.
	 * 
	 * @param dimensions The base dimensions
	 * @param aggProviderHolder The aggregate provider holder
	 */
	public CubeBase(final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
			final IMultiVersionAggregateProviderHolder aggProviderHolder) {
		this.dimensions = dimensions;
		// The hierarchies are extracted once from the constructor argument, so they follow
		// whatever dimension list the base was built with.
		this.mvHierarchies = HierarchiesUtil.extractMvHierarchies(dimensions);
		this.aggregateProviderHolder = aggProviderHolder;
	}

	/**
	 * Only the dimensions receive the epoch range, in list order; the provider holder and the
	 * hierarchy list are not touched here.
	 */
	protected void discard(final IRangeUnion.Range epochs) {
		for (final IMultiVersionDimension<?> dim : this.dimensions) {
			dim.discard(epochs);
		}
	}

	@Override
	public CubeBase rewriteBase(final PivotMultiVersionRewriteContext context) {
		// Each dimension must implement IPivotMultiVersionTreeRewriting, or the cast throws
		// ClassCastException; dimensions are rewritten in place before the holder.
		this.dimensions.stream().map(IPivotMultiVersionTreeRewriting.class::cast).forEach(d -> d.rewriteMultiVersion(context));
		((IPivotMultiVersionTreeRewriting) this.aggregateProviderHolder).rewriteMultiVersion(context);
		// The new base reuses the same dimension list and holder objects, so its hierarchies are
		// extracted again by the constructor.
		return new CubeBase(this.dimensions, this.aggregateProviderHolder);
	}

	/**
	 * Gets the aggregate provider holder.
	 * 
	 * @return the aggregateProviderHolder
	 */
	public IMultiVersionAggregateProviderHolder getAggregateProviderHolder() {
		return this.aggregateProviderHolder;
	}
}
