package com.selsaren.pivot.testing.impl;

import com.selsaren.pivot.testing.ICellSetTester;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetResult;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyAndLevelInfo;

import java.util.Collection;

/**
 * Wrapper around {@link ICellSet} to test the result of a GetAggregatesQuery.
 * 
 */
public class GetAggregatesResultCellset implements ICellSetResult {

	/** The wrapped cellset */
	public final ICellSet underlying;

	/** String to identify where does this cellset come from, for more understandable assertion messages.*/
	protected final String origin;

	/** Pre computed hierarchy description. */
	public final Collection<? extends HierarchyAndLevelInfo> hierarchyDescriptions;

	/**
	 * Constructor.
	 * 
	 * @param hierarchyDescriptions the pre computed hierarchy descriptions
	 * @param underlying Cellset returned by the query
	 */
	public GetAggregatesResultCellset(Collection<? extends HierarchyAndLevelInfo> hierarchyDescriptions, ICellSet underlying) {
		// Without an explicit origin, assertion messages show "<unknown>".
		this(hierarchyDescriptions, underlying, "<unknown>");
	}
	
	/**
	 * Constructor.
	 * 
	 * @param hierarchyDescriptions the pre computed hierarchy descriptions
	 * @param underlying Cellset returned by the query
	 * @param origin String to identify where does this cellset come from, for more understandable assertion messages.
	 */
	public GetAggregatesResultCellset(Collection<? extends HierarchyAndLevelInfo> hierarchyDescriptions, ICellSet underlying, String origin) {
		this.underlying = underlying;
		this.origin = origin;
		this.hierarchyDescriptions = hierarchyDescriptions;
	}

	@Override
	public String getOrigin() {
		return this.origin;
	}

	@Override
	public ICellSetTester getTester() {
		// Each call returns a new tester, so a delta set on one tester does not carry over to the
		// next.
		return new GetAggregatesResultCellsetTester(this);
	}

	/**
	 * Looks for {@link ILevelInfo} using a level specification.
	 *
	 * @param levelSpecification the level specification
	 *
	 * @return the levelInfo if found
	 * @see HierarchyAndLevelInfo#getLevelInfo(Collection, String)
	 *
	 */
	protected ILevelInfo getLevelInfo(String levelSpecification) {
		// Resolution is done only against the descriptions given at construction.
		return HierarchyAndLevelInfo.getLevelInfo(this.hierarchyDescriptions, levelSpecification);
	}
	
	@Override
	public ICellSetResult show() {
		System.out.println(toString());
		return this;
	}
	
	@Override
	public String toMarkdown() {
		// Markdown rendering is left to MDX cell sets. This result type always throws.
		throw new UnsupportedOperationException(".toMarkdown() is only needed for MDX cellSets hence not implemented for this implementation. If needed it could be implemented here.");
	}
	
	@Override
	public String toString() {
		// An empty cell set prints as "EMPTY" rather than the underlying cell set's own text.
		return this.underlying.isEmpty() ? "EMPTY" : String.valueOf(underlying);
	}

	/**
	 * Static builder method for a (pre filled with {@code target}) {@link ICellSetTester} 
	 * @param pivot the pivot, to retrieve all needed information for the tester creation
	 * @param cellSet the target of the tester creation from the {@code pivot}
	 * @return the built {@link ICellSetTester}
	 */
	public static ICellSetTester check(IActivePivot pivot, ICellSet cellSet) {
		// The hierarchy descriptions are rebuilt from the pivot on every call.
		return new GetAggregatesResultCellset(
				HierarchyAndLevelInfo.buildHierarchyDescriptions(pivot),
				cellSet,
				"<unknown>").getTester();
	}
}
