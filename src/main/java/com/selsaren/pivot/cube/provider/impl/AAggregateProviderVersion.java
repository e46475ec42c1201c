package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.SubCubeAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SubCubeMeasureHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Base implementation of ActivePivot aggregate provider version.
 *
 *
 * @param <V> Type of the {@link AAggregateProviderVersion}
 * @param <B> Type of the {@link AAggregateProviderBase}
 * @param <T> Type of the {@link ITransaction}
 */
public abstract class AAggregateProviderVersion<
		V extends AAggregateProviderVersion<V, B, T>,
		B extends AAggregateProviderBase,
		T extends ITransaction>
		extends ATransactionalVersion<V, B, T>
		implements
		ISquashableAggregateProviderVersion {

	/** The hierarchies. */
	protected final List<? extends IHierarchyVersion> hierarchies;

	/**
	 * Constructor
	 *
	 * @param epoch the epoch creation
	 * @param base the base
	 */
	protected AAggregateProviderVersion(
			final IEpoch epoch,
			final B base) {
		super(epoch, base);
		// Takes the hierarchy versions that are most recent when this version is created; later
		// hierarchy changes are not seen through it.
		this.hierarchies = base.getLatestHierarchies();
	}

	/**
	 * Constructor for rewriting.
	 *
	 * @param epoch the epoch creation
	 * @param base the base
	 * @param hierarchies the hierarchies versions
	 */
	protected AAggregateProviderVersion(
			final IEpoch epoch,
			final B base,
			List<? extends IHierarchyVersion> hierarchies) {
		super(epoch, base);
		this.hierarchies = hierarchies;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.base.getHierarchicalMapping();
	}

	@Override
	public IActivePivotContext getContext() {
		return this.base.getContext();
	}

	@Override
	public String getType() {
		return this.base.getType();
	}

	@Override
	public V getNext() {
		final Transition<V> transition = getTransition();
		// Null while no transition has been recorded from this version.
		return null == transition ? null : transition.getVersion();
	}

	@Override
	public final IInternalAggregatesRetrievalResult expandResult(final IInternalAggregatesRetrievalResult result, final IScopeLocation scope) {

		// Null and empty results are returned as they are, without expansion.
		if (result != null && !result.isEmpty()) {
			// Subcube restrictions from the base context are applied first, so the expansion runs
			// over the restricted hierarchies.
			final List<? extends IHierarchy> selectedHierarchies = applySubCubeProperties(this.base.context,
					this.hierarchies);

			// Expand the result based on the hierarchies
			final IIterableAggregatesRetrievalResult iterableResult = result.expandResult(selectedHierarchies, scope);

			// A null expansion is passed on as null rather than copied.
			if (iterableResult == null)
				return null;

			// The expanded result is copied into a point list before it is returned.
			return PointListRetrievalResult.copy(iterableResult);
		}
		else
			return result;
	}

	/**
	 * Modifies the given list of hierarchies as required by the subcube properties (if any) of the given query {@link IContext}.
	 * <p>
	 * If no subcube is present, the given hierarchies are returned. If a subcube is present, build the {@link SubCubeMeasureHierarchy} and
	 * {@link SubCubeAxisHierarchy}.
	 *
	 * @param context the query context
	 * @param baseHierarchies the base hierarchies to transform
	 * @return modified list of hierarchies
	 */
	protected List<? extends IHierarchy> applySubCubeProperties(final IContext context, final List<? extends IHierarchyVersion> baseHierarchies) {
		final ISubCubeProperties subCube = CubeFilter.getSubCubeFromContext(context);
		// Without a subcube the same list object is returned, not a copy.
		if (subCube == null) {
			return baseHierarchies;
		}

		final List<IHierarchy> subCubeHierarchies = new ArrayList<>(baseHierarchies.size());
		for (final IHierarchyVersion hierarchy : baseHierarchies) {
			// Every hierarchy must be either a measure or an axis hierarchy; any other type throws
			// and stops the whole conversion.
			if (hierarchy instanceof IMeasureHierarchy) {
				subCubeHierarchies.add(new SubCubeMeasureHierarchy(context, (IMeasureHierarchy) hierarchy));
			}
			else if (hierarchy instanceof IAxisHierarchy) {
				subCubeHierarchies.add(new SubCubeAxisHierarchy(context, (IAxisHierarchy) hierarchy));
			}
			else {
				throw new IllegalStateException("Unexpected hierarchy type: " + hierarchy.getClass().getSimpleName());
			}
		}
		return subCubeHierarchies;
	}
}
