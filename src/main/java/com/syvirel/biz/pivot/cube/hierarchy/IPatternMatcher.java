package com.syvirel.biz.pivot.cube.hierarchy;

/**
 * Instances of this interface are used to filter values based on a specific pattern.
 *
 *
 */
public interface IPatternMatcher {

  /**
   * Checks whether a given value match the pattern represented by this object.
   *
   * @param value value to check
   * @return true if value matches with the pattern
   */
  boolean match(final String value);

  /**
   * Returns the pattern associated to this object.
   *
   * @return pattern
   */
  String getPattern();
}
