package com.syvirel.fwk.ordering;

import java.util.List;

/**
 * A comparator that puts some objects first and some objects last, in the given orders.
 *
 * @param <T> The type of the compared objects
 */
public interface ICustomComparator<T> extends IComparator<T> {

	/**
	 * @return The objects placed first, in their order
	 */
	public List<T> getFirstObjects();

	/**
	 * @return The objects placed last, in their order
	 */
	public List<T> getLastObjects();

}
