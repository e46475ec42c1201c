package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;

import java.util.Set;

/**
 * Specific visitable that scopes its visits on TTL behavior by therefore collecting the
 * {@link ILocation locations} and measures that must be processed from {@link Destroy} or
 * {@link Insert} adhoc query.
 * <p>
 * Should be used to optimize the calculation of {@link ILocation locations} that are invalidated or
 * added by a {@link IDatastore} modification.
 * 
 * 
 * @see IScopedCellSet
 */
public interface IFullRefreshCellSet extends ICellSet {

	/**
	 * @return the {@link ILocation locations} that was tagged as invalidated by a {@link IDatastore}
	 *         modification. (Stream TTL)
	 * 
	 */
	Set<ILocation> getOriginalScopeLocations();

	/**
	 * @return The measures that are going to be recalculated for this full refresh cellset
	 * 
	 */
	Set<String> getOriginalMeasures();

	/**
	 * Visits the cells of this CellSet in a specific {@link ILocation scope}.
	 * <p>
	 * This visitor is implicitly in a TTL mode.
	 * <p>
	 * One difference with {@link ICellSet#forEachLocation(ICellSetProcedure, String...)} is
	 * that the {@link ILocation locations} given to visitor are unmodifiable but the measures
	 * provided are some transient array. Consequently, if you need safe copies of this array, you
	 * should clone it.
	 *
	 * @param scope
	 *            the scope of the visit (must be a definite part of the cellset)
	 * @param visitor
	 *            the visitor callback
	 * @param measures
	 *            an array of measure names to visit. Use empty string to access default measure.
	 * @exception NullPointerException
	 *                if <code>visitor == null || measures == null || measures.length == 0</code>.
	 *                Throws if no values are requested
	 * @exception IllegalArgumentException
	 *                if some requested measures are unknown
	 */
	void forEachCellInScope(ILocation scope, ICellProcedure visitor, String... measures);
	
	/**
	 * Returns {@code true} if this cell set has no measures or no scope location. 
	 */ 
	@Override
	boolean isEmpty();
}
