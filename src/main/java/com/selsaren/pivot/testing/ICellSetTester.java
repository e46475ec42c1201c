package com.selsaren.pivot.testing;

import java.util.function.Predicate;

/**
 * Fluent assertions over a query cell set. Each check throws AssertionError on mismatch and
 * otherwise returns a tester so calls can be chained.
 */
public interface ICellSetTester {
	/**
	 * @return a description of the origin of this Cellset
	 */
	String getCellSetOrigin();
	/**
	 * @param cellCount the number of cell that is to be tested
	 * @return this for chaining
	 */
	default ICellSetTester hasCellCountOf(int cellCount) {
		// The count is read once, so the failure message reports the same value that was compared.
		int actual = getCellsCount();
		if (actual != cellCount) {
			// The message includes the full rendering of the cell set, so a failure can be
			// diagnosed without rerunning the query.
			throw new AssertionError(getCellSetOrigin() + " has " + printCellCount(actual) + " but is expected to have "
					+ printCellCount(cellCount) + ". CellSet is: " + System.lineSeparator()
					+ getHumanRepresentationOfCellSet());
		}
		return this;
	}
	
	/**
	 * @return this for chaining
	 * @see #hasCellCountOf(int cellCount)
	 */
	default ICellSetTester isEmpty() {
		// An empty cell set is one with a cell count of exactly zero.
		return hasCellCountOf(0);
	}

	/**
	 * @return a cell tester for the only cell in the cell set
	 */
	ICellTester hasOnlyOneCell();

	/**
	 * @return a builder of cell tester
	 */
	ICellByCoordinatesTesterBuilder hasOnlyOneCellWith();

	/**
	 * @param coordinate the coordinate we are looking for,
	 *            if found will build a cell tester with its coordinates
	 * @return a cell tester for a cell having the given coordinate somewhere in its coordinates
	 */
	ICellTester hasOnlyOneCellHavingInItsCoordinates(Object coordinate);

	/**
	 * @param exceptionPredicate the predicate the failure exception is expected to match
	 * @return this for chaining
	 */
	ICellSetTester hasFailed(Predicate<Exception> exceptionPredicate);

	/**
	 * @return the number of cells in the cell set
	 */
	int getCellsCount();

	/**
	 * @return the human readable version of the cell set
	 */
	String getHumanRepresentationOfCellSet();

	/**
	 * Print the cell set
	 *
	 * @return this for chaining
	 */
	default ICellSetTester printCellSet() {
		// Writes to standard output and returns this, so it can sit anywhere in a chain.
		System.out.println(getHumanRepresentationOfCellSet());
		return this;
	}
	
	/**
	 * Assert that the cellset have all the given values
	 *
	 * @param values the values we are looking for
	 * @return this for chaining
	 */
	ICellSetTester hasValues(Object... values);

	/**
	 * Define the delta we accept for difference in double values comparison
	 *
	 * @param delta the acceptable delta to compare double values
	 * @return this for chaining
	 */
	ICellSetTester withDelta(double delta);
	/**
	 * A cell set tester targeting a cell.
	 *
	 */
	public interface ICellTester extends ICellSetTester, IHasCellValue<ICellTester> {
	}

	/**
	 * Interface for cell value testing
	 * @param <ParentT> the type of tester if the parent and so being returned after testing
	 */
	interface IHasCellValue<ParentT> {
		/**
		 * @return the cell value
		 */
		Object getValue();

		/**
		 * Asserts that the cell contains the value {@code expectedValue}.
		 *
		 * @param expectedValue the value expected to be in the cell.
		 * @return this for chaining
		 */
		ParentT containing(Object expectedValue);

		/**
		 * Asserts that the cell does contain the formatted value {@code expectedValue}. Only works for cells from the
		 * result of a MDX query
		 *
		 * @param expectedValue the expected formattedValue
		 * @return this for chaining
		 */
		ParentT containingFormattedValue(String expectedValue);

		/**
		 * Not every implementation supports this. Single-cell testers over GetAggregatesQuery
		 * results throw UnsupportedOperationException.
		 */
		ParentT empty();

		ParentT containingVector(int... expected);
		ParentT containingVector(long... expected);
		ParentT containingVector(float... expected);
		ParentT containingVector(double... expected);
		ParentT containingEmptyVector(int contentType);
	}

	/**
	 * Interface for retrieving a cell tester from a cell set using cell coordinates
	 */
	public interface ICellByCoordinatesTesterBuilder extends IHasCellValue<ICellByCoordinatesTesterBuilder> {

		/**
		 * @param dimension the dimension to filter with
		 * @param coordinate the coordinate to filter
		 * @return this for chaining
		 */
		ICellByCoordinatesTesterBuilder coordinate(String dimension, Object coordinate);

		/**
		 * @param measureName the measure name to filter on
		 * @return this for chaining
		 */
		ICellByCoordinatesTesterBuilder measure(String measureName);
	}

	/**
	 * Builds the wording used in count messages, e.g. 0 gives "no cell", 1 gives "one cell", 5
	 * gives "5 cells". Negative counts fall to the default branch.
	 */
	public static String printCellCount(int count) {
		switch (count) {
		case 0:
			return "no cell";
		case 1:
			return "one cell";
		default:
			return count + " cells";
		}
	}
}
