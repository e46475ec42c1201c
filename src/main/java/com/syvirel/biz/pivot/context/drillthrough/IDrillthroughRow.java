package com.syvirel.biz.pivot.context.drillthrough;

/**
 *
 * {@link IDrillthroughRow} are the output of the drillthrough. Each row is composed of an ordinal and
 * one or several Object values.
 *
 */
public interface IDrillthroughRow {

  /**
   * @return The row ordinal.
   */
  public int getOrdinal();

  /**
   * @return The row values.
   */
  public Object[] getContent();

  /**
   * The string used to mark a property as being non available because of an error during evaluation
   * by a derived column (calculated drillthrough column). 
   */
  public static final String NON_AVAILABLE_VALUE = "N/A";
  
  /**
   * The string used to mark a value as being an error encountered during evaluation
   * by a derived column (calculated drillthrough column). 
   */
  public static final String ERROR = "ERROR";
}
