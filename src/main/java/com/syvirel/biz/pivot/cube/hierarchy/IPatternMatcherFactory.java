package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.fwk.types.IPluginValue;

/**
 * Plugin model factory used to get a pattern matcher.
 *
 */
public interface IPatternMatcherFactory extends IPluginValue {

  /**
   * Creates a pattern matcher.
   *
   * @param pattern The pattern
   * @return the pattern matcher.
   */
  IPatternMatcher create(String pattern);
}
