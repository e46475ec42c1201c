package com.syvirel.biz.pivot.cellset;

import com.selsaren.pivot.testing.ICellSetTester;

/**
 * A cell set is a representation of an array of aggregates (with multiple measures) that is calculated for a set of locations of an ActivePivot application.
 * <p>
 * {@link ICellSet} can be retrieved from {@link IActivePivotManager} when querying the cube and from {@link IDatastore} and {@link IDatastoreSchema} to return
 * significant objects, typically in the case of <i>empty cell set results</i> (e.g. {@link IDatastore} connection open sequence) that cannot be represented
 * with plain Java types.
 *
 */
public interface ICellSetResult {

	/**
	 * @return a human-readable description of the origin of this object
	 */
	String getOrigin();

	/**
	 * Prints the cellset on the console, in a similar fashion to the {@code printMarkdown()} method.
	 *
	 * <p/>
	 * Unlike methods which test the cellset, this method returns the same object for method chaining. <br/>
	 * This means calling this method will not disrupt the {@code ICellSetTester} of this cellset.
	 *
	 * @return {@code this}, for method chaining
	 */
	ICellSetResult show();

	/**
	 * @return the tester of this cellset. When possible, do not call methods of the tester directly on this object.
	 */
	ICellSetTester getTester();

	/**
	 * @return a column branch table representation of this Cellset in Markdown
	 */
	String toMarkdown();

	/**
	 * Prints the markdown representation of the cellset.
	 *
	 * <p/>
	 * Unlike methods which test the cellset, this method returns the same object for method chaining. <br/>
	 * This means calling this method will not disrupt the {@code ICellSetTester} of this cellset.
	 * <p>
	 * The markdown output uses the default function {@link #toMarkdown()}.
	 *
	 * @return {@code this}, for method chaining
	 */
	default ICellSetResult printMarkdown() {
		// Always prints to standard output. The text is whatever toMarkdown() returns, so an
		// override of toMarkdown() also changes what is printed here.
		System.out.println(toMarkdown());
		// Returning this, rather than a tester, lets callers chain further calls. Printing
		// therefore leaves the cellset's ICellSetTester untouched, as the contract above requires.
		return this;
	}

	/*
	 * Constant
	 */
	String UNKNOWN_ORIGIN = "<unknown>";
}
