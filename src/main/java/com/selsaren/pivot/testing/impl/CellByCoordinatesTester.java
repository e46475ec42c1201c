/*
 * Asserts on one cell of a GetAggregatesQuery result, holding the location, measure and value
 * captured by the set tester. Scalar checks go through testSameValue, which falls back to a delta
 * comparison for two Doubles or two Floats before reporting through onDifferentCellValue. Vector
 * checks first validate the value in checkVectorForm, then compare it element by element.
 * Formatted values and empty cells exist only in MDX results, so those two checks throw.
 */
package com.selsaren.pivot.testing.impl;

import com.selsaren.pivot.testing.ICellSetTester;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.impl.EmptyVector;
import com.syvirel.biz.pivot.ILocation;

import java.util.Objects;

public class CellByCoordinatesTester extends GetAggregatesResultCellsetTester
		implements ICellSetTester.ICellTester {

	/**
	 * Messages thrown by containingFormattedValue and empty, the two checks this result type can't
	 * support.
	 */
	public static final String NO_FORMATTER_GAQ_RESULT_MESSAGE =
			"Cell result from a GetAggregatesQuery does not have formatted value. Only MDX queries results do.";
	public static final String NO_EMPTY_CELL_GAQ_RESULT_MESSAGE =
			"Cell result from a GetAggregatesQuery does not contain empty cells. Only MDX queries results do.";

	/**
	 * The location of the tested cell.
	 */
	public final ILocation location;

	/**
	 * The measure name of the tested cell.
	 */
	public final String measureName;

	/**
	 * The actual value of the tested cell.
	 */
	public final Object actualValue;

	/**
	 * The cellset is passed up so the origin, the delta and the inherited set-level assertions
	 * still work on this single-cell tester.
	 */
	public CellByCoordinatesTester(
			GetAggregatesResultCellset getAggregatesResultCellset,
			ILocation location,
			String measureName,
			Object value) {
		super(getAggregatesResultCellset);

		this.location = location;
		this.measureName = measureName;
		this.actualValue = value;
	}

	/**
	 * Bound to one captured cell, so the count is fixed at 1: hasCellCountOf(1) passes and any
	 * other count fails.
	 */
	@Override
	public int getCellsCount() {
		return 1;
	}

	@Override
	public ICellSetTester.ICellTester hasOnlyOneCell() {
		return this;
	}

	@Override
	public ICellSetTester.ICellTester containing(Object expectedValue) {
		// The location's string form is the origin in failure messages; the tolerance is the
		// inherited delta, set through withDelta.
		testSameValue(String.valueOf(this.location), expectedValue, this.actualValue, this.delta);
		return this;
	}

	@Override
	public Object getValue() {
		return this.actualValue;
	}

	@Override
	public ICellSetTester.ICellTester containingFormattedValue(String expectedValue) {
		throw new UnsupportedOperationException(NO_FORMATTER_GAQ_RESULT_MESSAGE);
	}

	@Override
	public ICellSetTester.ICellTester empty() {
		throw new UnsupportedOperationException(NO_EMPTY_CELL_GAQ_RESULT_MESSAGE);
	}

	@Override
	public ICellSetTester.ICellTester containingVector(int... expected) {
		testVectorContent(String.valueOf(this.location), expected, this.actualValue);
		return this;
	}

	@Override
	public ICellSetTester.ICellTester containingVector(long... expected) {
		testVectorContent(String.valueOf(this.location), expected, this.actualValue);
		return this;
	}

	@Override
	public ICellSetTester.ICellTester containingVector(float... expected) {
		testVectorContent(String.valueOf(this.location), expected, this.actualValue);
		return this;
	}

	@Override
	public ICellSetTester.ICellTester containingVector(double... expected) {
		testVectorContent(String.valueOf(this.location), expected, this.actualValue);
		return this;
	}

	@Override
	public ICellSetTester.ICellTester containingEmptyVector(int contentType) {
		// Goes through containing, so it passes only when Objects.equals holds between an empty
		// vector of that content type and the actual value; no delta applies here.
		this.containing(EmptyVector.emptyVector(contentType));
		return this;
	}

	/**
	 * Example with delta 0.001: expected 1.0 and actual 1.0005 differ under equals but pass the
	 * Double branch, while expected Integer 1 against actual Long 1 fails, because no branch
	 * handles mixed or integral types.
	 */
	protected static void testSameValue(
			String origin,
			Object expectedValue,
			Object actualValue,
			double delta) {
		boolean areEqual = Objects.equals(expectedValue, actualValue);
		// The tolerance applies only when both values are non-null and share one floating type; a
		// single null always fails, and two nulls already pass through equals.
		if(!areEqual && expectedValue != null && actualValue != null) {
			if(expectedValue instanceof Double && actualValue instanceof Double) {
				areEqual =
						Math.abs(((Double) actualValue).doubleValue() - ((Double) expectedValue).doubleValue()) <=
								delta;
			} else if(expectedValue instanceof Float && actualValue instanceof Float) {
				// The float difference is computed in float and then compared with the double
				// delta.
				areEqual =
						Math.abs(((Float) actualValue).floatValue() - ((Float) expectedValue).floatValue()) <= delta;
			}
		}

		if(!areEqual) {
			onDifferentCellValue(origin, expectedValue, actualValue);
		}
	}

	/**
	 * Picks the message by case: missing actual value, a value where none was expected, or a plain
	 * mismatch. Class names are added only when the classes differ, so two values that print alike
	 * but have different boxed types don't read as equal.
	 */
	protected static void onDifferentCellValue(
			String origin,
			Object expectedValue,
			Object actualValue) {
		if(actualValue == null) {
			throw new AssertionError(origin + " cell is expected to contain " + expectedValue + " but was empty.");
		} else if(expectedValue == null) {
			throw new AssertionError(origin + " cell is expected to be empty but contains " + actualValue + ".");
		}
		String expectedClass = "";
		String actualClass = "";
		if(expectedValue.getClass() != actualValue.getClass()) {
			expectedClass = " (" + expectedValue.getClass().getSimpleName() + ")";
			actualClass = " (" + actualValue.getClass().getSimpleName() + ")";
		}
		throw new AssertionError(
				origin
						+ " cell value is expected to be "
						+ expectedValue
						+ expectedClass
						+ " but was "
						+ actualValue
						+ actualClass
						+ ".");
	}

	/**
	 * Int vectors are read through readLong and compared exactly as longs; checkVectorForm has
	 * already checked the component type and that the size equals expected.length.
	 */
	protected static void testVectorContent(String origin, int[] expected, Object actual) {

		checkVectorForm(origin, actual, Types.TYPE_INT, expected.length);

		final IVector actualVector = (IVector) actual;

		for(int i = 0; i < actualVector.size(); i++) {
			final long actualValue = actualVector.readLong(i);
			final long expectedValue = expected[i];
			if(actualValue != expectedValue) {
				throw new AssertionError(
						origin
								+ " cell contained vector has a wrong value at index "
								+ i
								+ ": was expected to be "
								+ expectedValue
								+ " but was "
								+ actualValue
								+ ".");
			}
		}
	}

	/**
	 * Same as the int variant, with a long component type.
	 */
	protected static void testVectorContent(String origin, long[] expected, Object actual) {

		checkVectorForm(origin, actual, Types.TYPE_LONG, expected.length);

		final IVector actualVector = (IVector) actual;

		for(int i = 0; i < actualVector.size(); i++) {
			final long actualValue = actualVector.readLong(i);
			final long expectedValue = expected[i];
			if(actualValue != expectedValue) {
				throw new AssertionError(
						origin
								+ " cell contained vector has a wrong value at index "
								+ i
								+ ": was expected to be "
								+ expectedValue
								+ " but was "
								+ actualValue
								+ ".");
			}
		}
	}

	protected static void testVectorContent(String origin, double[] expected, Object actual) {

		checkVectorForm(origin, actual, Types.TYPE_DOUBLE, expected.length);

		final IVector actualVector = (IVector) actual;

		for(int i = 0; i < actualVector.size(); i++) {
			final double actualValue = actualVector.readDouble(i);
			final double expectedValue = expected[i];
			// Double.compare accepts identical special values such as NaN, where the subtraction
			// would give NaN and fail; other values pass within a fixed 0.001, not the tester's
			// delta.
			final boolean areEqual =
					Double.compare(actualValue, expectedValue) == 0
							|| Math.abs(actualValue - expectedValue) <= 0.001;
			if(!areEqual) {
				throw new AssertionError(
						origin
								+ " cell contained vector has a wrong value at index "
								+ i
								+ ": was expected to be "
								+ expectedValue
								+ " but was "
								+ actualValue
								+ ".");
			}
		}
	}

	protected static void testVectorContent(String origin, float[] expected, Object actual) {

		checkVectorForm(origin, actual, Types.TYPE_FLOAT, expected.length);

		final IVector actualVector = (IVector) actual;

		for(int i = 0; i < actualVector.size(); i++) {
			// Both the vector element and the expected float are widened to double, then follow
			// the same rule as the double variant.
			final double actualValue = actualVector.readDouble(i);
			final double expectedValue = expected[i];

			final boolean areEqual =
					Double.compare(actualValue, expectedValue) == 0
							|| Math.abs(actualValue - expectedValue) <= 0.001;
			if(!areEqual) {
				throw new AssertionError(
						origin
								+ " cell contained vector has a wrong value at index "
								+ i
								+ ": was expected to be "
								+ expectedValue
								+ " but was "
								+ actualValue
								+ ".");
			}
		}
	}

	/**
	 * Checks run in the order null, IVector type, component type, size, so each message reports
	 * the first mismatch and the callers' casts to IVector can't fail.
	 */
	private static void checkVectorForm(String origin, Object actual, int valueType, int size) {
		if(actual == null) {
			throw new AssertionError(origin + " cell is expected to be a vector but was empty.");
		} else if(!(actual instanceof IVector)) {
			throw new AssertionError(
					origin
							+ " cell is expected to be a vector but was a "
							+ actual.getClass().getSimpleName()
							+ " ( "
							+ actual
							+ " ).");
		}

		final IVector actualVector = (IVector) actual;

		if(actualVector.getComponentType() != valueType) {
			throw new AssertionError(
					origin
							+ " cell is expected to be a vector of "
							+ Types.toString(valueType)
							+ " but was a vector of "
							+ Types.toString(actualVector.getComponentType())
							+ " ( "
							+ actual
							+ " ).");
		}

		// Equal sizes keep the callers' loops, which run to the actual size, within the bounds of
		// the expected array.
		final int actualSize = actualVector.size();
		if(actualSize != size) {
			throw new AssertionError(
					origin
							+ " cell is expected to contain a vector of size "
							+ size
							+ " but it contained a vector of size "
							+ actualSize
							+ " ( "
							+ actual
							+ ").");
		}
	}
}
