package com.syvirel.biz.pivot.context.drillthrough;

import java.io.Serializable;
import java.util.Collection;

/**
 *
 * Interface for column to be added to a {@link IDrillthroughHeader} set in a drillthrough query.
 */
public interface IDrillthroughColumn extends Serializable {

  /**
   * Info about the type of the column.
   */
  enum INFO {
    FIELD,
    /**
     * ACalculatedDrillthroughColumn always returns CALCULATED from getInfo. Such a column's value
     * comes from other columns looked up by name in its compute helper.
     */
    CALCULATED
  }

  /**
   * @return The column info.
   */
  INFO getInfo();

  /**
   * Compute an output value for a given input tuple.
   * e.g. The input tuples are existing columns (measure or hierarchy level info)
   * from the cube and thus have predefined types.
   * The output is an object of an arbitrary type used to display the corresponding header.
   *
   * @param tuple Tuple to compute.
   * @return
   *        Computed object.
   */
  public Object compute(Object[] tuple);

  /**
   * @return The output header name after the query computation.
   */
  String getColumnName();

  /**
   * @return Return the underlying fields of the column.
   */
  Collection<String> getUnderlyingFields();
}
