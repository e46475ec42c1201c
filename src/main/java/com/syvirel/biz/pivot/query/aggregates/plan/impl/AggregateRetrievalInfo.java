package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.pivot.cube.provider.bitmap.impl.AIndexedAggregateProviderBase;
import com.selsaren.util.impl.QfsClass;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IAggregateRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IAggregateRetrievalInfo}.
 *
 */
public class AggregateRetrievalInfo extends NoOpAggregateRetrievalInfo {

	/** serialVersionUID */
	static final long serialVersionUID = 51100L;

	/** The retrieval points at this location */
	protected final List<IAggregateRetrievalInfo.RetrievalLocation> location;

	/** The retrieved measures at this location */
	protected final List<String> measures;

	/** the name of the measure provider retrieving this retrieval */
	protected final String measureProvider;

	/** the result size of each sub-retrieval
	 * @see IAggregatesRetrieval#getResultSize()*/
	protected final int[] resultSizes;

	/** Timing information for the retrieval */
	protected final Map<IRetrievalInfo.TimingDescription, long[]> timingInfo;

	/**
	 * Constructor.
	 *
	 * @param retrId internal id
	 * @param retrieval the underlying retrieval
	 * @param filterId filter id
	 * @param resultSizes the result sizes of the sub-retrievals
	 * @param timingInfo computed timing information map.
	 */
	public AggregateRetrievalInfo(final int retrId, final IAggregatesRetrieval retrieval, final int filterId,
	        int[] resultSizes,
		    Map<IRetrievalInfo.TimingDescription, long[]> timingInfo) {
		super(retrId, retrieval, filterId);
		// The execution plan for this retrieval
		final ExecutionPlan execPlan = (ExecutionPlan) retrieval.getExecutionPlan();
		// The location is converted with its own hierarchical mapping, so coordinates and level
		// names come from the same structure.
		this.location = AggregateRetrievalInfo.convertLocation(retrieval.getLocation(), retrieval.getLocation().getHierarchicalMapping());
		this.measures = retrieval.getMeasures().stream().map(Object::toString).collect(Collectors.toList());
		// String.valueOf prints "null" rather than throwing when no measures provider is set.
		this.measureProvider = String.valueOf(execPlan.getMeasuresProvider());
		this.resultSizes = resultSizes;
		this.timingInfo = timingInfo;
	}

	/**
	 * Constructor
	 * @param retrId internal id
	 * @param retrieval the underlying retrieval
	 * @param filterId filter id
	 * @param timingInfo computed timing information map.
	 */
	public AggregateRetrievalInfo(final int retrId, final IAggregatesRetrieval retrieval, final int filterId,
            Map<IRetrievalInfo.TimingDescription, long[]> timingInfo) {
		super(retrId, retrieval, filterId);
		final ExecutionPlan execPlan = (ExecutionPlan) retrieval.getExecutionPlan();
		this.location = AggregateRetrievalInfo.convertLocation(retrieval.getLocation(), retrieval.getLocation().getHierarchicalMapping());
		this.measures = retrieval.getMeasures().stream().map(Object::toString).collect(Collectors.toList());
		this.measureProvider = String.valueOf(execPlan.getMeasuresProvider());
		// Without sibling data, the array holds a single entry, the retrieval's own result size.
		this.resultSizes = new int[] { retrieval.getResultSize() };
		this.timingInfo = timingInfo;
	}

	/**
	 * Hierarchy index h in the location matches index h + 1 in the mapping. The level names and
	 * the path of each hierarchy both have depth entries. For example, a hierarchy with an ALL
	 * level, depth 3 and coordinates (AllMember, "EUR", null) gives levels [ALL, name of level 1,
	 * name of level 2] and path [AllMember, "EUR", "*"].
	 */
	protected static List<IAggregateRetrievalInfo.RetrievalLocation> convertLocation(ILocation location, IHierarchicalMapping mapping) {
		final List<IAggregateRetrievalInfo.RetrievalLocation> result = new ArrayList<>();
		final int numHierarchies = location.getHierarchyCount();
		for (int h = 0; h < numHierarchies; ++h) {
			final int depth = location.getLevelDepth(h);
			// A hierarchy not expressed in the location has no entry in the result.
			if(depth == 0) {
				continue;
			}
			final int startLevel = mapping.hierarchyHasAll(h + 1) ? 1 : 0;
			// A hierarchy located only on its ALL level (depth 1 with ALL) is also skipped. So an
			// all-level location gives an empty list.
			if(startLevel >= depth) {
				continue;
			}

			final IHierarchyInfo hierInfo = mapping.getHierarchy(h + 1);
			final String dimension = hierInfo.getDimensionInfo().getName();
			final String hierarchy = hierInfo.getName();
			final List<String> level = new ArrayList<>(depth);
			if (startLevel == 1) {
				// The ALL level is not looked up in the mapping, its name is added directly
				level.add(ILevelInfo.ClassificationType.ALL.name());
			}
			for (int l = startLevel; l < depth; ++l) {
				final ILevelInfo lvl = mapping.getLevelInfo(mapping.getCoordinate(h + 1, l));
				level.add(lvl.getName());
			}
			List<Object> path = new ArrayList<>(depth);
			// Construct the levels of the path for this hierarchy
			for (int l = 0; l < depth; ++l) {
				Object coord = location.getCoordinate(h, l);
				// A null coordinate is a wildcard and is shown as "*".
				path.add(coord == null ? "*" : coord);
			}
			result.add(new IAggregateRetrievalInfo.RetrievalLocation(dimension, hierarchy, level, path));
		}
		return result;
	}

	/**
	 * Retrieves friendly info about the current retrieval.
	 *
	 * @param retrieval the retrieval to describe
	 * @param id internal id
	 * @param filterId filter id
	 * @param executionStartTime Time when the whole execution started
	 * @return the {@link IAggregateRetrievalInfo}
	 */
	public static IAggregateRetrievalInfo buildRetrievalInfo(IAggregatesRetrieval retrieval, int id, int filterId, long executionStartTime) {
		final IAggregatesRetrieval[] siblings = retrieval.getExecutionPlan().getSiblings(retrieval);
		// With no siblings, the timing map is empty and the result sizes hold only this
		// retrieval's own size.
		if (siblings == null) {
			return new AggregateRetrievalInfo(id, retrieval, filterId, new EnumMap<>(IRetrievalInfo.TimingDescription.class));
		}

		final EnumMap<IRetrievalInfo.TimingDescription, long[]> timingDetails = IRetrievalInfo.buildTimingDetails(siblings, executionStartTime);
		// Extra timings exist only for these retrieval types. They are added to the same map built
		// from the siblings.
		if (retrieval instanceof PrimitiveAnalysisAggregationRetrieval) {
			computeAggregationProcedureTiming(siblings, timingDetails);
		}
		if (retrieval instanceof BitmapPrimitiveAggregatesRetrieval){
			computeExecutionContextTiming(siblings, timingDetails, executionStartTime);
		}
		// Only siblings that should be printed get a result size. This array can therefore be
		// shorter than the timing arrays, which have one slot per sibling, and the two indices
		// need not line up.
		final int[] resultSize = computeResultSizes(siblings);
		return new AggregateRetrievalInfo(id, retrieval, filterId, resultSize, timingDetails);
	}

	protected static int[] computeResultSizes(final IAggregatesRetrieval[] retrievals) {
		 return Arrays.stream(retrievals)
				 .filter(IRetrieval::shouldBePrinted)
				 .mapToInt(IAggregatesRetrieval::getResultSize)
				 .toArray();
	}

	/**
	 * Computes the timing details about the inner workings of the execution context.
	 * Only concerns {@link IRetrieval}s having an execution context.
	 *
	 * @param siblings the sibling retrievals
	 * @param timingInfo a map, to put the execution context timing details into.
	 * @param executionStartTime Time when the whole execution started
	 */
	protected static void computeExecutionContextTiming(
			final IRetrieval[] siblings,
			final EnumMap<IRetrievalInfo.TimingDescription, long[]> timingInfo,
			final long executionStartTime) {
		// With no siblings, no execution context keys are put in the map.
		if (siblings.length > 0) {
			final long[] executionContextStartTimes = new long[siblings.length];
			final long[] executionContextElapsedTimes = new long[siblings.length];
			for (int i = 0, len = siblings.length; i < len; ++i) {
				// Siblings that are neither bitmap retrievals nor cache retrievals wrapping one are
				// skipped, so their slots stay at 0 in both arrays.
				if(!(siblings[i] instanceof BitmapPrimitiveAggregatesRetrieval
						|| siblings[i] instanceof CachedAggregatesRetrievalCreator.PrimitiveAggregatesCacheRetrieval
						&& ((CachedAggregatesRetrievalCreator.PrimitiveAggregatesCacheRetrieval) siblings[i]).underlyingRetrieval instanceof BitmapPrimitiveAggregatesRetrieval)) {
					continue;
				}
				computeContextTimings(siblings[i], executionStartTime, executionContextStartTimes, executionContextElapsedTimes, i);
			}
			timingInfo.put(IRetrievalInfo.TimingDescription.EXECUTION_CONTEXT_START, executionContextStartTimes);
			timingInfo.put(IRetrievalInfo.TimingDescription.EXECUTION_CONTEXT_ELAPSED, executionContextElapsedTimes);
		}
	}

	protected static void computeContextTimings(
			final IRetrieval sibling,
			final long executionStartTime,
			final long[] executionContextStartTimes,
			final long[] executionContextElapsedTimes,
			int i) {
		final BitmapPrimitiveAggregatesRetrieval<?> retrieval = castBitmapRetrieval(sibling);
		// Times are converted from nanoseconds to milliseconds, truncating, relative to the whole
		// execution. For example, a task start 7,800,000 ns after executionStartTime is stored as
		// 7.
		executionContextStartTimes[i] = TimeUnit.NANOSECONDS.toMillis(((AIndexedAggregateProviderBase.ExecutionContextTask)retrieval.executionContext.getTask()).getStartTime() - executionStartTime);
		executionContextElapsedTimes[i] = TimeUnit.NANOSECONDS.toMillis(((AIndexedAggregateProviderBase.ExecutionContextTask)retrieval.executionContext.getTask()).getElapsedTime());
		// Check that the execution context completed before the retrieval started
		assert executionContextStartTimes[i] + executionContextElapsedTimes[i] < retrieval.getStartTime() - executionStartTime;
	}

	/**
	 * If needed, extracts the underlying retrieval, and casts the given {@link IRetrieval} as a {@link BitmapPrimitiveAggregatesRetrieval}.
	 * @param retrieval the {@link IRetrieval} to cast into a {@link BitmapPrimitiveAggregatesRetrieval}
	 * @return the given retrieval, cast into a {@link BitmapPrimitiveAggregatesRetrieval}
	 * @throws ClassCastException if the retrieval is not of a subtype of {@link BitmapPrimitiveAggregatesRetrieval}
	 * @see CachedAggregatesRetrievalCreator.PrimitiveAggregatesCacheRetrieval
	 */
	protected static BitmapPrimitiveAggregatesRetrieval<?> castBitmapRetrieval(final IRetrieval retrieval) {
		// Any CacheRetrieval reaching this point must be a PrimitiveAggregatesCacheRetrieval. A
		// different one fails on this cast.
		if(retrieval instanceof CacheRetrieval) {
            return QfsClass.cast(((CachedAggregatesRetrievalCreator.PrimitiveAggregatesCacheRetrieval) retrieval).underlyingRetrieval);
        } else {
            return QfsClass.cast(retrieval);
        }
	}

	/**
	 * Computes the details about the aggregation procedure.
	 * Only concerns {@link PrimitiveAnalysisAggregationRetrieval}.
	 *
	 * @param siblings {@link IAggregatesRetrieval}'s siblings
	 * @param timingInfo a map, to put the aggregation procedure timing details into.
	 */
	protected static void computeAggregationProcedureTiming(
			final IRetrieval[] siblings,
			final EnumMap<IRetrievalInfo.TimingDescription, long[]> timingInfo) {
		// With no siblings, no aggregation procedure key is put in the map.
		if (siblings.length > 0) {
			final long[] aggregationProcedureTime = new long[siblings.length];
			for (int i = 0, len = siblings.length; i < len; ++i) {
				 // Every sibling is cast here, with no type check. All siblings must be primitive
				 // analysis retrievals, or cache retrievals wrapping one, or a ClassCastException
				 // is thrown.
				 PrimitiveAnalysisAggregationRetrieval retrieval = castPrimitiveRetrieval(siblings[i]);
				aggregationProcedureTime[i] = TimeUnit.NANOSECONDS.toMillis(retrieval.getAggregationProcedureTime());
			}
			timingInfo.put(IRetrievalInfo.TimingDescription.AGGREGATION_PROCEDURE, aggregationProcedureTime);
		}
	}

	/**
	 * If needed, extracts the underlying retrieval, and casts the given {@link IRetrieval} as a {@link PrimitiveAnalysisAggregationRetrieval}.
	 * @param retrieval the {@link IRetrieval} to cast into a {@link PrimitiveAnalysisAggregationRetrieval}
	 * @return the given retrieval, cast into a {@link PrimitiveAnalysisAggregationRetrieval}
	 * @throws ClassCastException if the retrieval is not of a subtype of {@link PrimitiveAnalysisAggregationRetrieval}
	 * @see CachedAggregatesRetrievalCreator.PrimitiveAggregatesCacheRetrieval
	 */
    protected static PrimitiveAnalysisAggregationRetrieval castPrimitiveRetrieval(IRetrieval retrieval) {
        if(retrieval instanceof CacheRetrieval) {
            return QfsClass.cast(((CachedAggregatesRetrievalCreator.PrimitiveAggregatesCacheRetrieval) retrieval).underlyingRetrieval);
        } else {
            return QfsClass.cast(retrieval);
        }
    }

	/** {@inheritDoc} */
	@Override
	public void appendRetrievalDetail(int indentation, StringBuilder sb) {
		// Generic info are appended in the super class
		appendRetrievalHeader(indentation, sb);
		sb.append(CancellableCountedCompleterWithChildren.NEWLINE);
		CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("Location= ").append(location).append(CancellableCountedCompleterWithChildren.NEWLINE);
		CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("Measures= ").append(measures).append(CancellableCountedCompleterWithChildren.NEWLINE);
		CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("FilterId= ").append(filterId).append(CancellableCountedCompleterWithChildren.NEWLINE);
		CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("Partitioning= ").append(getPartitioning()).append(CancellableCountedCompleterWithChildren.NEWLINE);
		CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("Measures provider= ").append(measureProvider).append(CancellableCountedCompleterWithChildren.NEWLINE);
		CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("resultSizes= ").append(Arrays.toString(resultSizes)).append(CancellableCountedCompleterWithChildren.NEWLINE);

		// Timing info if any
		appendTiming(indentation + 1, sb);
	}

	/** {@inheritDoc} */
	@Override
	public void appendTiming(int indentation, StringBuilder sb) {
		// A null map prints nothing, while an empty map prints only the header.
		if (timingInfo != null) {
			CancellableCountedCompleterWithChildren.indent(sb, indentation).append("TimingInfo:").append(CancellableCountedCompleterWithChildren.NEWLINE);
			// When the map comes from buildRetrievalInfo it is an EnumMap, so keys print in the
			// declaration order of TimingDescription.
			timingInfo.keySet().stream()
						  .forEachOrdered(k -> {
							  CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append(k).append(Arrays.toString(timingInfo.get(k))).append(CancellableCountedCompleterWithChildren.NEWLINE);
						  });
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<IAggregateRetrievalInfo.RetrievalLocation> getLocation() {
		return location;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getMeasures() {
		return measures;
	}

	/** {@inheritDoc} */
	@Override
	public String getMeasureProvider() {
		return measureProvider;
	}

	/** {@inheritDoc} */
	@Override
	public Map<IRetrievalInfo.TimingDescription, long[]> getTimingInfo() {
		return timingInfo;
	}

	/**
	 * AggregateRetrievalInfo doesn't hold payload-related information.
	 *
	 * @return None.
	 */
	@Override
	public List<String> getUnderlyingDataNodes() {
		return Collections.emptyList();
	}

	/** {@inheritDoc} */
	@Override
	public int[] getResultSizes() {
		// The stored array itself is returned, not a copy, so changes made by a caller show up in
		// this info.
		return resultSizes;
	}

}
