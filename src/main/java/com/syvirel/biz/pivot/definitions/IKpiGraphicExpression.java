package com.syvirel.biz.pivot.definitions;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** {@code IKpiGraphicExpression} describes the information needed create a status or a trend. */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "className")
public interface IKpiGraphicExpression {

  /**
   * Returns the expression associated with the status.
   *
   * @return the expression.
   */
  String getExpression();

  /**
   * Returns a specific graphic to represent the status.
   *
   * @return the graphic associated with the status
   */
  String getGraphic();
}
