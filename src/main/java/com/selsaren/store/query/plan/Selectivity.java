package com.selsaren.store.query.plan;

/**
 * How many rows an operation of a query plan may select, from the most selective to the least selective.
 */
public enum Selectivity {

	/** At most one row is selected */
	Unique,

	/** A small number of rows is selected */
	Small,

	/** The number of selected rows is not known */
	Unknown;

	/**
	 * @param other another selectivity
	 * @return whether this selectivity selects strictly fewer rows than the other one
	 */
	public boolean isMoreSelectiveThan(final Selectivity other) {
		return ordinal() < other.ordinal();
	}

}
