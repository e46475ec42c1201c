package com.syvirel.biz.pivot.definitions;

/**
 * It defines a redirection to a measure in the cube. Then this measure can be renamed.
 */
public interface INativeMeasureDescription extends IMeasureMemberDescription {

  /**
   * @return the alias name to give to the measure in the application. Default value is the cube measure name
   */
  String getAlias();

  /**
   * Change the alias name for that measure
   * @param alias the new name for this measure.
   */
  void setAlias(String alias);

}
