package com.selsaren.dic;

import java.io.Serializable;

/**
 * Strategy for hashing an object. You have to tell how to hash and how to compare two objects.
 */
public interface IHashingStrategy<T> extends Serializable {

	/**
	 * Computes the hashcode of the given object.
	 *
	 * @param t The object to hash.
	 * @return The hashcode of the object.
	 */
	int computeHashcode(T t);

	/**
	 * Function used to compare two objects.
	 *
	 * @param o1 First object to compare.
	 * @param o2 second object to compare.
	 * @return true if the two objects are equals.
	 */
	boolean equals(T o1, T o2);
}
