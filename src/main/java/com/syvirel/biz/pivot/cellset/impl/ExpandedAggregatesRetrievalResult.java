/*
 * Presents an underlying retrieval result as if its points had been expanded along additional
 * levels. Each point or value walk runs the underlying walk and, for every underlying point, lets
 * a LocationExpandingIterator produce the expanded locations, which reach the caller with the
 * underlying row index. Values are never copied: reads, measure lookups and column access go to
 * the underlying result, and this works because the row indices handed out are its own. transform
 * and reduce build new results by running these expanded walks, while the static expandResult
 * methods work out which levels to expand and create the wrapper.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.Record;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpansionProcedure;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;
import com.syvirel.biz.pivot.cellset.IValueProcedure;
import com.syvirel.biz.pivot.cellset.IValuesProcedure;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationExpandingIterator;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Result of a 'expand virtual location' query.
 */
public class ExpandedAggregatesRetrievalResult implements IIterableAggregatesRetrievalResult {

	protected final IScopeLocation scope;

	protected final IIterableAggregatesRetrievalResult underlying;

	/**
	 * Levels whose range coordinates are enumerated for each underlying point; the static
	 * expandResult methods fill this from the range members of the expansion scope.
	 */
	protected final List<? extends ILevelInfo> expandedLevels;

	/**
	 * Optional extra expansion logic given to each expanding iterator; instance expandResult
	 * overloads that take none pass null.
	 */
	protected final ILocationExpansionProcedure expansionProcedure;

	protected final List<? extends IHierarchy> hierarchies;

	protected final ICubeFilter filter;

	protected final IRetrievalResultTracker tracker;

	public ExpandedAggregatesRetrievalResult(
			IScopeLocation scope,
			ICubeFilter filter,
			IIterableAggregatesRetrievalResult underlying,
			List<? extends ILevelInfo> expandedLevels,
			List<? extends IHierarchy> hierarchies,
			ILocationExpansionProcedure expansionProcedure,
			IRetrievalResultTracker tracker) {
		// Checked only when assertions are enabled; the static expandResult that takes an
		// expansion scope returns null instead of constructing when the scope has no point.
		assert scope.getPoint() != null : "Invalid scope for "+scope.getScope();
		this.scope = scope;
		this.underlying = underlying;
		this.expandedLevels = expandedLevels;
		this.hierarchies = hierarchies;
		this.expansionProcedure = expansionProcedure;
		this.filter = filter;
		this.tracker = tracker;
	}

	/**
	 * A fresh iterator is built for each walk, so two walks over this result never share one
	 * iterator.
	 */
	protected LocationExpandingIterator createExpandingIterator() {
		return new LocationExpandingIterator(getScope(), getHierarchicalMapping(), expandedLevels, hierarchies, expansionProcedure);
	}

	@Override
	public IScopeLocation getScope() {
		return scope;
	}

	@Override
	public ICubeFilter getFilter() {
		return filter;
	}

	@Override
	public IRetrievalResultTracker getRetrievalResultTracker() {
		return tracker;
	}

	@Override
	public void forEachPoint(IPointProcedure procedure) {
		LocationExpandingIterator expander = createExpandingIterator();
		// The row view starts at row 0 and is moved to each underlying row before that row is
		// expanded, so the expander sees the aggregates of the point being expanded. The boolean
		// from expander.forEach becomes the underlying procedure's result, so it governs the
		// underlying walk.
		AggregatesRetrievalRowResult aggregates = new AggregatesRetrievalRowResult(this, 0);
		
		underlying.forEachPoint((k, v) -> {
			aggregates.moveToRow(v);
			// Every location expanded from one underlying point is reported with the same row v,
			// so several locations can share one row of values.
			return expander.forEach(k, aggregates, loc -> procedure.execute(loc, v));
		});
	}

	@Override
	public void forEachPoint(int[] underlyingMeasures, IPointProcedure procedure) {
		LocationExpandingIterator expander = createExpandingIterator();
		AggregatesRetrievalRowResult aggregates = new AggregatesRetrievalRowResult(this, 0);

		// Same steps as the walk above, except that the underlying walk is limited to the given
		// measure ids.
		underlying.forEachPoint(underlyingMeasures, (k, v) -> {
			aggregates.moveToRow(v);
			return expander.forEach(k, aggregates, loc -> procedure.execute(loc, v));
		});
	}

	@Override
	public void forEachPoint(int[] underlyingMeasures, IValuesProcedure procedure) {
		final LocationExpandingIterator expander = createExpandingIterator();
		final AggregatesRetrievalRowResult aggregates = new AggregatesRetrievalRowResult(this, 0);

		// The record read from underlying row v is passed unchanged to each location expanded from
		// that row.
		underlying.forEachPoint(underlyingMeasures, (k, v, values) -> {
			aggregates.moveToRow(v);
			return expander.forEach(k, aggregates, loc -> procedure.execute(loc, v, values));
		});
	}

	@Override
	public void forEachValue(IValueProcedure procedure) {
		final LocationExpandingIterator expander = createExpandingIterator();
		AggregatesRetrievalRowResult aggregates = new AggregatesRetrievalRowResult(this, 0);

		// Each measure value from the underlying walk is repeated once for every expanded location
		// of its point.
		underlying.forEachValue((k, v, m, mid) -> {
			aggregates.moveToRow(v);
			return expander.forEach(k, aggregates, loc -> procedure.execute(loc, v, m, mid));
		});
	}

	@Override
	public IAggregatesRetrievalResult transform(
			IMeasureMember measure,
			int[] underlyingMeasures,
			ITransformProcedure procedure) {
		
		// Create result
		final PointListRetrievalResult result = PointListRetrievalResult.createEmptyResult(scope, getFilter(), (IAggregatedMeasure[]) null, tracker.spawn());
		final IColumn<?> columnToWrite = result.createResultColumn(measure);
		final IArrayCursor columnToWriteCursor = columnToWrite.createArrayCursor();
		final IPointLocationList pointsList = result.points;
		final IRetrievalResultTracker tracker = result.tracker;
		
		// Each expanded location is mapped into the new result's point list; a location that is
		// already there maps to its existing point, so the transform procedure writes to that
		// position again.
		this.forEachPoint(underlyingMeasures, new AInterruptibleValuesProcedure() {
			
			// Scratch array for mapLocationInScope, reused from one point to the next unless the
			// returned flags say otherwise.
			int[] buffer = pointsList.createMappingBuffer();
			
			@Override
			protected boolean doExecute(IPointLocationReader location, int index, IRecordReader values) {
				final long posWithFlags = pointsList.mapLocationInScope( location, buffer);
				
				// Flag bit 33: a new point was added to the list
				if(Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.NEW_MAPPING)) {
					// Counted only for newly added points, so a location that is reached twice
					// contributes one.
					tracker.contribute(1);
				}
				
				// Flag bit 34: the mapping buffer can be reused as is
				if(!Bits.isSet(posWithFlags, IWritableIntegerArrayDictionary.REUSABLE_INPUT)) {
					// When the flag is clear the buffer is cloned, so the next mapping writes into
					// a new array rather than the one just passed to the list.
					buffer = buffer.clone();
				}
				
				// Holds the point index taken from the flagged value. For example, index 9 leads
				// to growCapacity(10), so that position 9 exists before the cursor moves there.
				final int targetPoint = Bits.unpack2(posWithFlags);
				
				// Grow capacity to accommodate for new values if needed
				columnToWrite.growCapacity(targetPoint + 1);
				// Position cursor at computed point location
				columnToWriteCursor.moveToPosition(targetPoint);

				procedure.transform(location, index, values, columnToWriteCursor);
				return true;
			}
		});
		// The column is registered only after the walk, once every expanded point has been written
		// to it.
		result.addAdditionalMeasure(measure, columnToWrite);
		return result;
	}

	@Override
	public IAggregatesRetrievalResult reduce(ILocation reducedLocation, IMeasureMember measure, int[] underlyingMeasures, IAggregationFunction aggregationFunction, ITransformProcedure transformProcedure) {
		// The reduced location becomes a scope under this result's mapping, and the point list
		// that receives the reduction is built on that scope.
		final IHierarchicalMapping m = getHierarchicalMapping();
		final IScopeLocation reducedScope = ScopeLocation.asScopeLocation(reducedLocation, m);

		final ReductionProcedureOnTransformedValues proc = new ReductionProcedureOnTransformedValues(
				ReductionProcedureOnTransformedValues.createReducedPointList(reducedScope, m),
				aggregationFunction,
				CancellationUtils.getCurrentInterruptor(),
				transformProcedure);
		// Every expanded point is transformed and folded into its reduced point by the procedure,
		// which is given the current interruptor.
		forEachPoint(underlyingMeasures, proc);

		// The reduced result carries this result's filter and a child tracker spawned from this
		// result's tracker.
		return proc.createReducedResult(getFilter(), measure, tracker.spawn());
	}

	@Override
	public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation expandScope) {
		// Keeps this result's own filter and uses no expansion procedure.
		return expandResult(this, hierarchies, expandScope, filter, null);
	}

	@Override
	public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation expandScope, ICubeFilter filter) {
		return expandResult(this, hierarchies, expandScope, filter, null);
	}

	@Override
	public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation expandScope, ILocationExpansionProcedure expansionProcedure) {
		return expandResult(this, hierarchies, expandScope, filter, expansionProcedure);
	}

	@Override
	public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation expandScope, ICubeFilter filter, ILocationExpansionProcedure expansionProcedure) {
		return expandResult(this, hierarchies, expandScope, filter, expansionProcedure);
	}

	/**
	 * @param result Result iterator
	 * @param hierarchies Hierarchies (with additional support for virtual and "constant" hierarchies)
	 * @param levelsToExpand Levels to expand
	 * @param expansionProcedure External expansion procedure, can be <code>null</code>
	 * @return Result expansion
	 */
	public static IIterableAggregatesRetrievalResult expandResult(
			final IIterableAggregatesRetrievalResult result,
			final List<? extends IHierarchy> hierarchies,
			final List<? extends ILevelInfo> levelsToExpand,
			final ILocationExpansionProcedure expansionProcedure) {
		// The new scope is the wrapped result's scope with ranges placed on levelsToExpand, under
		// the same mapping; the filter and tracker are taken from the wrapped result.
		final IScopeLocation scope = result.getScope();
		
		// Create the result scope
		final IScopeLocation expScope =
				new ScopeLocation(LocationUtil.createRangeLocation(levelsToExpand, scope), scope.getHierarchicalMapping());
		return new ExpandedAggregatesRetrievalResult(
				expScope,
				result.getFilter(),
				result,
				levelsToExpand,
				hierarchies,
				expansionProcedure,
				result.getRetrievalResultTracker());
	}

	/**
	 * @param result Result iterator
	 * @param hierarchies Hierarchies (with additional support for virtual and "constant" hierarchies)
	 * @param expandScope Scope or range to expand
	 * @param filter Filter
	 * @param expansionProcedure External expansion procedure, can be <code>null</code>
	 * @return Result expansion
	 */
	public static IIterableAggregatesRetrievalResult expandResult(
			final IIterableAggregatesRetrievalResult result,
			final List<? extends IHierarchy> hierarchies,
			final ILocation expandScope,
			final ICubeFilter filter,
			final ILocationExpansionProcedure expansionProcedure) {
		
		// An expansion scope without a point yields null instead of a result.
		final IScopeLocation expandResultScope = ScopeLocation.asScopeLocation(expandScope, result.getHierarchicalMapping());
		if (expandResultScope.getPoint() == null) {
			return null;
		}

		final IScopeLocation scope = result.getScope();
		
		// Compute the level interval to expand
		final List<ILevelInfo> levelsToExpand = new ArrayList<>();
		// The loop runs over the expansion scope's hierarchies and reads each one from hierarchies
		// at the next index.
		for (int h=0, numHierarchies=expandScope.getHierarchyCount(); h<numHierarchies; ++h) {
			// ignoring start pos in hierarchies list
			final IHierarchy hier = hierarchies.get(h + 1);
			
			// check only hierarchies that are not virtual
			if(!hier.getHierarchyInfo().isVirtual()) {
				final Object[] path = LocationUtil.copyPath(expandScope, h);
				// An empty path has nothing to check; otherwise, if no members match the path,
				// null is returned without building a result.
				if(path.length > 0) {
					final Iterator<? extends IMember> it = hier.membersIterator(path);
					if(!it.hasNext()) {
						return null;
					}
				}
			}
			List<? extends ILevel> levels = hier.getLevels();
			
			// Only levels from the underlying scope's depth up to the expansion scope's depth are
			// examined, and only levels whose coordinate is a range member are expanded. Example:
			// underlying depth 1 and expansion depth 3, with a fixed member at level 1 and a range
			// at level 2, give level 2 as the single level to expand.
			for (int l=scope.getLevelDepth(h), maxDepth=expandScope.getLevelDepth(h);l<maxDepth; l++) {
				final Object discriminator = expandScope.getCoordinate(h, l);
				if (LocationUtil.isRangeMember(discriminator)) {
					levelsToExpand.add(levels.get(l).getLevelInfo());
				}
			}
		}
		// Unlike the other static method, this one uses the expansion scope as given and takes the
		// filter from the argument; the tracker still comes from the wrapped result.
		return new ExpandedAggregatesRetrievalResult(
				expandResultScope,
				filter,
				result,
				levelsToExpand,
				hierarchies,
				expansionProcedure,
				result.getRetrievalResultTracker());
	}

	/**
	 * The row indices that the point walks hand out are underlying rows, so each read is forwarded
	 * without translation.
	 */
	@Override
	public boolean isNull(int row, int column) {
		return underlying.isNull(row, column);
	}
	
	@Override
	public Object read(int row, int column) {
		return underlying.read(row, column);
	}
	
	@Override
	public boolean readBoolean(int row, int column) {
		return underlying.readBoolean(row, column);
	}
	
	@Override 
	public int readInt(int row, int column) {
		return underlying.readInt(row, column);
	}
	
	@Override
	public long readLong(int row, int column) {
		return underlying.readLong(row, column);
	}
	
	@Override
	public double readDouble(int row, int column) {
		return underlying.readDouble(row, column);
	}
	
	@Override
	public float readFloat(int row, int column) {
		return underlying.readFloat(row, column);
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return underlying.getHierarchicalMapping();
	}

	@Override
	public Set<String> getMeasures() {
		return underlying.getMeasures();
	}

	@Override
	public boolean isEmpty() {
		// Reports the underlying result's emptiness; whether expansion yields any location is not
		// checked.
		return underlying.isEmpty();
	}

	@Override
	public boolean hasValuesForMeasure(String measure) {
		return underlying.hasValuesForMeasure(measure);
	}

	@Override
	public int getMeasureId(String measure) {
		return underlying.getMeasureId(measure);
	}

	@Override
	public int[] getMeasureIds(List<String> measures, Consumer<String> noMeasureHandler) {
		return underlying.getMeasureIds(measures, noMeasureHandler);
	}

	@Override
	public IArrayReader getColumn(int measureId) {
		return underlying.getColumn(measureId);
	}
	
	@Override
	public IRecordFormat createRecordFormat(int... measureIds) {
		return underlying.createRecordFormat(measureIds);
	}

	@Override
	public void transferValues(int row, int[] measureIds, Record values) {
		underlying.transferValues(row, measureIds, values);
	}
	
	@Override
	public void transferValues(int row, int[] measureIds, Object[] values) {
		underlying.transferValues(row, measureIds, values);
	}

	@Override
	public IIterableAggregatesRetrievalResult restrictToMeasures(String... selectedMeasures) {
		// The restriction is applied to the underlying result, and the same scope, levels,
		// hierarchies, procedure and tracker are wrapped around it again; the tracker is shared
		// here, not spawned.
		return new ExpandedAggregatesRetrievalResult(scope, getFilter(),
				underlying.restrictToMeasures(selectedMeasures), expandedLevels, hierarchies, expansionProcedure, tracker);
	}

	@Override
	public IIterableAggregatesRetrievalResult restrictToMeasures(Collection<? extends IMeasureMember> selectedMeasures) {
		return new ExpandedAggregatesRetrievalResult(scope, getFilter(),
				underlying.restrictToMeasures(selectedMeasures), expandedLevels, hierarchies, expansionProcedure, tracker);
	}
	
	@Override
	public String toString() {
		return PointListRetrievalResult.toString(this);
	}
}
