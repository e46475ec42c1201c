package com.syvirel.biz.pivot.definitions;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** {@code IKpiExpression} describes the information needed to define an expression in a KPI. */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "className")
public interface IKpiExpression {

  /**
   * Returns the expression associated.
   *
   * @return the expression.
   */
  String getExpression();

  /**
   * Returns a specific pattern to format the output values if needed. <br>
   * This string can be null, in this case the default string will be used.
   *
   * @return the format string to be used as formatter. <br>
   *     Can be null in this case the default formatter will be used.
   */
  String getFormatString();
}
