package com.syvirel.biz.pivot.cube.hierarchy;

import com.ixdaro.database.api.IDatabaseAware;

public interface IAnalysisHierarchy extends IDatabaseAware {
  /**
   * Shared property key; renaming the string breaks any configuration or lookup that uses the
   * literal "levelTypes".
   */
  String LEVEL_TYPES_PROPERTY = "levelTypes";

  /**
   * Perform initialization operations on the hierarchy.
   */
  void init();
}
