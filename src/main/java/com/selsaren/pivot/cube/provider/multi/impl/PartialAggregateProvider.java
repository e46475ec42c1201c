package com.selsaren.pivot.cube.provider.multi.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.IMixedWorkloadPool;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.SubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SimpleMeasuresProvider;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationMap;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IAggregateRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.AAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.APrimitiveAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.PartialProviderRetrievalInfo;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Generic implementation for the {@link IPartialAggregateProvider}.
 * <p>
 * The filters provided to the constructor are the filters defining the partial provider.
 *
 */
public class PartialAggregateProvider implements IPartialAggregateProvider, IMonitoredComponent {

	/** Name of the partial provider */
	protected final String name;

	/** Parent hierarchical mapping (mapping for measure member) */
	protected final IHierarchicalMapping parentMapping;

	/**
	 * Mapping from  parent hierarchy ordinal (0--&gt;n-1) to
	 * child hierarchy ordinal (1-&gt;p) (0 is ignored)
	 */
	protected final int[] parentToChild;

	/**
	 * Which is the maximal parent level included in the partial child,
	 * for the parent hierarchy ordinal (may be -1 for unrestricted)
	 */
	protected final int[] parentLeafRestriction;

	/**
	 * Total number of levels in parent cube,
	 * used in {@link #getLocationAffinity(ILocation)}
	 */
	protected final int totalNbOfParentLevels;

	/**
	 * Mapping from:
	 * - child hierarchy ordinal (0--&gt;n-1)
	 * - to parent hierarchy ordinal (1-&gt;p) (0 has value 0 and must be ignored)
	 */
	protected final int[] childToParent;

	/** Coordinate mapping from child to parent */
	protected final int[] partialCoordinates;

	/** Map of partial hierarchies, see {@link #getPartialHierarchies()} */
	protected final Map<String, Map<String, Integer>> partialHierarchies;

	/** Delegate provider */
	protected final IMultiVersionGlobalAggregateProvider delegate;

	/** Measures provider */
	protected final IMeasuresProvider measuresProvider;
	
	/** Restrictions used to define this partial provider */
	protected final IPartialProviderDefinition.IPartialProviderFilters filters;

	/** Filters but defined by single subcube properties */
	protected final ISubCubeProperties filtersAsSubCube;
	
	/**
	 * Constructor.
	 *
	 * @param name Name of the partial provider
	 * @param parentMapping Original hierarchical mapping
	 * @param delegate Inner cube delegate
	 * @param filters The restrictions used to define this partial provider
	 */
	public PartialAggregateProvider(String name, IHierarchicalMapping parentMapping, IMultiVersionGlobalAggregateProvider delegate, IPartialProviderDefinition.IPartialProviderFilters filters) {

		this.name = name;
		this.delegate = delegate;
		this.parentMapping = parentMapping;
		this.filters = filters;

		// getMapping reads this.delegate, so the delegate must be assigned before this call.
		IHierarchicalMapping childMapping = getMapping();
		parentToChild = new int[parentMapping.getHierarchyCount()];

		parentToChild[0] = 0;
		parentLeafRestriction = new int[parentToChild.length];
		parentLeafRestriction[0] = -1;
		int[] parentDepth = new int[parentToChild.length];


		// Creates a map with the partial hierarchies (with partial depth when it applies)
		this.partialHierarchies = new LinkedHashMap<>();
		for(int i = 1; i < childMapping.getHierarchyCount(); i++) {
			IHierarchyInfo childHierarchy = childMapping.getHierarchy(i);
			HierarchiesUtil.addToMap(partialHierarchies, childHierarchy.getDimensionInfo().getName(), childHierarchy.getName(), null);
		}

		// Reads delegate and parentMapping, both assigned above.
		this.measuresProvider = createMeasuresProvider();
		parentDepth[0] = 1; // Depth of the hierarchy at ordinal 0

		for(int i = 1; i < parentMapping.getHierarchyCount(); i++) {
			IHierarchyInfo originalHierarchy = parentMapping.getHierarchy(i);
			parentDepth[i] = parentMapping.getLevels(i).size();
			// A hierarchy without an 'All' level is a slicer hierarchy, which can never be omitted
			if(!ILevelInfo.ClassificationType.ALL.equals(parentMapping.getLevels(i).get(0).getClassificationType())) {
				// Slicer hierarchy, it must be present in the partial provider
				final String dimension = originalHierarchy.getDimensionInfo().getName();
				final String hierarchy = originalHierarchy.getName();
				final Map<String, Integer> partialByDim = partialHierarchies.get(dimension);
				// An omitted hierarchy must be addressed at its 'All' level, which a slicer
				// hierarchy does not have.
				if (partialByDim == null || !partialByDim.containsKey(hierarchy)) {
					throw new IllegalArgumentException("Hierarchy " + originalHierarchy.getName() + " is a slicer hierarchy and cannot be omitted from a partial provider.");
				}
			}

		}

		//
		// Looks for child hierarchies to identify parent hierarchies that are included in the child
		//
		// Vector of child Hierarchy ordinals - base 1
		// (0 has the same value and should be ignored)
		final int hierarchiesCount = HierarchiesUtil.countHierarchies(partialHierarchies) + 1;
		// Slot 0 stays 0 and is never read; slots 1 to count hold parent ordinals.
		childToParent = new int[hierarchiesCount];
		childToParent[0] = 0;

		// The fill also overwrites the 0 written above, so index 0 ends as -1, like every parent
		// hierarchy not found in the child. Every loop over this array starts at 1 and treats -1
		// as "absent from the partial provider".
		Arrays.fill(parentToChild, -1);
		for(int childOrdinal = 1; childOrdinal < childMapping.getHierarchyCount(); childOrdinal++) {
			IHierarchyInfo childHierarchy = childMapping.getHierarchy(childOrdinal);
			String childDimension = childHierarchy.getDimensionInfo().getName();
			String childHier = childHierarchy.getName();

			for(int parentOrdinal = 1; parentOrdinal < parentMapping.getHierarchyCount(); parentOrdinal++) {
				IHierarchyInfo parentHierarchy = parentMapping.getHierarchy(parentOrdinal);
				String parentDimension = parentHierarchy.getDimensionInfo().getName();
				String parentHier = parentHierarchy.getName();

				if(parentDimension.equals(childDimension) && parentHier.equals(childHier)) {
					parentToChild[parentOrdinal] = childOrdinal;
					// This is -1 when the child keeps every level. Otherwise it is the ordinal of
					// the deepest kept level: a parent with 4 levels and a child with 2 gives 1.
					parentLeafRestriction[parentOrdinal] = (childMapping.getLevels(childOrdinal).size() == parentMapping.getLevels(parentOrdinal).size()) ? -1 : childMapping.getLevels(childOrdinal).size() - 1;
					childToParent[childOrdinal] = parentOrdinal;

					// Records the restriction as the depth, or null when the child keeps every
					// level.
					HierarchiesUtil.addToMap(partialHierarchies, childDimension, childHier, -1 == parentLeafRestriction[parentOrdinal] ? null : parentLeafRestriction[parentOrdinal]);

					break;
				}
			}
		}

		//
		// Pre calculate coordinate mappings
		//
		partialCoordinates = new int[childMapping.getCoordinateCount()];
		// The child level index is used unchanged on the parent hierarchy, so a kept hierarchy's
		// levels must line up with the parent's first levels.
		for(int i = 0; i < childMapping.getCoordinateCount(); i++) {
			int childHierarchy = childMapping.getHierarchyIndex(i);
			int parentHierarchy = childToParent[childHierarchy];
			int level = childMapping.getLevelIndex(i);
			int parentCoordinate = parentMapping.getCoordinate(parentHierarchy, level);
			partialCoordinates[i] = parentCoordinate;
		}

		// Hierarchy 0 contributes 1 through parentDepth[0].
		this.totalNbOfParentLevels = IntStream.of(parentDepth).sum();
		this.filtersAsSubCube = convertFiltersToSubCubeProperties();
	}

	private IMeasuresProvider createMeasuresProvider() {
		final Collection<String> definedMeasures = delegate.getMeasures();
		final List<IMeasureMember> measures = new ArrayList<>();
		// A null measure set from the delegate exposes every aggregated measure of the parent
		// mapping. Otherwise only the measures it names are kept, in parent mapping order.
		if (definedMeasures != null) {
			for (IAggregatedMeasure<?, ?> member : parentMapping.getAggregatedMeasureMembers())  {
				if (definedMeasures.contains(member.getName())) {
					measures.add(member);
				}
			}
 		} else {
			measures.addAll(parentMapping.getAggregatedMeasureMembers());
		}
		return new SimpleMeasuresProvider(MeasuresUtil.indexMeasuresByName(measures));
	}

	@Override
	public IMeasuresProvider getMeasures() {
		return measuresProvider;
	}

	@Override
	public int[] getGlobalToPartialMapping() {
		// Returns the internal array itself, so writes by a caller change this provider's mapping.
		return parentToChild;
	}

	@Override
	public IPartialProviderDefinition.IPartialProviderFilters getFilters() {
		return filters;
	}

	@Override
	public IMultiVersionGlobalAggregateProvider getDelegate() {
		return this.delegate;
	}

	@Override
	public String getName() {
		return this.name;
	}

	protected IHierarchicalMapping getMapping() {
		return this.delegate.getHierarchicalMapping();
	}

	/**
	 * Returns true if the provider supports the scope of a {@link APrimitiveAggregatesRetrieval} (a subtask /
	 * child retrieval).
	 *
	 * @param parentLocation the location to filter
	 * @return true if the location is supported
	 */
	protected boolean supports(ILocation parentLocation) {

		for( int d = 1; d < parentToChild.length; d++) {
			if(parentToChild[d] == -1) {
				// Parent hierarchy is missing from the partial child
				// Scope is only allowed if single 'All' level coordinate
				int levelDepth = parentLocation.getLevelDepth(d - 1);
				// An omitted hierarchy accepts depth 0 or a single coordinate equal to
				// "AllMember". Anything deeper needs members the delegate does not hold.
				if(levelDepth > 1 || (levelDepth == 1 && !"AllMember".equals(parentLocation.getCoordinate(d - 1, 0)))) {
					return false;
				}
			} else {
				// Parent hierarchy is included
				// Scope is only allowed if stopping at a maximal level
				int levelDepth = parentLocation.getLevelDepth(d - 1);
				// True when the location goes below the deepest kept level, e.g. restriction 1
				// with depth 3, since 1 < 2.
				if( parentLeafRestriction[d] != -1 && parentLeafRestriction[d] < levelDepth - 1) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Transforms each location into a location in the delegate.
	 *
	 * @param parentLocations the locations of the parent cube
	 * @return A map containing the location in the delegate used to retrieve it as a value, and the original location as
	 * a key
	 */
	protected Map<ILocation, ILocation> restrictScope(Collection<ILocation> parentLocations) {

		Map<ILocation, ILocation> restrictedResult = new LocationMap<>(parentLocations.size());

		for(ILocation parentLocation : parentLocations) {
			// Keyed by the parent location, with its delegate-side counterpart as the value.
			restrictedResult.put(parentLocation, restrictScope(parentLocation));
		}

		return restrictedResult;
	}

	/** Converts a location of the parent cube into a location of the delegate. */
	public ILocation restrictScope(ILocation parentLocation) {

		// Child hierarchy h (from 1) fills slot h - 1 with the path from the parent location's
		// slot childToParent[h] - 1. The result follows child ordinal order.
		Object[][] childArray = new Object[childToParent.length - 1][];

		for(int h = 1; h < childToParent.length; h++) {
			int parentHier = childToParent[h];
			childArray[h - 1] = LocationUtil.copyPath(parentLocation, parentHier - 1);
		}

		return new Location(childArray);
	}

	/** Expands a location of the delegate into a location of the parent cube. */
	public ILocation expandScope(ILocation childLocation) {
		return new PartialExpandLocation(childLocation, parentToChild);
	}

	public <H extends IHierarchy> List<H> restrictHierarchies(List<H> parentHierarchies) {
		IHierarchicalMapping childMapping = getDelegate().getHierarchicalMapping();
		List<H> childHierarchies = new ArrayList<H>(childMapping.getHierarchies().size());
		for (IHierarchyInfo hierarchy : childMapping.getHierarchies()) {
			childHierarchies.add(parentHierarchies.get(hierarchy.getOrdinal())); /* Relies on the ordinals of the hierarchies to match */
		}
		return childHierarchies;
	}

	@Override
	public Map<String, Map<String, Integer>> getPartialHierarchies() {
		return this.partialHierarchies;
	}


	@Override
	public int getLocationAffinity(ILocation parentLocation) {

		// Parent locations carry no coordinate for hierarchy 0, hence the -1 here and the h - 1
		// indices below.
		if(parentLocation.getHierarchyCount() != parentToChild.length - 1) {
			throw new IllegalArgumentException("Unexpected parent location length: " + parentLocation);
		}

		// Example: hierarchy 0 counts 1, so a fully kept 3-level hierarchy plus an omitted 2-level
		// one give 6. At depth 1 on both, 3 - 1 = 2 is subtracted and the affinity is 4. A return
		// of -1 means the provider cannot answer the location.
		int affinity = totalNbOfParentLevels;
		for( int h = 1; h < parentToChild.length; h++) {
			int levelDepth = parentLocation.getLevelDepth(h - 1);
			if(parentToChild[h] == -1) {
				if(levelDepth > 1 || (levelDepth == 1 && !"AllMember".equals(parentLocation.getCoordinate(h - 1, 0)))) {
					return -1;
				}
			} else {
				// Location deeper than the levels kept by the partial provider -> no affinity
				if(parentLeafRestriction[h] != -1 && parentLeafRestriction[h] < levelDepth - 1) {
					return -1;
				}
				// Subtract the number of levels below the location depth
				if(parentLeafRestriction[h] != -1) {
					// Subtracts the kept levels that lie below the location: restriction 1 at
					// depth 1 removes 1. Absent hierarchies subtract nothing, so for the same
					// location a provider that omits more hierarchies scores higher.
					affinity -= parentLeafRestriction[h] + 1 - levelDepth;
				} else {
					affinity -= parentMapping.getLevels(h).size() - levelDepth;
				}
			}
		}

		return affinity;
	}

	public String[] getScopeDetail() {
		return calculateScope(partialHierarchies, getMapping());
	}

	public static String[] calculateScope(final Map<String, Map<String, Integer>> partialHierarchies, final IHierarchicalMapping mapping) {
		final Map<String, Set<String>> analysisHierarchies = getAnalysisHierarchies(mapping);
		final List<String> scopeDetails = new ArrayList<>();

		for (Map.Entry<String, Map<String, Integer>> dimEntry : partialHierarchies.entrySet()) {
			final String dimName = dimEntry.getKey();
			final Set<String> filter = analysisHierarchies.getOrDefault(dimName, Collections.emptySet());
			for (Map.Entry<String, Integer> hierEntry : dimEntry.getValue().entrySet()) {
				final String hierName = hierEntry.getKey();
				final Integer depth = hierEntry.getValue();

				// Hierarchies returned by getAnalysisHierarchies are skipped. Depth is printed
				// only when the partial provider cuts the hierarchy short.
				if (!filter.contains(hierName)) {
					if (depth == null) {
						scopeDetails.add("Hierarchy " + hierName + "@" + dimName);
					} else {
						scopeDetails.add("Hierarchy " + hierName + "@" + dimName + " - Depth= " + depth);
					}
				}
			}

		}

		return scopeDetails.toArray(new String[scopeDetails.size()]);
	}

	protected static Map<String, Set<String>> getAnalysisHierarchies(final IHierarchicalMapping mapping) {
		final int standardCount = mapping.getStandardCoordinateCount();
		final int totalCount = mapping.getCoordinateCount();
		if (standardCount < totalCount) {
			// Coordinates from the standard count up to the total are grouped as dimension name to
			// hierarchy names. calculateScope leaves those hierarchies out of the scope detail.
			return IntStream.range(standardCount, totalCount).boxed().collect(
					Collectors.groupingBy(
							c -> {
								final int hierarchyIdx = mapping.getHierarchyIndex(c);
								return mapping.getHierarchy(hierarchyIdx).getDimensionInfo().getName();
							},
							Collectors.mapping(
									c -> {
										final int hierarchyIdx = mapping.getHierarchyIndex(c);
										return mapping.getHierarchy(hierarchyIdx).getName();
									},
									Collectors.toSet()
							)
					)
			);
		}
		else {
			return Collections.emptyMap();
		}
	}

	public IPrimitiveRetrieval[] createRetrievals(CancellableCountedCompleter<?>[] parents, IExecutionPlan executionPlan,
			IScopeLocation location, IGlobalAggregateProviderVersion delegate, IAggregateProviderExecutionContext delegateExecutionContext) {
		final int numParents = parents.length;
		final PartialPrimitiveAggregatesRetrieval[] partialRetrievals = new PartialPrimitiveAggregatesRetrieval[numParents];
		for (int i = 0; i < numParents; i++) {
			// Index i is the partition, so partial retrieval i wraps parents[i].
			partialRetrievals[i] = new PartialPrimitiveAggregatesRetrieval(parents[i], getName(), location, executionPlan, i, parentMapping);
		}
		final ILocation restrictedLoc = restrictScope(location);
		// Here `delegate` is the version parameter, not the field. The partial retrievals are
		// passed as its parents, and the scope is restricted to the delegate's hierarchies.
		delegate.createRetrievals(partialRetrievals, executionPlan, new ScopeLocation(restrictedLoc, getDelegate().getHierarchicalMapping()), delegateExecutionContext);
		return partialRetrievals;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getDelegate().getProviderCoordinate() + "] {included hierarchies= " + this.partialHierarchies.keySet()  + "}";
	}

	public String getType(){
		return getDelegate().getType();
	}


	public Map<String, List<String>> getMeasuresDetail() {
		List<String> availableMeasures = new ArrayList<>();
		List<String> additionalMeasures = new ArrayList<>();
		// Each measure name goes to exactly one of the available or additional lists.
		this.measuresProvider.getAllMeasureNames().forEach(measure -> {
			if (this.measuresProvider.isAdditionalMeasure(measure)) {
				additionalMeasures.add(measure);
			} else {
				availableMeasures.add(measure);
			}
		});
		List<String> postprocessedMeasures = this.measuresProvider.getAllPostProcessorsMeasures().stream().map(IOlapElement::getName).collect(Collectors.toList());

		Map<String, List<String>> result = new HashMap<>();
		result.put("availableMeasures", availableMeasures);
		result.put("additionalMeasures", additionalMeasures);
		result.put("postprocessedMeasures", postprocessedMeasures);
		return result;
	}


	/**
	 * Represents a single retrieval query passing through a partial provider object,
	 * its result expanded from partial child to parent.
	 */
	public static class PartialPrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval {

		/** UID */
		private static final long serialVersionUID = 51100L;

		/** Parent mapping */
		protected final IHierarchicalMapping parentMapping;

		/** Name of the partial provider. */
		protected final String partialProviderName;

		/**
		 * Constructor, initializing result.
		 *
		 * @param parent Parent retrieval task
		 * @param partialName Name of partial provider
		 * @param location Retrieved aggregates scope
		 * @param executionPlan Aggregate provider execution plan
		 * @param partition Index of the partition in the execution plan
		 * @param parentMapping Mapping on the parent cube (with measures)
		 */
		public PartialPrimitiveAggregatesRetrieval(
			CancellableCountedCompleter<?> parent, String partialName, IScopeLocation location,
			IExecutionPlan executionPlan, int partition, IHierarchicalMapping parentMapping) {

			super(parent, executionPlan, location, partition);
			this.parentMapping = parentMapping;
			this.partialProviderName = partialName;
		}

		@Override
		public IMixedWorkloadPool getMixedWorkloadPool() {
			final List<CancellableCountedCompleter<?>> children = this.children;
			if (children == null || children.isEmpty()) {
				// No child retrieval: fall back to the default pool.
				return super.getMixedWorkloadPool();
			}
			assert children.size() == 1;
			// Uses the pool of the single underlying retrieval, which does the actual work.
			final IPrimitiveRetrieval underlyingRetrieval = (IPrimitiveRetrieval) children.get(0);
			return underlyingRetrieval.getMixedWorkloadPool();
		}

		@Override
		public IHierarchicalMapping getHierarchicalMapping() {
			return parentMapping;
		}

		@Override
		public boolean addMeasures(Collection<? extends IMeasureMember> measures) {
			boolean changed = super.addMeasures(measures);

			final List<CancellableCountedCompleter<?>> children = this.children;
			if (children != null) {
				for (CancellableCountedCompleter<?> child : children) {
					// Measures are also passed to the underlying retrieval. The result is true if
					// this retrieval or any child changed.
					changed |= ((IPrimitiveRetrieval) child).addMeasures(measures);
				}
			}

			return changed;
		}

		@Override
		protected void computeSafely() {
			startElapsedTimer();

			final List<CancellableCountedCompleter<?>> children = this.children;
			if (children != null && !this.children.isEmpty()) {
				assert children.size() == 1;
				// Runs the underlying retrieval inline in this task instead of forking it.
				children.get(0).compute();
			}
		}

		@Override
		protected void onCancelledComputation(Throwable t) {
			super.onCancelledComputation(t);
			for (AAggregatesRetrieval subtaskRetr : getSubtaskRetrievals()) {
				subtaskRetr.syncExec();
			}
		}

		@Override
		protected void completeResult(CountedCompleter<?> caller) throws Throwable {
			// No underlying retrieval gives a null raw result, while a null or empty underlying
			// result gives getEmptyResult(), so callers can tell the two cases apart.
			if (children.isEmpty()) {
				// No underlying retrieval -> no result.
				setRawResult(null);
				return;
			}
			assert children.size() == 1;
			final IPrimitiveRetrieval underlyingRetrieval = (IPrimitiveRetrieval) children.get(0);
			final IInternalAggregatesRetrievalResult underlyingResult = underlyingRetrieval.getResult();

			// Expand the result to the scope of the query
			if (underlyingResult != null && !underlyingResult.isEmpty()) {
				// Maps the delegate-side result back onto this retrieval's parent-cube location.
				setRawResult(underlyingResult.expandScope(location));
			} else {
				setRawResult(getEmptyResult());
			}
		}

		@Override
		public Collection<AAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
			return Collections.emptySet();
		}

		/**
		 * Getter for the name of the partial provider which created this retrieval.
		 *
		 * @return the partial provider name
		 */
		public String getPartialProviderName() {
			return this.partialProviderName;
		}

		@Override
		public IAggregateRetrievalInfo buildRetrieval(int id, int filterId, long executionStartTime) {
			return PartialProviderRetrievalInfo.buildRetrievalInfo(this, this.partialProviderName, id, filterId, executionStartTime);
		}

	} // class PartialPrimitiveAggregatesRetrieval

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		return this.delegate.compress(destroyOnly);
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList(
				new Property("ScopeDetail"),
				new Property("Measures details", "MeasuresDetail"),
				new Property("Type")
		);
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return null;
	}

	@Override
	public IStatistics getStatistics() {
		// Without a delegate there are no statistics, and null is returned.
		if (this.delegate != null) {
			return this.delegate.getStatistics();
		}
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		if (this.delegate != null) {
			return Collections.singletonMap("DelegateProvider", this.delegate);
		}
		return null;
	}

	@Override
	public ISubCubeProperties getFiltersAsSubCube() {
		return this.filtersAsSubCube;
	}

	/**
	 * Convert {@link IPartialProviderDefinition.IPartialProviderFilters} to {@link ISubCubeProperties}.
	 */
	private ISubCubeProperties convertFiltersToSubCubeProperties() {
		final SubCubeProperties subCubeProperties = new SubCubeProperties(true);
		this.filters.forEach((dimension, hierarchy, levelFilters) -> {
			// get all level ordinals
			final IHierarchyInfo hierarchyInfo = this.getHierarchyInfo(dimension, hierarchy);
			final List<LevelFilterInfo> levelFiltersForHierarchy = levelFilters.entrySet().stream()
					.map((levelAndGrantedMembers) -> {
						final int levelOrdinal = this.getLevelOrdinal(levelAndGrantedMembers.getKey(), hierarchyInfo);
						return LevelFilterInfo.of(levelOrdinal, levelAndGrantedMembers.getValue()); // value can be a collection of members or a single member
					}).sorted((o1, o2) -> new NaturalOrderComparator().compare(o1.ordinal, o2.ordinal))
					.collect(Collectors.toList());

			this.getMemberPathsForFilters(levelFiltersForHierarchy)
					.forEach((memberPath) -> {
						subCubeProperties.grantMembers(dimension, hierarchy, memberPath);
					});

		});
		return subCubeProperties;
	}


	/**
	 * Get all member paths for level filters.
	 * A member path is a path in the hierarchy granted by the partial provider from the "All" level to the leaf level.
	 * Since the level filters can filter members on any level, the path should contain as many elements as there are
	 * levels up the descendants level (can be the leaf level, or any level before that).
	 */
	private List<List<String>> getMemberPathsForFilters(List<LevelFilterInfo> levelFilterInfos) {
		List<List<String>> memberPathsForLevelFilters = new ArrayList<>();
		// At least one level filter is required. The last entry is the deepest level and seeds one
		// path per granted member. Paths are mutable ArrayLists so "AllMember" can be prepended
		// further down.
		for (String member : (levelFilterInfos.get(levelFilterInfos.size() - 1).grantedMembers)) {
			memberPathsForLevelFilters.add(new ArrayList<>(List.of(member)));
		}

		if (levelFilterInfos.size() > 1) {
			// Works upward, prefixing every existing path with each granted member, so the path
			// count multiplies. Levels 1 and 2 granting [A, B] and [x] give [A, x] and [B, x]. An
			// empty granted collection at any level leaves no paths.
			for (int i = levelFilterInfos.size() - 2; i >= 0; i--) {
				List<List<String>> newPaths = new ArrayList<>();
				for (String grantedMember : (levelFilterInfos.get(i).grantedMembers)) {
					memberPathsForLevelFilters.forEach(path -> {
						ArrayList<String> newPath = new ArrayList<>(List.of(grantedMember));
						newPath.addAll(path);
						newPaths.add(newPath);
					});
				}
				memberPathsForLevelFilters = newPaths;
			}
		}

		// Add "AllMember"
		if (levelFilterInfos.get(0).ordinal > 0) { // the member of the top level is not "AllMember"
			memberPathsForLevelFilters.forEach(path -> path.add(0, "AllMember"));
		}

		return memberPathsForLevelFilters;
	}

	private IHierarchyInfo getHierarchyInfo(String dimensionName, String hierarchyName) {
		// Matches by dimension and hierarchy name. An unknown pair throws.
		return parentMapping.getHierarchies().stream()
				.filter((h) -> h.getName().equals(hierarchyName) && h.getDimensionInfo().getName().equals(dimensionName))
				.findFirst()
				.orElseThrow(() -> new IxdaRoRuntimeException("No hierarchy found in mapping with name: " + hierarchyName + "@" + dimensionName));
	}

	private int getLevelOrdinal(String levelName, IHierarchyInfo hierarchyInfo) {
		// The level list comes from the parent mapping at the hierarchy's ordinal. An unknown
		// level name throws.
		return parentMapping.getLevels(hierarchyInfo.getOrdinal()).stream()
				.filter((lvl) -> lvl.getName().equals(levelName))
				.findFirst()
				.orElseThrow(() -> new IxdaRoRuntimeException("No level found in hierarchy " + hierarchyInfo.getName() + " with name: " + levelName))
				.getOrdinal();
	}

	@Data
	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	private static class LevelFilterInfo {
		public final Collection<String> grantedMembers;
		public final int ordinal;

		public static LevelFilterInfo of(int ordinal, Object grantedMembers) {
			// Collection elements go through String.valueOf, so a null element becomes "null". A
			// single null value throws NullPointerException on toString.
			if (grantedMembers instanceof Collection) {
				return new LevelFilterInfo(((Collection<?>) grantedMembers).stream().map(String::valueOf).collect(Collectors.toUnmodifiableList()), ordinal);
			}
			return new LevelFilterInfo(List.of(grantedMembers.toString()), ordinal);
		}
	}

}
