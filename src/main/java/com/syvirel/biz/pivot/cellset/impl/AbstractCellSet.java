package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.chunk.IArray;
import com.selsaren.column.IColumn;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetProcedure;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;
import com.syvirel.biz.pivot.impl.LocationDictionary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Skeleton implementation of {@link ICellSet}.
 * 
 */
public abstract class AbstractCellSet implements ICellSet {

	/** UID */
	private static final long serialVersionUID = -627927274377912105L;

	/** The location dictionary */
	protected final IWritableDictionary<ILocation> locations;

	/** Aggregate store **/
	protected IAggregateStore aggregates;
	
	/** 
	 * Additional aggregates designed to contain aggregates following different aggregation functions 
	 * than the default ones from {@link #aggregates}.
	 */
	protected final Map<String, IColumn<?>> auxiliaryAggregates;

	/** Constructor. */
	protected AbstractCellSet() {
		// aggregates starts as null. availableMeasures and the fallback in readAggregate
		// dereference it, so it must be set before they are used.
		this(null);
	}

	protected AbstractCellSet(IAggregateStore aggregates) {
		this(new LocationDictionary(), aggregates);
	}

	protected AbstractCellSet(IWritableDictionary<ILocation> locations, IAggregateStore aggregates) {
		this.locations = locations;
		this.aggregates = aggregates;
		// Overridable and called from the constructor, so an override cannot rely on subclass
		// fields yet.
		this.auxiliaryAggregates = createAuxiliaryStore();
	}

	/**
	 * Creates the object to write on for an auxiliary store. This default implementation creates an HashMap
	 * 
	 * @return an empty, writable map
	 */
	protected Map<String, IColumn<?>> createAuxiliaryStore() {
		return new HashMap<>();
	}

	@Override
	public void forEachCell(final ICellProcedure procedure) {
		forEachCell(procedure, availableMeasures());
	}

	@Override
	public void forEachLocation(final ILocationProcedure procedure) {
		final int nbLocations = this.locations.size();
		for (int i = 0; i < nbLocations; i++) {
			if (!procedure.execute(this.locations.read(i), i)) {
				return;
			}
		}
	}
	
	@Override
	public void forEachLocation(final IIndexProcedure procedure) {
		final int nbLocations = this.locations.size();
		for (int i = 0; i < nbLocations; i++) {
			if (!procedure.execute(i)) {
				return;
			}
		}
	}
	
	@Override
	public void forEachLocation(final ICellSetProcedure procedure, final String... measureSelection) {
		
		final String[] selectedMeasures;
		// A null or empty selection means every available measure.
		if(measureSelection != null && measureSelection.length != 0) {
			selectedMeasures = measureSelection;
		} else {
			selectedMeasures = availableMeasures();
		}
	
		final int nbLocations = this.locations.size();
		
		// One array is reused for every location. A procedure must copy any values it keeps after
		// its call returns.
		final Object[] buffer = new Object[selectedMeasures.length];
		for (int aggregateId = 0; aggregateId < nbLocations; aggregateId++) {
			for (int m = 0; m < selectedMeasures.length; m++) {
				final String measure = selectedMeasures[m];
				buffer[m] = readAggregate(aggregateId, measure);
			}
			
			// A location is passed on only if at least one selected measure is non-null. The break
			// makes it at most once per location.
			for (int m = 0; m < selectedMeasures.length; m++) {
				if(buffer[m] != null) {
					if (!procedure.execute(this.locations.read(aggregateId), aggregateId, buffer)) {
						return;
					}
					break;
				}
			}
		}
	}

	public IAggregateStore getAggregates() {
		return this.aggregates;
	}

	
	/**
	 * Attempt to read the aggregate for the given position and measure name.<br>
	 * Any column type is supported:
	 * <ul>
	 * <li>Primitive types</li>
	 * <li>Non-aggregating columns</li>
	 * <li>Generic columns</li>
	 * <li>Aggregating columns</li>
	 * <li>Composite columns</li>
	 * <li>...</li>
	 * </ul>
	 *
	 * @param position the position of the aggregate in the column
	 * @param selectedMeasure the name of the measure
	 * @return the corresponding aggregate value if it exists or null if nothing could be found
	 */
	protected Object readAggregate(final int position, final String selectedMeasure) {
		// Negative positions never hold an aggregate.
		if(position < 0) {
			return null;
		}

		Object result = null;
		
		// Auxiliary columns take precedence. The main store is read only when the auxiliary value
		// is absent or null.
		final IArray selectedValues = this.auxiliaryAggregates.get(selectedMeasure);
		if(selectedValues != null) {
			result = selectedValues.read(position);
		}
		
		if(result == null) {
			final IAggregateStore aggregates = this.aggregates;
			final int selectedColumnIdx = aggregates.getMeasureColumnIndex(selectedMeasure);
			// -1 means the store lacks the measure. Positions beyond capacity or with count 0 hold
			// no aggregate and yield null.
			if (selectedColumnIdx != -1 && position < aggregates.capacity() && aggregates.count(position) > 0) {
				return aggregates.read(position, selectedColumnIdx);
			}
		}
		
		return result;
	}

	@Override
	public String[] availableMeasures() {
		// The union drops duplicate names. HashSet leaves the returned order unspecified.
		final Set<String> availableMeasures = new HashSet<>(this.aggregates.getAvailableMeasures());
		for (String measureName : this.auxiliaryAggregates.keySet()) {
			availableMeasures.add(measureName);
		}
		return availableMeasures.toArray(new String[availableMeasures.size()]);
	}

	@Override
	public int getRowIdUpperBound() {
		// Location ids run from 0 to size - 1, so the location count is the bound.
		return this.locations.size();
	}

	@Override
	public int getLocationCount() {
		return this.locations.size();
	}

	@Override
	public int getHierarchyCount(final int position) {
		return this.locations.read(position).getHierarchyCount();
	}

	@Override
	public int getLevelDepth(final int position, final int hierarchyIndex) {
		return this.locations.read(position).getLevelDepth(hierarchyIndex);
	}

	@Override
	public Object getCoordinate(final int position, final int hierarchyIndex, final int levelIndex) {
		return this.locations.read(position).getCoordinate(hierarchyIndex, levelIndex);
	}

}
