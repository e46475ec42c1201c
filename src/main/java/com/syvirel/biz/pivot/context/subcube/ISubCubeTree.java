/*
 * Serializable tree of what a hierarchy grants: it reports the restriction depth, lists axis
 * members allowed below a path or at a depth, and checks whether a path of members or of raw path
 * values is accessible.
 */
package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public interface ISubCubeTree extends Serializable  {

    int getRestrictionDepth();
    Set<IAxisMember> retrieveAxisMembers(Object[] below, IAxisHierarchy hierarchy);
    Set<IAxisMember> retrieveAxisMembers(String[] path, IAxisHierarchy hierarchy);
    Set<IAxisMember> retrieveAxisMembers(int depth, IAxisHierarchy hierarchy);
    boolean canAccessMember(List<IAxisMember> memberPath);
    boolean canAccessMemberPath(List<Object> discrPath);


}
