package com.syvirel.fwk.util.impl;

import java.util.function.Predicate;

/**
 * The predicate that accepts everything.
 */
public class TruePredicate {

	/** The predicate */
	private static final Predicate<Object> INSTANCE = o -> true;

	/**
	 * Private constructor
	 */
	private TruePredicate() {
	}

	/**
	 * @return The predicate that accepts everything
	 */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> get() {
		return (Predicate<T>) INSTANCE;
	}

}
