/*
 * Exposes, per measure, the removed point candidates that the wrapped positive cell set does not
 * hold: a candidate qualifies when the positive set has no row for it or a null value for that
 * measure, and each one is presented as a cell with a null value. Range candidates are first
 * checked for wildcards and then expanded into point locations by a RangeLocationExpander.
 * forEachCell reports every qualifying location and measure pair, while forEachLocation and
 * getLocations merge the measures and report each location once. isEmpty and toString are built on
 * forEachLocation. getRowId, getLocation and the coordinate accessors throw
 * UnsupportedOperationException, and both getCellValue methods return null.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetProcedure;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.LocationUtil.RangeLocationExpander;

import java.util.Map;
import java.util.Set;

/**
 * Cell set of the removed point candidates that have no value in the positive cell set.
 */
public class NegativeCellSet implements ICellSet {
	private static final long serialVersionUID = 5929496999863938245L;

	/** {@link ICellSet} whose cells filter out the removed point candidates that still have a value */
	protected final ICellSet positiveCellSet;
	
	/** Removed point candidates, per measure */
	protected final Map<String, Set<ILocation>> removedPointCandidates;
	
	/**
	 * Constructor
	 * 
	 * @param removedLocationCandidates
	 * @param positiveCellSet
	 */
	public NegativeCellSet(Map<String, Set<ILocation>> removedLocationCandidates, ICellSet positiveCellSet ) {
		this.removedPointCandidates = removedLocationCandidates;
		this.positiveCellSet = positiveCellSet;
	}

	@Override
	public String[] availableMeasures() {
		return positiveCellSet.availableMeasures();
	}

	@Override
	public void forEachCell(ICellProcedure procedure) {
		// Only the positive set's measures are visited, so a measure that appears only in the
		// candidate map is never reported.
		forEachCell(procedure,positiveCellSet.availableMeasures());
	}

	@Override
	public void forEachCell(ICellProcedure procedure, String... selectedMeasures) {
		
		// A measure that is absent from the map or has an empty set yields nothing. This method
		// does not deduplicate, so a location listed under two measures is reported once for each
		// of them.
		for(String measure: selectedMeasures) {
			Set<ILocation> candidates = removedPointCandidates.get(measure);
			if(candidates != null && !candidates.isEmpty()) {
				for(ILocation location: candidates) {
					if(location.isRange()) {
						RangeLocationExpander expander = handleRangeLocation(location);
						while(expander.hasNext()) {
							ILocation expandedSubLoc = expander.next();
							int rowId = positiveCellSet.getRowId(expandedSubLoc);
							// For example, if the positive set has row 5 with value 3.0 for this
							// measure, the sub-location is skipped; if it has no row (-1) or a
							// null value, it is reported.
							if((rowId == -1)|| positiveCellSet.getCellValue(rowId, measure) == null) {
								// Returning false from the procedure ends the whole walk,
								// including the measures that remain.
								boolean continueProcessing = procedure.execute(expandedSubLoc, measure, null);
								if(!continueProcessing) {
									return;
								}
							}
						}
					}
					else {
						int rowId = positiveCellSet.getRowId(location);
						// This is the same qualifying test as in the range branch, written as a
						// negation.
						if(!(rowId != -1 && positiveCellSet.getCellValue(rowId, measure) != null)) {
							boolean continueProcessing = procedure.execute(location, measure, null);
							if(!continueProcessing) {
								return;
							}
						}
					}
				}
			}
		}

	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		// The set is shared across measures, so a location reported under an earlier measure is
		// skipped under later ones.
		Set<ILocation> locations = new LocationSet();
		String[] availableMeasures = availableMeasures();

		for(String measure : availableMeasures) {
			Set<ILocation> candidates = removedPointCandidates.get(measure);
			if(candidates != null && !candidates.isEmpty()) {
				
				for(ILocation location:candidates) {
					if(location.isRange()) {
						RangeLocationExpander expander = handleRangeLocation(location);
						while(expander.hasNext()) {
							ILocation expandedSubLoc = expander.next();
							// The duplicate check runs before the positive-set lookup, which saves
							// that lookup for locations that were already reported.
							if(!locations.contains(expandedSubLoc)) {
								int rowId = positiveCellSet.getRowId(expandedSubLoc);
								if((rowId == -1) || positiveCellSet.getCellValue(rowId, measure) == null) {
									// rowId is passed on as is and is -1 when the positive set has
									// no row for the location.
									boolean continueProcessing = procedure.execute(expandedSubLoc,rowId);
									if(!continueProcessing) {
										return;
									}
									// The location is recorded only after the procedure agrees to
									// continue. A stopped walk ends here and needs no record.
									locations.add(expandedSubLoc);
								}
							}
						}
					}else {
						if(!locations.contains(location)) {
							int rowId = positiveCellSet.getRowId(location);
							if((rowId == -1) || positiveCellSet.getCellValue(rowId, measure) == null) {
								boolean continueProcessing = procedure.execute(location,rowId);
								if(!continueProcessing) {
									return;
								}
								locations.add(location);
							}
						}							
					}
				}
			}
		}

	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forEachLocation(ICellSetProcedure procedure, String... selectedMeasures) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<ILocation> getLocations() {
		// Applies the same filtering and cross-measure deduplication as forEachLocation, but
		// collects every qualifying location with no early stop.
		Set<ILocation> locations = new LocationSet();
		String[] availableMeasures = availableMeasures();
		for(String measure : availableMeasures) {
			Set<ILocation> candidates = removedPointCandidates.get(measure);
			if(candidates != null && !candidates.isEmpty()) {
				
				for(ILocation location:candidates) {
					if(location.isRange()) {
						RangeLocationExpander expander = handleRangeLocation(location);
						while(expander.hasNext()) {
							ILocation expandedSubLoc = expander.next();
							if(!locations.contains(expandedSubLoc)) {
								int rowId = positiveCellSet.getRowId(expandedSubLoc);
								if((rowId == -1) || positiveCellSet.getCellValue(rowId, measure) == null) {
									locations.add(expandedSubLoc);
								}
							}
						}
					}
					else {
						if(!locations.contains(location)) {
							int rowId = positiveCellSet.getRowId(location);
							if((rowId == -1) || positiveCellSet.getCellValue(rowId, measure) == null) {
								locations.add(location);
							}
						}						
					}
				}
			}
		}
		return locations;
	}

	@Override
	public boolean isEmpty() {
		// The flag is a one-element array so that the anonymous procedure can write to it.
		final boolean[] isEmpty = new boolean[]{true};

		this.forEachLocation(new ILocationProcedure() {
			
			@Override
			public boolean execute(ILocation location, int rowId) {
				isEmpty[0]=false;
				// Returning false stops at the first qualifying location, so isEmpty does not walk
				// the remaining candidates.
				return false;
			}
		});

		return isEmpty[0];
	}

	@Override
	public Object getCellValue(ILocation location, String measure) {
		// Negative cells carry no value, so this returns null for every location and measure,
		// including locations that are not candidates.
		return null;
	}

	@Override
	public Object getCellValue(int rowId, String measure) {
		return null;
	}

	@Override
	public String toString() {
	    final StringBuilder sb = new StringBuilder();
	 
	    final String[] availableMeasures = availableMeasures();
	    
	    forEachLocation(new ILocationProcedure() {
			
			@Override
			public boolean execute(ILocation location, int rowId) {
				sb.append(location + " ");
				for (int i = 0; i < availableMeasures.length; i++) {
					String selectedMeasure = availableMeasures[i];
					// Each measure whose positive value at this row is null is printed, not only
					// the measure under which the location qualified.
					if(!(positiveCellSet.getCellValue(rowId, selectedMeasure)!= null)) {
						sb.append(selectedMeasure + " = " + null + " , ");
					}
				}
				sb.append("\n");
				return true;
			}
		});
	 
	    return sb.toString();
	}
	
	/**
	 * Handle a range location to check if it is a valid range location
	 * @param rangeLocation
	 * @return a new RangeLocationExpander
	 * @throws IxdaRoRuntimeException if the range location has wildcard
	 */
	protected RangeLocationExpander handleRangeLocation(ILocation rangeLocation) {
		// Wildcard ranges cannot be expanded into points and throw IxdaRoRuntimeException.
		if(LocationUtil.hasWildcard(rangeLocation)) {
			throw new IxdaRoRuntimeException("Invalid removed point candidate {0}. Wilcards are not allowed", rangeLocation.toString());
		}
		// Each call builds a new expander, so every pass over a range candidate starts from its
		// first point.
		return new RangeLocationExpander(rangeLocation);
	}
	
	/*
	 * Unsupported operations
	 */
	@Override
	public int getRowId(ILocation location) {
		// Negative cells come from the candidate map and have no row ids of their own, so
		// row-based and coordinate access is not offered.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getRowIdUpperBound() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ILocation getLocation(int rowId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLocationCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getHierarchyCount(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		throw new UnsupportedOperationException();
	}
}
