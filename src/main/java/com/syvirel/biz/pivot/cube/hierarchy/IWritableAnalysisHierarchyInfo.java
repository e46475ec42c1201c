/*
 * Extends the read-only analysis hierarchy info with a single setter that takes an array of
 * introspection flags, and the whole interface is annotated as deprecated for removal.
 */
package com.syvirel.biz.pivot.cube.hierarchy;

import com.ixdaro.annotations.DeprecatedApi;

/**
 * Writable version of {@link com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchyInfo}.
 */
@DeprecatedApi(forRemoval = "6.1.0",
               rationale = "With the hierarchy description provider we can give this information in the constructor.")
public interface IWritableAnalysisHierarchyInfo extends IAnalysisHierarchyInfo {

  void setUseIntrospection(final boolean[] useIntrospections);
}
