package com.ixdaro.directquery.api;

import java.util.Map;

/**
 * Report containing all the information about the anomalies listed during a
 * {@link IMultiRowVectorTableValidator#checkIdenticalStartIndex()} call.
 *
 */
public interface ITableValidatorErrorReportForStartIndex extends ITableValidatorErrorReport {

  /**
   * Gives the error rows for a call to {@link IMultiRowVectorTableValidator#checkIdenticalStartIndex()}.<br>
   *
   * Each entry of the map corresponds to distinct vectors sharing a same start value during the check.
   *
   * @return the distinct start indexes found during the check.
   */
  Map<Integer, Integer> getDistinctStartIndexes();

}
