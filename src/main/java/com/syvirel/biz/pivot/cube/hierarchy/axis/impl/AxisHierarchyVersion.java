/*
 * Ties an axis hierarchy base to one epoch, leaving the rest of the versioned behaviour to the
 * AAxisHierarchyVersion superclass; rewrite builds the matching version over a rewritten base for
 * a new epoch.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.biz.pivot.cube.hierarchy.axis.impl.IAxisHierarchyBase;
import com.ixdaro.pivot.internal.structure.IInternalHierarchyVersion;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;

/**
 *
 * Transactional version of {@link IHierarchy}.
 *
 * @see AxisHierarchy
 */
public class AxisHierarchyVersion extends AAxisHierarchyVersion<AxisHierarchyVersion, IAxisHierarchyBase, IAxisHierarchyTransaction> {

    private static final long serialVersionUID = 50900L;

    /**
     * Constructor.
     *
     * @param base AxisHierarchy on which the version depends
     * @param epoch Current epoch
     */
    public AxisHierarchyVersion(
            final IAxisHierarchyBase base,
            final IEpoch epoch) {
        super(base, epoch);
    }

    @Override
    public IInternalHierarchyVersion rewrite(final IEpoch newEpoch,
            final IPivotVersionTreeRewriting.IPivotVersionRewriteContext rewriteContext) {
        // The base is swapped for the one the rewrite context maps it to. The new version is built
        // first because its epochPredicate, set up for the new epoch, filters the base when the
        // empty flag and default member are recomputed.
        final IAxisHierarchyBase newBase = rewriteContext.getRewrittenBase(base);
        final AxisHierarchyVersion newVersion = new AxisHierarchyVersion(newBase, newEpoch);
        newVersion.setEmpty(newBase.isEmpty(newVersion.epochPredicate));
        newVersion.setDefaultMember(newBase.getDefaultMember(newVersion.epochPredicate));
        return newVersion;
    }

}
