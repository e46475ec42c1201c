/*
 * Compiles a dictionarized filter tree into a Predicate over int[] points, where each mapping
 * coordinate is an index into the point array. The shared ALWAYS_TRUE and ALWAYS_FALSE constants
 * are recognized by identity, both by the list forms of and/or here and by
 * IsPointGrantedCompiledFilter.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.syvirel.biz.pivot.context.subcube.visitor.IDictionarizedFilterVisitor;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.function.Predicate;

public class IsPointGrantedFilterVisitor implements IDictionarizedFilterVisitor<Predicate<int[]>> {

  /**
   * These exact instances must be returned, because the checks compare by reference.
   */
  public static final Predicate<int[]> ALWAYS_FALSE = (point -> false);
  public static final Predicate<int[]> ALWAYS_TRUE = (point -> true);

  @Override
  public Predicate<int[]> alwaysFalse() {
    return ALWAYS_FALSE;
  }

  @Override
  public Predicate<int[]> alwaysTrue() {
    return ALWAYS_TRUE;
  }

  @Override
  public Predicate<int[]> equals(int mappingCoord, int value) {
    // mappingCoord must be a valid index into the point, otherwise ArrayIndexOutOfBoundsException
    // is thrown.
    return point -> (point[mappingCoord] == value);
  }

  @Override
  public Predicate<int[]> in(int mappingCoord, TIntArrayList values) {
    return point -> {
      int value = point[mappingCoord];
      return values.contains(value);
    };
  }

  @Override
  public Predicate<int[]> and(Predicate<int[]> v1, Predicate<int[]> v2) {
    // The combined predicate is a new object, so a constant operand is not simplified away and is
    // no longer detected by identity.
    return v1.and(v2);
  }

  @Override
  public Predicate<int[]> and(List<Predicate<int[]>> values) {
    // Lambdas compare by identity, so only the shared constant short-circuits the whole
    // conjunction.
    if (values.contains(alwaysFalse())) {
      return alwaysFalse();
    }
    return point -> {
      for (Predicate<int[]> p : values) {
        if (!p.test(point)) {
          return false;
        }
      }
      return true;
    };
  }

  @Override
  public Predicate<int[]> or(Predicate<int[]> v1, Predicate<int[]> v2) {
    return v1.or(v2);
  }

  @Override
  public Predicate<int[]> or(List<Predicate<int[]>> values) {
    // Any occurrence of the shared true constant makes the whole disjunction true.
    if (values.contains(alwaysTrue())) {
      return alwaysTrue();
    }
    return point -> {
      for (Predicate<int[]> p : values) {
        if (p.test(point)) {
          return true;
        }
      }
      return false;
    };
  }

  @Override
  public Predicate<int[]> not(Predicate<int[]> v1) {
    return v1.negate();
  }
}
