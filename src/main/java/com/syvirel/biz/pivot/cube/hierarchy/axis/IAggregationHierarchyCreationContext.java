package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.IActivePivotVersion;

/**
 * A context which can be used by a
 * {@link IAnalysisAggregationProcedure.IFactory} to create the
 * underlying {@link IAnalysisAggregationProcedure}.
 *
 */
public interface IAggregationHierarchyCreationContext {

  /**
   * @return the {@link IActivePivotVersion} being created (e.g. store field loading) or updated.
   */
  IActivePivotVersion getActivePivot();
}
