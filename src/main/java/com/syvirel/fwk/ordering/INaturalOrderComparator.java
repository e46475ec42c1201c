package com.syvirel.fwk.ordering;

/**
 * A comparator in the natural order of the objects.
 *
 * @param <T> The type of the compared objects
 */
public interface INaturalOrderComparator<T> extends IComparator<T> {

}
