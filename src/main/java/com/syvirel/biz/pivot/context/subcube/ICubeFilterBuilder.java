/*
 * Builder that gathers measure inclusions, member inclusions and exclusions per dimension and
 * hierarchy, and filter intersections, then produces an ICubeFilter through build. Most overloads
 * are defaults that reduce to clear, includeMembersWithConditions and excludeMembersWithConditions
 * keyed by dimension and hierarchy names. IHierarchyInfo forms take the names from
 * getDimensionInfo().getName() and getName(), and List forms copy the list into an array. Every
 * method except build returns a builder, so calls can be chained.
 */
package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

import java.util.List;

public interface ICubeFilterBuilder {
    default ICubeFilterBuilder clear(IHierarchyInfo hierarchy){
        return clear(hierarchy.getDimensionInfo().getName(), hierarchy.getName());
    }
    ICubeFilterBuilder clear(String dimension, String hierarchy);
    ICubeFilterBuilder includeMeasure(String measure);
    default ICubeFilterBuilder includeMembersWithConditions(IHierarchyInfo hierarchy, Object... path){
        return includeMembersWithConditions(hierarchy.getDimensionInfo().getName(), hierarchy.getName(), path);
    }

    default ICubeFilterBuilder includeMembersWithConditions(IHierarchyInfo hierarchy, List<?> path){
        // toArray with a zero-length Object array copies the list into a new array of the list's
        // size, so an empty list gives an empty path.
        return includeMembersWithConditions(hierarchy, path.toArray(new Object[0]));
    }
    ICubeFilterBuilder includeMembersWithConditions(String dimension, String hierarchy, Object... path);

    default ICubeFilterBuilder includeMembers(IHierarchyInfo hierarchy, String... path){
        return includeMembers(hierarchy.getDimensionInfo().getName(), hierarchy.getName(), path);
    }
    default ICubeFilterBuilder includeMembers(IHierarchyInfo hierarchy, List<String> path){
        return includeMembers(hierarchy, path.toArray(new String[0]));
    }
    default ICubeFilterBuilder includeMembers(String dimension, String hierarchy, String... path){
        // The cast passes the String array as the varargs array itself, so a path of "a" and "b"
        // stays two elements rather than becoming one element that holds an array.
        return includeMembersWithConditions(dimension, hierarchy, (Object[]) path);
    }

    default ICubeFilterBuilder excludeMembersWithConditions (IHierarchyInfo hierarchy, List<Object> path) {
        return excludeMembersWithConditions(hierarchy, path.toArray(new Object[0]));
    }
    default ICubeFilterBuilder excludeMembersWithConditions (IHierarchyInfo hierarchy, Object... path) {
        return excludeMembersWithConditions (hierarchy.getDimensionInfo().getName(), hierarchy.getName(), path);
    }
    ICubeFilterBuilder excludeMembersWithConditions (String dimension, String hierarchy, Object... path);

    default ICubeFilterBuilder excludeMembers(IHierarchyInfo hierarchy, String... path){
        return excludeMembers(hierarchy.getDimensionInfo().getName(), hierarchy.getName(), path);
    }
    default ICubeFilterBuilder excludeMembers(IHierarchyInfo hierarchy, List<String> path){
        return excludeMembers(hierarchy, path.toArray(new String[0]));
    }
    default ICubeFilterBuilder excludeMembers(String dimension, String hierarchy, String... path){
        // Same cast as in includeMembers, so plain string paths share the conditions-based
        // exclusion logic.
        return excludeMembersWithConditions(dimension, hierarchy, (Object[]) path);
    }

    ICubeFilterBuilder intersect(ICubeFilter other);

    ICubeFilter build();
}
