/*
 * Sub-cube tree that grants nothing: every member query returns an empty set and every access
 * check returns false, through one shared instance.
 */
package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AllExcludedSubCubeTree implements ISubCubeTree {

    private static final long serialVersionUID = 1L;

    /**
     * The class has no instance fields, so one shared instance serves every caller, and the
     * private constructor leaves getInstance as the way to reach it from other packages.
     */
    protected static final AllExcludedSubCubeTree singleton = new AllExcludedSubCubeTree();

    private AllExcludedSubCubeTree() {
    }

    public static AllExcludedSubCubeTree getInstance() {
        return singleton;
    }

    @Override
    public int getRestrictionDepth() {
        // Returns the largest int, so no level depth a caller compares against can exceed it.
        return Integer.MAX_VALUE;
    }

    @Override
    public Set<IAxisMember> retrieveAxisMembers(Object[] below, IAxisHierarchy hierarchy) {
        // Collections.emptySet is immutable, so callers cannot add members to the result.
        return Collections.emptySet();
    }

    @Override
    public Set<IAxisMember> retrieveAxisMembers(String[] path, IAxisHierarchy hierarchy) {
        return Collections.emptySet();
    }

    @Override
    public Set<IAxisMember> retrieveAxisMembers(int depth, IAxisHierarchy hierarchy) {
        return Collections.emptySet();
    }

    @Override
    public boolean canAccessMember(List<IAxisMember> memberPath) {
        return false;
    }

    @Override
    public boolean canAccessMemberPath(List<Object> discrPath) {
        return false;
    }
}
