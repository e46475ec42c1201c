package com.selsaren.pivot.cube.provider.impl;

import java.util.function.Predicate;

/**
 * Type for compiled filter that checks whether a leaf point is granted (in a security filter).
 */
public class IsPointGrantedCompiledFilter implements Predicate<int[]> {

  /** Underlying filter */
  protected final Predicate<int[]> underlying;

  /**
   * Constructor.
   *
   * @param underlying The underlying filter.
   */
  public IsPointGrantedCompiledFilter(Predicate<int[]> underlying) {
    this.underlying = underlying;
  }

  @Override
  public boolean test(int[] t) {
    return this.underlying.test(t);
  }

  /**
   * @return Whether this filter is always true, i.e., whether locations are never excluded during
   * expansion.
   */
  public boolean isAlwaysTrue() {
    // This is an identity check against the visitor's constants. A predicate that is always true
    // but built some other way reports false.
    return this.underlying == IsPointGrantedFilterVisitor.ALWAYS_TRUE;
  }

  /**
   * @return Whether this filter is always false, i.e., whether all effective positions are excluded
   * during expansion because of the security filter.
   */
  public boolean isAlwaysFalse() {
    return this.underlying == IsPointGrantedFilterVisitor.ALWAYS_FALSE;
  }
}
