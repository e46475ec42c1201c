package com.syvirel.biz.pivot.context.drillthrough;

import com.syvirel.biz.pivot.IIntersectable;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.fwk.ordering.IComparator;

import java.util.List;

/**
 * This class stores drillthrough informations.
 *
 */
public interface IDrillthroughProperties
    extends IContextValue, IIntersectable<IDrillthroughProperties> {

  /**
   * The default behavior of the drillthrough when errors happen.
   */
  public enum DrillthroughBehavior {
    /**
     * No warning or error is reported to the user.
     */
    SILENT,
    /**
     * A warning will be reported to the user when an error happen.
     */
    WARN,
    /**
     * Any error happening during the execution of the drillthrough
     * will stop its execution and an exception is thrown.
     */
    THROW
  }

  /**
   * By default the measure from the previous query is not ignored in the drillthrough.
   */
  boolean DEFAULT_IGNORE_QUERIED_MEASURE = false;
  /**
   * By default general drillthrough errors are not reported to the user.
   */
  DrillthroughBehavior DEFAULT_BEHAVIOR = DrillthroughBehavior.SILENT;
  /**
   * Unknown underlying columns are stricter by default than other errors: the drillthrough stops
   * with an exception.
   */
  DrillthroughBehavior DEFAULT_UNKOWN_COLUMN_BEHAVIOR = DrillthroughBehavior.THROW;

  /**
   * @return Hidden headers
   */
  List<String> getHiddenColumns();

  /**
   *
   * @return Header comparator
   */
  IComparator<String> getHeadersComparator();

  /**
   *
   * @return List of calculated headers
   */
  List<ICalculatedDrillthroughColumnDescription> getCalculatedColumns();

  /**
   *
   * @return List of calculated header sets
   */
  List<ICalculatedDrillthroughColumnSetDescription> getCalculatedColumnSets();

  /**
   *
   * @return Maximum number of rows for a query result
   */
  Integer getMaxRows();

  /**
   *
   * @return The {@link DrillthroughBehavior} to apply when errors are generated during the drillthrough execution.
   */
  DrillthroughBehavior getBehavior();

  /**
   * @return The {@link DrillthroughBehavior} to apply when computation of an expression column fails because of unknown underlying columns.
   */
  default DrillthroughBehavior getUnknownColumnBehavior() {
    // Returns the THROW default unless an implementation overrides this method.
    return DEFAULT_UNKOWN_COLUMN_BEHAVIOR;
  }

  /**
   *
   * @return Whether or not the measure queried in the previous query must be ignored in the drillthrough
   */
  Boolean getIgnoreQueriedMeasure();

  /**
   * Narrows clone to return IDrillthroughProperties, so copies need no cast.
   */
  @Override
  IDrillthroughProperties clone();
}
