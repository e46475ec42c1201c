package com.syvirel.biz.pivot.definitions;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Interface for any "IMdxObject" i.e.: measure, calculated member, dimension, hierarchy, level,
 * kpi...
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "className")
public interface IMdxElementDescription {

  /**
   * The unique name of a IMdxElementDescription must follow the pattern
   * [Dim1].[SubDim1].[Level1].[Hier1_Member1] Where you have to mention the level value used.
   */
  String getUniqueName();
}
