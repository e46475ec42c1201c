/*
 * Represents one epoch's version of an analysis axis hierarchy by pairing an AnalysisHierarchyBase
 * with an IEpoch; rewrite builds the matching version for a new epoch over the base that the
 * rewrite context supplies.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.pivot.internal.structure.IInternalHierarchyVersion;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;

/**
 * Version of an analysis axis hierarchy.
 *
 */
public class AnalysisAxisHierarchyVersion extends
	AAxisHierarchyVersion<AnalysisAxisHierarchyVersion, AnalysisHierarchyBase, IAxisHierarchyTransaction> {

	/** Serial version UID. */
	private static final long serialVersionUID = -903823899019116997L;

	public AnalysisAxisHierarchyVersion(AnalysisHierarchyBase base, IEpoch epoch) {
		super(base, epoch);
	}

	@Override
	public IInternalHierarchyVersion
	rewrite(IEpoch newEpoch, IPivotVersionTreeRewriting.IPivotVersionRewriteContext rewriteContext) {
		AnalysisHierarchyBase newBase = rewriteContext.getRewrittenBase(base);
		final AnalysisAxisHierarchyVersion newVersion = new AnalysisAxisHierarchyVersion(newBase, newEpoch);
		// The empty flag and the default member are recomputed from the new base through the new
		// version's epoch predicate, so the version must be constructed before either is set.
		newVersion.setEmpty(newBase.isEmpty(newVersion.epochPredicate));
		newVersion.setDefaultMember(newBase.getDefaultMember(newVersion.epochPredicate));
		return newVersion;
	}
}
