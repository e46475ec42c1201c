package com.selsaren.store.query.condition.impl;

import com.ixdaro.database.commons.internal.condition.ImplementationCode;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.query.impl.OperandCaster;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.query.plan.condition.impl.FalseCompiledCondition;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;

import java.util.function.IntPredicate;

/**
 * Condition that compares fields through {@link Comparable}.
 *
 */
public class ComparisonCompiledCondition implements ICompiledCondition {

	/** Index of the compared field */
	protected final int fieldIndex;
	/** The type of the field being compared. */
	protected final int fieldType;
	/** Implementation code of the operation */
	protected final ImplementationCode implementationCode;
	/** Operand to compare */
	protected final IOperand valueExtractor;

	/**
	 * Optional dictionary in case the field is dictionarized in the underlying storage.
	 */
	protected final IDictionary<Object> fieldDictionary;

	/**
	 * Constructor.
	 *
	 * @param fieldIndex field index.
	 * @param fieldType type of the field.
	 * @param code implementation code.
	 * @param operand {@link IOperand} giving the value to compare.
	 * @param fieldDictionary Optional dictionary in case the field is dictionarized in the
	 *     underlying storage.
	 */
	public ComparisonCompiledCondition(final int fieldIndex, final int fieldType, final ImplementationCode code, final IOperand operand, final IDictionary<Object> fieldDictionary) {
		super();
		this.fieldIndex = fieldIndex;
		this.fieldType = fieldType;
		this.implementationCode = code;
		this.valueExtractor = operand;
		this.fieldDictionary = fieldDictionary;
		// createInstance reads only the first value, so a second value would be ignored; this
		// assert guards that rule when assertions are on.
		assert operand.hasAtMostOneValue();
	}

	@Override
	public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
		// An operand that yields no value makes next() throw NoSuchElementException, as the
		// Iterator contract requires.
		final Object operand = this.valueExtractor.getValue(parameters).iterator().next();
		// A dictionarized field stores int positions instead of values, so it needs its own
		// compilation path.
		if (fieldDictionary != null) {
			return compileConditionWithDictionary(operand);
		} else {
			return compileConditionWithoutDictionary(operand);
		}
	}

	private ICompiledConditionInstance compileConditionWithDictionary(final Object operand) {
		switch (implementationCode) {
		case EQ:
			return compileEqualConditionWithDictionary(operand);
		// Null equals only null, so a non-strict comparison with a null operand reduces to
		// equality with the dictionary position of null.
		case LE:
		case GE:
			if (operand == null) {
				return compileEqualConditionWithDictionary(operand);
			} else {
				// Only equality is tested on raw positions; ordered comparisons read each stored
				// value back from the dictionary.
				return compileUndictionarizingNonNullCondition(operand);
			}
		// A strict comparison against null can never hold, so no row is scanned.
		case L:
		case G:
			if (operand == null) {
				return FalseCompiledCondition.FalseCompiledConditionInstance.INSTANCE;
			} else {
				return compileUndictionarizingNonNullCondition(operand);
			}
		default:
			throw new IllegalStateException("Unsupported condition: " + implementationCode);
		}
	}

	private ICompiledConditionInstance compileEqualConditionWithDictionary(final Object operand) {
		// A position of -1 means the operand was never stored, so no record can hold it.
		final int position = this.fieldDictionary.getPosition(operand);
		if (position == -1) {
			return FalseCompiledCondition.FalseCompiledConditionInstance.INSTANCE;
		}
		return new IntEqualCompiledConditionInstance(position, this.fieldIndex);
	}

	private ICompiledConditionInstance compileUndictionarizingNonNullCondition(final Object operand) {
		final UndictionarizeComparisonCompiledConditionInstance condition = new UndictionarizeComparisonCompiledConditionInstance(operand, this.fieldDictionary, this.fieldIndex,
			getComparisonMatcher());
		// A negative position means null is not in the dictionary, so no row can hold it and no
		// null guard is needed.
		final int dictionarizedNullValue = this.fieldDictionary.getPosition(null);
		if (dictionarizedNullValue < 0) {
			return condition;
		}
		// Rows holding null's position are rejected before any read-back, so a null is never
		// ordered against the non-null operand.
		return new SkipDictionarizedNullWrappingCondition(this.fieldIndex, dictionarizedNullValue, condition);
	}

	/**
	 * Subclasses only give the sign of field versus operand. The matcher decides which signs pass,
	 * so one compare serves all five operators.
	 */
	protected abstract static class AComparisonCompiledConditionInstance implements ICompiledConditionInstance {

		/** Comparison operator */
		protected final ComparisonResultMatcher comparisonMatcher;
		/** Index of the compared field */
		protected final int fieldIndex;

		protected AComparisonCompiledConditionInstance(final int fieldIndex, final ComparisonResultMatcher comparisonMatcher) {
			super();
			this.comparisonMatcher = comparisonMatcher;
			this.fieldIndex = fieldIndex;
		}

		@Override
		public boolean evaluate(IRecordReader r) {
			final int comparison = compare(r);
			return this.comparisonMatcher.test(comparison);
		}

		@Override
		public boolean willNeverMatch() {
			// Whether a row matches is only known by scanning, so this never claims an empty
			// result up front.
			return false;
		}

		/**
		 * Compares the tuple's field value to the predicate value.
		 *
		 * @param r Record to compare.
		 * @return a negative value if smaller, 0 if equal, a positive value if bigger.
		 */
		protected abstract int compare(IRecordReader r);
	}

	/**
	 * Matchers on the result of a comparison. Result of the comparison can be less, equal or greater and is therefore an integer. Matchers define which results are allowed upon evaluation.
	 */
	enum ComparisonResultMatcher implements IntPredicate {

		/**
		 * As per the {@link Comparable#compareTo compareTo} interface:
		 * test(x) == true <=> x == 0
		 */
		EQUAL(0),
		/**
		 * As per the {@link Comparable#compareTo compareTo} interface:
		 * test(x) == true <=> x > 0
		 */
		GREATER(1),
		/**
		 * As per the {@link Comparable#compareTo compareTo} interface:
		 * test(x) == true <=> (x == 0) || (x > 0)
		 */
		GREATER_OR_EQUAL(0, 1),
		/**
		 * As per the {@link Comparable#compareTo compareTo} interface:
		 * test(x) == true <=> x < 0
		 */
		LESS(-1),
		/**
		 * As per the {@link Comparable#compareTo compareTo} interface:
		 * test(x) == true <=> (x == 0) || (x < 0)
		 */
		LESS_OR_EQUAL(-1, 0);

		/** Array of match results. matching[p] indicates if a comparison result maps to position p. */
		final boolean[] matching = new boolean[3];

		/**
		 * Creates a mapping between integers and their matching condition.
		 *
		 * @param comparisonResults List of integers that map to true.
		 */
		ComparisonResultMatcher(int... comparisonResults) {
			// Each accepted result marks one slot. For example, GREATER_OR_EQUAL(0, 1) sets slots
			// 1 and 2 and leaves slot 0 false.
			for (int result : comparisonResults) {
				this.matching[getMatchPosition(result)] = true;
			}
		}

		/**
		 * Maps the sign of a comparison result to a position: negative to 0, zero to 1, positive to 2.
		 */
		private int getMatchPosition(int comparisonResult) {
			// Any int maps into 0..2. For example, -7 gives signum -1 and position 0, and
			// Integer.MIN_VALUE gives the same, so the array of 3 is never overrun.
			return Integer.signum(comparisonResult) + 1;
		}

		/**
		 * Test whether the integer matches this predicate.
		 * Exactly one predicate will match the result of {@link java.lang.Comparable#compareTo()}
		 *
		 * @param comparisonResult Result of a comparison. Can be anything, sign is what matters.
		 * @return True if the comparisonResult matches the predicate (e.g. {@code GREATER_OR_EQUAL.test(1) == true}, {@code GREATER.test(-4) == false}).
		 */
		@Override
		public boolean test(int comparisonResult) {
			int position = getMatchPosition(comparisonResult);
			return this.matching[position];
		}
	}

	/**
	 * An {@link ICompiledConditionInstance} implementation that compares objects of unknown type.
	 * Compared objects should implement the {@link Comparable} interface.
	 */
	protected static class ObjectComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final Object operand;
		protected final IComparator<Object> comparator;

		public ObjectComparisonCompiledConditionInstance(int fieldIndex, ComparisonResultMatcher comparisonMatcher, final Object operand) {
			super(fieldIndex, comparisonMatcher);
			this.operand = operand;
			this.comparator = new NaturalOrderComparator();
		}

		@Override
		protected int compare(IRecordReader r) {
			// Compares field then operand, so LESS means field < operand.
			return comparator.compare(r.read(fieldIndex), this.operand);
		}
	}

	/**
	 * Compares int values.
	 */
	protected static class IntComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final int operand;

		public IntComparisonCompiledConditionInstance(int fieldIndex, ComparisonResultMatcher comparisonMatcher, final int operand) {
			super(fieldIndex, comparisonMatcher);
			this.operand = operand;
		}

		@Override
		protected int compare(IRecordReader r) {
			// Integer.compare avoids the overflow of subtraction: MIN_VALUE - 1 would wrap to a
			// positive result and flip the sign.
			return Integer.compare(r.readInt(fieldIndex), this.operand);
		}
	}

	/**
	 * Compares long values.
	 */
	protected static class LongComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final long operand;

		public LongComparisonCompiledConditionInstance(int fieldIndex, ComparisonResultMatcher comparisonMatcher, final long operand) {
			super(fieldIndex, comparisonMatcher);
			this.operand = operand;
		}

		@Override
		protected int compare(IRecordReader r) {
			return Long.compare(r.readLong(fieldIndex), this.operand);
		}
	}

	/**
	 * Compares boolean values.
	 */
	protected static class BooleanComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final boolean operand;

		public BooleanComparisonCompiledConditionInstance(int fieldIndex, ComparisonResultMatcher comparisonMatcher, final boolean operand) {
			super(fieldIndex, comparisonMatcher);
			this.operand = operand;
		}

		@Override
		protected int compare(IRecordReader r) {
			// Orders false before true, so GREATER than true and LESS than false match no row.
			return Boolean.compare(r.readBoolean(fieldIndex), this.operand);
		}
	}

	/**
	 * Compares float values.
	 */
	protected static class FloatComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final float operand;

		public FloatComparisonCompiledConditionInstance(int fieldIndex, ComparisonResultMatcher comparisonMatcher, final float operand) {
			super(fieldIndex, comparisonMatcher);
			this.operand = operand;
		}

		@Override
		protected int compare(IRecordReader r) {
			// Float.compare orders NaN above every value and -0.0 below 0.0, unlike the < and ==
			// operators.
			return Float.compare(r.readFloat(fieldIndex), this.operand);
		}
	}

	/**
	 * Compares double values.
	 */
	protected static class DoubleComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final double operand;

		public DoubleComparisonCompiledConditionInstance(int fieldIndex, ComparisonResultMatcher comparisonMatcher, final double operand) {
			super(fieldIndex, comparisonMatcher);
			this.operand = operand;
		}

		@Override
		protected int compare(IRecordReader r) {
			// Same NaN and -0.0 ordering as Float.compare.
			return Double.compare(r.readDouble(fieldIndex), this.operand);
		}
	}

	/** Wraps a condition to make it always return false when the field is null. This is done to prevent comparison of null values. */
	protected static class SkipNullWrappingCondition implements ICompiledConditionInstance {

		private final int fieldIndex;
		private final ICompiledConditionInstance wrappedCondition;

		public SkipNullWrappingCondition(int fieldIndex, ICompiledConditionInstance wrappedCondition) {
			super();
			this.fieldIndex = fieldIndex;
			this.wrappedCondition = wrappedCondition;
		}

		@Override
		public boolean evaluate(IRecordReader reader) {
			// A null in a nullable field still holds some primitive, which would otherwise be
			// compared as a real value.
			if (reader.isNull(this.fieldIndex)) {
				return false;
			} else {
				return this.wrappedCondition.evaluate(reader);
			}
		}

		@Override
		public boolean willNeverMatch() {
			return false;
		}

	}

	/** Wraps a condition to make it always return false when the dictionarized field is null. This is done to prevent comparison of null values. */
	protected static class SkipDictionarizedNullWrappingCondition implements ICompiledConditionInstance {

		private final int fieldIndex;
		private final int dictionarizedNullValue;
		private final ICompiledConditionInstance wrappedCondition;

		public SkipDictionarizedNullWrappingCondition(int fieldIndex, int dictionarizedNullValue, ICompiledConditionInstance wrappedCondition) {
			super();
			this.fieldIndex = fieldIndex;
			this.dictionarizedNullValue = dictionarizedNullValue;
			this.wrappedCondition = wrappedCondition;
		}

		@Override
		public boolean evaluate(IRecordReader reader) {
			// Null is recognized by its position alone, so no dictionary read happens for the
			// check.
			final int dictionarizedValue = reader.readInt(this.fieldIndex);
			if (dictionarizedValue == this.dictionarizedNullValue) {
				return false;
			} else {
				return this.wrappedCondition.evaluate(reader);
			}
		}

		@Override
		public boolean willNeverMatch() {
			return false;
		}

	}

	/**
	 * An {@link ICompiledConditionInstance} implementation that compares objects of unknown type.
	 * This implementation shall be used only when the fields are dictionarized. In that case the stored position
	 * is read back from the dictionary before being compared to the operand.
	 */
	protected static class UndictionarizeComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final Object operand;
		protected final IComparator<Object> comparator;
		protected final IDictionary<Object> dic;

		public UndictionarizeComparisonCompiledConditionInstance(Object operand, IDictionary<Object> dic, int fieldIndex,
				ComparisonResultMatcher comparisonMatcher) {
			super(fieldIndex, comparisonMatcher);
			this.operand = operand;
			this.dic = dic;
			this.comparator = new NaturalOrderComparator();
		}

		@Override
		protected int compare(IRecordReader r) {
			// Every evaluated row costs one dictionary read before the comparison.
			return comparator.compare(this.dic.read(r.readInt(fieldIndex)), this.operand);
		}

	}

	/**
	 * Condition implementation for int fields, matching the records whose field equals the searched value.
	 *
	 */
	protected static class IntEqualCompiledConditionInstance implements ICompiledConditionInstance {

		protected final int searched;
		/** Index of the compared field */
		protected final int fieldIndex;

		public IntEqualCompiledConditionInstance(final int searched, int fieldIndex) {
			super();
			this.searched = searched;
			this.fieldIndex = fieldIndex;
		}

		@Override
		public boolean evaluate(IRecordReader r) {
			// searched is a dictionary position, so the raw stored int is compared without any
			// dictionary read.
			return r.readInt(this.fieldIndex) == this.searched;
		}

		@Override
		public boolean willNeverMatch() {
			return false;
		}

	}

	private ICompiledConditionInstance compileConditionWithoutDictionary(final Object operand) {
		// Without a dictionary, a null operand cannot be cast to a primitive, so it is handled
		// apart.
		if (operand == null) {
			return compileNullConditionWithoutDictionary();
		}

		final AComparisonCompiledConditionInstance conditionOnType = compileConditionForPhysicalType(operand);
		// Nullable types are wrapped so that null rows never reach the typed comparison.
		if (Types.isNullable(this.fieldType)) {
			return new SkipNullWrappingCondition(this.fieldIndex, conditionOnType);
		} else {
			return conditionOnType;
		}
	}

	private ICompiledConditionInstance compileNullConditionWithoutDictionary() {
		// EQ, LE and GE with null match exactly the null fields. L and G never match.
		switch (implementationCode) {
		case EQ:
		case LE:
		case GE:
			return new NullCompiledConditionInstance(this.fieldIndex);
		case L:
		case G:
			return FalseCompiledCondition.FalseCompiledConditionInstance.INSTANCE;
		default:
			// Only the five codes handled below are accepted.
			throw new IllegalStateException("Not reachable for condition of code " + implementationCode);
		}
	}

	private AComparisonCompiledConditionInstance compileConditionForPhysicalType(final Object operand) {
		final ComparisonResultMatcher comparisonMatcher = getComparisonMatcher();
		// The operand is cast once to the field's physical type, so each per-row compare works on
		// primitives.
		switch (Types.getPhysicalType(fieldType)) {
		case Types.PHYSICAL_DOUBLE: // double
			return new DoubleComparisonCompiledConditionInstance(this.fieldIndex, comparisonMatcher, OperandCaster.castDouble(operand));
		case Types.PHYSICAL_FLOAT: // float
			return new FloatComparisonCompiledConditionInstance(this.fieldIndex, comparisonMatcher, OperandCaster.castFloat(operand));
		case Types.PHYSICAL_INT: // int
			return new IntComparisonCompiledConditionInstance(this.fieldIndex, comparisonMatcher, OperandCaster.castInt(operand));
		case Types.PHYSICAL_LONG: // long
			return new LongComparisonCompiledConditionInstance(this.fieldIndex, comparisonMatcher, OperandCaster.castLong(operand));
		case Types.PHYSICAL_OBJECT: // object
			return new ObjectComparisonCompiledConditionInstance(this.fieldIndex, comparisonMatcher, operand);
		case Types.PHYSICAL_STRING: // string
			// String fields are compared as objects, after the operand is cast to String.
			return new ObjectComparisonCompiledConditionInstance(this.fieldIndex, comparisonMatcher, OperandCaster.castString(operand));
		case Types.PHYSICAL_BOOLEAN: // boolean
			return new BooleanComparisonCompiledConditionInstance(this.fieldIndex, comparisonMatcher, OperandCaster.castBoolean(operand));

		default:
			// The message shows the full field type, not only its physical part.
			throw new UnsupportedOperationException("Unsupported type: " + this.fieldType);
		}
	}

	/**
	 * Maps each operator code to the signs of compare(field, operand) that it accepts.
	 */
	private ComparisonResultMatcher getComparisonMatcher() {
		switch (this.implementationCode) {
		case EQ:
			return ComparisonResultMatcher.EQUAL;
		case LE:
			return ComparisonResultMatcher.LESS_OR_EQUAL;
		case GE:
			return ComparisonResultMatcher.GREATER_OR_EQUAL;
		case L:
			return ComparisonResultMatcher.LESS;
		case G:
			return ComparisonResultMatcher.GREATER;
		default:
			throw new IllegalStateException("Unsupported operator: " + this.implementationCode);
		}
	}
}
