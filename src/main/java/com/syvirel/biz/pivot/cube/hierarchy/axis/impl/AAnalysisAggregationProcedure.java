package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAggregationHierarchyCreationContext;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ILocationBuilder;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Base for analysis aggregation procedures that adapts the map-based prefetch and context calls to
 * subclasses working with a single request and a single result. getDatabasePrefetches puts the one
 * request under the key "main", and createContext reads it back under that key. A subclass that
 * overrides one of these map-based methods must override the other.
 */
public abstract class AAnalysisAggregationProcedure<ContextT> implements IAnalysisAggregationProcedure<ContextT> {
	
	/** The description */
	protected final IAnalysisAggregationProcedureDescription description;
	/** The hierarchies associated to this filter */
	protected final List<IHierarchy> hierarchies;
	/** Developer friendly levels (never {@code null}) */
	protected final List<ILevel> underlyingLevels;
	
	/** Search cache for measures */
	protected final Collection<? extends IMeasureMember> supportedJoinMeasures;
	
	/**
	 * Constructor.
	 * 
	 * @param description The definition
	 * @param hierarchies The involved Hierarchies
	 * @param context The creation context
	 */
	protected AAnalysisAggregationProcedure(
			IAnalysisAggregationProcedureDescription description,
			Collection<? extends IHierarchy> hierarchies,
			IAggregationHierarchyCreationContext context) {
		this.description = description;
		
		// An empty input shares the immutable empty list. Otherwise the input is copied, so later
		// changes to the caller's collection do not reach this procedure. A null collection fails
		// here.
		if (hierarchies.isEmpty()) {
			this.hierarchies = Collections.emptyList();
		} else {
			this.hierarchies = new ArrayList<>(hierarchies);
		}
		
		// Save measures for later use
		this.supportedJoinMeasures = description.getJoinMeasures().stream()
				.map(desc -> context.getActivePivot().getMeasuresProvider().getMeasure(desc.getName()))
				.collect(Collectors.toSet());
		
		// Initialize the level of the implementation
		if (this.description.getUnderlyingLevels().isEmpty()) {
			// The immutable empty list keeps the field non-null, as its doc states, and the pivot
			// is not consulted.
			underlyingLevels = Collections.emptyList();
		} else {
			IActivePivot pivot = context.getActivePivot();
			// Levels are resolved once, in the order of the description's specifications.
			// expandOnUnderlyingLevels later expands the builder in this same order.
			underlyingLevels = description.getUnderlyingLevels().stream()
					.map(specification -> HierarchiesUtil.getLevel(pivot, specification))
					.collect(Collectors.toList());
		}
	}
	
	/**
	 * Default implementation used for backward compatibility
	 */
	@Override
	public Map<String, DatabasePrefetchRequest> getDatabasePrefetches(ILocation prefetchLocation, ICubeFilter filter) {
		final DatabasePrefetchRequest r = getDatabasePrefetch(prefetchLocation, filter);
		// A null request from the subclass means no prefetch. An empty map is returned rather than
		// a map holding null.
		if (null != r) {
			// This key must stay identical to the one createContext looks up below.
			return Collections.singletonMap("main", r);
		}
		return Collections.emptyMap();
	}
	
	/**
	 * Same function as {@link #getDatabasePrefetches(ILocation, ICubeFilter)} except that per definition it should itself return one request (not a {@link Map}).
	 * 
	 * @param prefetchLocation the prefetch location
	 * @param filter the cube filter
	 * @return the database prefetch
	 */
	protected abstract DatabasePrefetchRequest getDatabasePrefetch(ILocation prefetchLocation, ICubeFilter filter);
	
	/**
	 * Default implementation used for backward compatibility.
	 */
	@Override
	public ContextT createContext(
			final IActivePivotVersion pivot,
			final IScopeLocation primitiveRetrievalScope,
			final IScopeLocation targetScope,
			final IScopeLocation prefetchLocation,
			final Map<String, IDatabaseRetrievalResult> externalResults) {
		// The map is accepted only when it is empty or holds exactly the single "main" entry made
		// by the default getDatabasePrefetches. Any other shape means the prefetches were
		// customised without this method, so it fails rather than silently ignoring results.
		if (!externalResults.isEmpty()
				&& (externalResults.size() > 1 || !externalResults.containsKey("main"))) {
			throw new IllegalStateException(
					getClass().getSimpleName()+": If you override getDatabasePrefetches method, then you must override this method too");
		}
		
		// For an empty map, get returns null, so the subclass receives a null result when no
		// prefetch was made.
		return createContext(pivot, primitiveRetrievalScope, targetScope, prefetchLocation, externalResults.get("main"));
	}
	
	/**
	 * Same function as {@link #createContext(IActivePivotVersion, IScopeLocation, IScopeLocation, IScopeLocation, Map)} except that per definition it should itself take one result (not a {@link Map}).
	 * 
	 * @param pivot the pivot version
	 * @param primitiveRetrievalScope the primitive retrieval scope
	 * @param targetScope the target scope
	 * @param prefetchLocation the prefetch location
	 * @param externalResult the result of the database prefetch
	 * 
	 * @return the filter context
	 */
	protected abstract ContextT createContext(
			final IActivePivotVersion pivot,
			final IScopeLocation primitiveRetrievalScope,
			final IScopeLocation targetScope,
			final IScopeLocation prefetchLocation,
			final IDatabaseRetrievalResult externalResult);
	
	@Override
	public IAnalysisAggregationProcedureDescription getDescription() {
		return description;
	}
	
	@Override
	public Collection<IHierarchy> getHandledHierarchies() {
		return hierarchies;
	}
	
	@Override
	public Set<Class<? extends IContextValue>> getContextDependencies() {
		return Collections.emptySet();
	}
	
	/**
	 * Checks whether the given cube filter restricts any of the handled hierarchies.
	 *
	 * @param cubeFilter the cube filter to check
	 * @return true if at least one handled hierarchy is restricted
	 */
	protected boolean expressHandledHierarchies(ICubeFilter cubeFilter) {
		// With no handled hierarchy nothing can be restricted, and the sub-cube is not even looked
		// up.
		if(hierarchies.isEmpty()) {
			return false;
		}
		ISubCubeProperties sc = CubeFilter.getUnderlyingSubCube(cubeFilter);
		for (IHierarchy hierarchy : hierarchies) {
			final int hierarchyRestriction = sc.isHierarchyRestricted(
					hierarchy.getHierarchyInfo().getDimensionInfo().getName(), hierarchy.getName());
			// Any non-negative value counts as a restriction, and a negative value as none. The
			// first restricted hierarchy ends the search.
			if(hierarchyRestriction >= 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Expand the location on the underlying levels
	 *
	 * @param builder the builder to expand
	 */
	protected void expandOnUnderlyingLevels(ILocationBuilder builder) {
		// Each expansion applies in list order to the same builder. With no underlying levels, the
		// builder is left unchanged.
		for (ILevel level : underlyingLevels) {
			builder.expandToLevel(level.getLevelInfo());
		}
	}
}
