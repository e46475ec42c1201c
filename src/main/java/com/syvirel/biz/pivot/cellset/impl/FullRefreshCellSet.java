package com.syvirel.biz.pivot.cellset.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.IFullRefreshCellSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The cell set of a full refresh: it replaces all the cells of its original scope and measures,
 * so it matters even when it holds no cell.
 */
public class FullRefreshCellSet extends ScopedCellSet implements IFullRefreshCellSet {

	/** The refreshed scope. */
	protected final Set<ILocation> originalScopeLocations;
	/** The refreshed measures. */
	protected final Set<String> originalMeasures;

	/**
	 * @param originalScopeLocations the refreshed scope
	 * @param originalMeasures the refreshed measures
	 */
	public FullRefreshCellSet(final Set<ILocation> originalScopeLocations, final Set<String> originalMeasures) {
		this.originalScopeLocations = Collections.unmodifiableSet(new HashSet<>(originalScopeLocations));
		this.originalMeasures = Collections.unmodifiableSet(new HashSet<>(originalMeasures));
	}

	@Override
	public Set<ILocation> getOriginalScopeLocations() {
		return originalScopeLocations;
	}

	@Override
	public Set<String> getOriginalMeasures() {
		return originalMeasures;
	}

	/**
	 * The partial cell set refreshes the given scope and measures.
	 */
	@Override
	public FullRefreshCellSet getPartialCellSet(final Collection<ILocation> scope, final Collection<String> measures) {
		return copyInto(new FullRefreshCellSet(new HashSet<>(scope), new HashSet<>(measures)), scope, measures);
	}

	@Override
	public void forEachCellInScope(final ILocation scope, final ICellProcedure visitor, final String... measures) {
		forEachCell((location, measure, value) -> !isInScopes(List.of(scope), location) || visitor.execute(location, measure, value),
				measures);
	}

	/**
	 * Empty only when it refreshes nothing.
	 */
	@Override
	public boolean isEmpty() {
		return (originalScopeLocations.isEmpty() || originalMeasures.isEmpty()) && super.isEmpty();
	}

}
