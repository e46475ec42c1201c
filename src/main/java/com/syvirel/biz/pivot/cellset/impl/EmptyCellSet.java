/*
 * Provides one shared cell set that holds no locations, measures or values. Traversal methods
 * return without calling the procedure, and lookups answer null, -1 or 0. Writer creation and
 * position-based coordinate access throw, so a caller that receives this object should test
 * isEmpty before asking for positions.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetProcedure;
import com.syvirel.biz.pivot.cellset.IDirectCellSetWriter;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Empty cell set.
 * 
 */
public class EmptyCellSet implements IScopedCellSet {
	
	
	private static final long serialVersionUID = 63921200690198192L;
	
	/**
	 * Created eagerly; with the constructor private, code outside this class obtains the set
	 * through getInstance, and identity comparison with that instance recognises it.
	 */
	private static final EmptyCellSet instance = new EmptyCellSet();
	
	public static EmptyCellSet getInstance() {
		return instance;
	}

	private EmptyCellSet() {
	}

	@Override
	public String[] availableMeasures() {
		// A new zero-length array is built on each call, so a caller that changes the returned
		// array cannot affect another caller.
		return new String[0];
	}
	
	@Override
	public void forEachCell(ICellProcedure procedure) {
		// nothing
	}

	@Override
	public void forEachCell(ICellProcedure procedure, String... selectedMeasures) {
		// nothing
	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		// nothing
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		// nothing
		
	}

	@Override
	public void forEachLocation(ICellSetProcedure procedure, String... selectedMeasures) {
		// nothing
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure, ILocation scope) {
		// nothing
	}

	@Override
	public Object getCellValue(ILocation location, String measureId) {
		return null;
	}

	@Override
	public Object getCellValue(int rowId, String measureId) {
		return null;
	}

	@Override
	public ILocation getLocation(int rowId) {
		return null;
	}

	@Override
	public Set<ILocation> getLocations() {
		// Collections.emptySet() is immutable, so adding to the returned set throws
		// UnsupportedOperationException.
		return Collections.emptySet();
	}

	@Override
	public int getLocationCount() {
		return 0;
	}

	@Override
	public int getLocationCount(ILocation scope) {
		return 0;
	}

	@Override
	public int getRowId(ILocation location) {
		// -1 reports that the location is not in this set, which agrees with getRowIdUpperBound
		// returning 0: there are no row ids at all.
		return -1;
	}

	@Override
	public int getRowIdUpperBound() {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public IAggregateStore getAggregates() {
		return null;
	}

	@Override
	public ICellSet getPartialCellSet(Collection<ILocation> scopes, Collection<String> measures) {
		return null;
	}

	@Override
	public IDirectCellSetWriter createDirectCellSetWriter(ILocation scope, IAggregateStore aggregateStore) {
		// There is no scope to write into, so neither kind of writer can be created for this set.
		throw new UnsupportedOperationException();
	}

	@Override
	public IBufferedCellSetWriter createBufferedCellSetWriter(ILocation scope, String measure) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getHierarchyCount(int position) {
		// No position is valid while the location count is 0, so each of the three position-based
		// accessors throws, and the message names the position asked for.
		throw new NullPointerException("No location stored at position " + position);
	}

	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		throw new NullPointerException("No location stored at position " + position);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		throw new NullPointerException("No location stored at position " + position);
	}

}
