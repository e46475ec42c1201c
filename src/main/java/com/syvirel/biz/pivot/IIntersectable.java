package com.syvirel.biz.pivot;

	/**
	 * Class that can be intersected with another instance of the same class.
	 *
	 * @param <T> The type of the intersectable
	 */
	public interface IIntersectable<T> extends Cloneable {

		/**
		 * Intersect this instance with another instance
		 * 
		 * @param otherIntersectable The other instance
		 * @return the instance with the intersection of this and the other 
		 */
		T intersect(T otherIntersectable);
		
		/**
		 * Copy of the current instance.
		 * We use the clone() method of Java.
		 * 
		 * @return a copy of the current instance.
		 */
		T clone();
		
	}
