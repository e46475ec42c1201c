package com.ixdaro.desc.build.dimensions;

import com.ixdaro.annotations.DeprecatedApi;
import com.syvirel.biz.pivot.definitions.IComparatorDescription;

import java.util.List;

/**
 * Comparator and first/last ordering options shared by level builders. Each call returns the
 * builder's own type.
 */
public interface ICanHaveComparator<BuilderT> {

  /**
   * Adds a custom comparator to the level, given its name.
   *
   * @param comparator the name of the comparator to use
   * @return the current builder
   */
  BuilderT withComparator(String comparator);

  /**
   * Adds a custom comparator to the level.
   *
   * @param comparator the comparator description
   * @return the current builder
   */
  BuilderT withComparator(IComparatorDescription comparator);

  /**
   * Sort the objects passed as argument first.
   *
   * @param first the objects to put first
   * @return the current builder
   */
  BuilderT withFirstObjects(final Object... first);

  /**
   * Sort the objects passed as argument first.
   *
   * @param first the objects to put first
   * @return the current builder
   */
  default BuilderT withFirstObjectsFromList(final List<?> first) {
    // The list is copied into an array for the varargs overload, keeping list order. An empty list
    // gives an empty array, and a null list throws NullPointerException here.
    return this.withFirstObjects(first.toArray(new Object[0]));
  }

  /**
   * Sort the objects passed as argument last.
   *
   * @param last the objects to put last
   * @return the current builder
   */
  BuilderT withLastObjects(final Object... last);

  /**
   * Sort the objects passed as argument last.
   *
   * @param last the objects to put last
   * @return the current builder
   */
  default BuilderT withLastObjectsFromList(final List<?> last) {
    // This works the same way as withFirstObjectsFromList: list order is kept in the array, and a
    // null list throws NullPointerException.
    return this.withLastObjects(last.toArray(new Object[0]));
  }

  /**
   * User specified ordering of the objects of the level.
   *
   * @param type ORDER_FIRST or ORDER_LAST depending on the wanted order. ORDER_LAST will not
   *     maintain the initial order of the list.
   * @param objs objects to order
   * @return the current builder
   * @throws IllegalArgumentException if the comparator type order is not defined
   * @deprecated since 6.0.2 and for removal in 6.1.0 {@link #withFirstObjects(Object...)} and
   *     {@link #withLastObjects(Object...)} now are sufficients
   */
  @Deprecated(since = "6.0.2", forRemoval = true)
  @DeprecatedApi(
      forRemoval = "6.1.0",
      rationale = "withFirst/LastObjects are sufficient.")
  BuilderT withComparatorOrder(final String type, final Object... objs)
      throws IllegalArgumentException;
}
