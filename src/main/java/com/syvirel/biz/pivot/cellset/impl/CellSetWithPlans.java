/*
 * Bundles a cell set with a list of query plans so that callers needing both can hold one object.
 * Every ICellSet call, toString included, goes unchanged to the wrapped cell set, so location
 * order, row ids and values are exactly those of the wrapped set. The plans are kept alongside it
 * and are returned only through getQueryPlans.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetProcedure;
import com.syvirel.biz.pivot.cellset.IWithQueryPlans;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;
import com.syvirel.biz.pivot.query.aggregates.IQueryPlan;

import java.util.List;
import java.util.Set;

public class CellSetWithPlans implements ICellSet, IWithQueryPlans {
	
	/**
	 * Wrapped cell set that answers every ICellSet call; the wrapper keeps no caching or state of
	 * its own, so anything seen through it comes from this object.
	 */
	protected final ICellSet result;
	
	protected final List<IQueryPlan> queryPlans;

	/**
	 * Neither argument is checked or copied; a null result fails only later, when the first
	 * delegated call dereferences it.
	 */
	public CellSetWithPlans(ICellSet result, List<IQueryPlan> queryPlans) {
		this.result = result;
		this.queryPlans = queryPlans;
	}

	@Override
	public List<IQueryPlan> getQueryPlans() {
		// Returns the very list given to the constructor, so changes made through any other
		// reference to that list show up here.
		return queryPlans;
	}

	@Override
	public void forEachCell(ICellProcedure procedure) {
		result.forEachCell(procedure);
	}

	@Override
	public void forEachCell(ICellProcedure procedure, String... selectedMeasures) {
		result.forEachCell(procedure, selectedMeasures);
	}

	@Override
	public void forEachLocation(ICellSetProcedure procedure, String... selectedMeasures) {
		result.forEachLocation(procedure, selectedMeasures);
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		result.forEachLocation(procedure);
	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		result.forEachLocation(procedure);
	}

	@Override
	public boolean isEmpty() {
		return result.isEmpty();
	}

	@Override
	public Set<ILocation> getLocations() {
		return result.getLocations();
	}

	@Override
	public Object getCellValue(ILocation location, String measure) {
		return result.getCellValue(location, measure);
	}

	@Override
	public Object getCellValue(int rowId, String measure) {
		return result.getCellValue(rowId, measure);
	}

	@Override
	public ILocation getLocation(int rowId) {
		return result.getLocation(rowId);
	}

	@Override
	public int getRowId(ILocation location) {
		return result.getRowId(location);
	}

	@Override
	public int getRowIdUpperBound() {
		return result.getRowIdUpperBound();
	}

	@Override
	public String[] availableMeasures() {
		return result.availableMeasures();
	}

	@Override
	public int getLocationCount() {
		return result.getLocationCount();
	}

	@Override
	public int getHierarchyCount(int position) {
		return result.getHierarchyCount(position);
	}

	@Override
	public int getLevelDepth(int position, int hierarchyIndex) {
		return result.getLevelDepth(position, hierarchyIndex);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIndex, int levelIndex) {
		return result.getCoordinate(position, hierarchyIndex, levelIndex);
	}
	
	@Override
	public String toString() {
		return this.result.toString();
	}

}
