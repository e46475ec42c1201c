package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntIntHashMap;

import gnu.trove.map.TIntIntMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Utility methods and functions for the partitionings.
 */
public class PartitioningUtil {

	private PartitioningUtil() {
		// static methods only
	}

	/**
	 * Creates a modulo function.
	 *
	 * @param modulo the modulo, at least 1
	 * @return the function giving the remainder of its input divided by the modulo
	 */
	public static IntIntFunction createModuloFunction(final int modulo) {
		if (modulo < 1) {
			throw new IllegalArgumentException("A modulo must be positive: " + modulo);
		}
		return new ModuloFunction(modulo);
	}

	/**
	 * @param fields fields
	 * @return the mapping of each field to itself
	 */
	public static TIntIntMap createIdentityMapping(final int[] fields) {
		return new QIntIntHashMap(fields, fields);
	}

	/**
	 * @param partitioning a partitioning
	 * @param partitionId the id of one of its partitions
	 * @return for each field partitioned by value, the value of the field in this partition
	 */
	public static TIntIntMap getPartitionedByValueMap(final IPartitioning partitioning, final int partitionId) {
		return partitioning.getPartitionedByValueMap(partitionId);
	}

	/**
	 * Reduces a partitioning to some of its fields.
	 *
	 * @param partitioning the partitioning to reduce
	 * @param fields the fields to keep
	 * @return the reduced partitioning, the constant partitioning if none of the fields partitions it
	 */
	public static IPartitioning reducePartitioning(final IPartitioning partitioning, final int[] fields) {
		final int[] sortedFields = fields.clone();
		Arrays.sort(sortedFields);
		final int[] reducedFields = partitioning.canBeReduced(sortedFields);
		if (reducedFields == null || reducedFields.length == 0) {
			return ConstantPartitioning.INSTANCE;
		}
		return partitioning.createReducedPartitioning(reducedFields);
	}

	/**
	 * Computes the greatest common partitioning of several partitionings: the finest partitioning
	 * implied by all of them, on the given fields only.
	 *
	 * @param partitionings the partitionings
	 * @param targetFields the fields the common partitioning may use
	 * @return the greatest common partitioning, the constant partitioning if they have none
	 */
	public static IPartitioning getGreatestCommonPartitioning(final List<IPartitioning> partitionings, final int[] targetFields) {
		final APartitioningVisitorFactory.GreatestCommonPartitioningCalculatorFactory factory =
				new APartitioningVisitorFactory.GreatestCommonPartitioningCalculatorFactory(targetFields);
		IPartitioning result = null;
		for (final IPartitioning partitioning : partitionings) {
			if (result == null) {
				result = partitioning;
			} else {
				result = partitioning.accept(result.accept(factory));
			}
			if (result instanceof ConstantPartitioning) {
				return result;
			}
		}
		if (result != null && partitionings.size() == 1) {
			return reducePartitioning(result, targetFields);
		}
		return result == null ? ConstantPartitioning.INSTANCE : result;
	}

	/**
	 * Sorts the fields between two indexes, moving the functions with their field.
	 *
	 * @param fields the fields
	 * @param functions the functions, one per field
	 * @param from the first index to sort, inclusive
	 * @param to the last index to sort, exclusive
	 */
	public static void sortFieldsAndFunctions(final int[] fields, final IntIntFunction[] functions, final int from, final int to) {
		for (int i = from + 1; i < to; i++) {
			final int field = fields[i];
			final IntIntFunction function = functions[i];
			int j = i - 1;
			while (j >= from && fields[j] > field) {
				fields[j + 1] = fields[j];
				functions[j + 1] = functions[j];
				j--;
			}
			fields[j + 1] = field;
			functions[j + 1] = function;
		}
	}

	/**
	 * The function giving 0 for all its inputs: everything is in one partition.
	 */
	public static class ConstantFunction implements IntIntFunction, Serializable {

		private static final long serialVersionUID = 1L;

		/** The instance */
		public static final ConstantFunction INSTANCE = new ConstantFunction();

		private ConstantFunction() {
			// singleton
		}

		@Override
		public int compute(final int input) {
			return 0;
		}

		@Override
		public int compute(final IntIntFunction other, final int input) {
			return 0;
		}

		@Override
		public boolean isInvertible() {
			return false;
		}

		@Override
		public int inverse(final int output) {
			throw new UnsupportedOperationException("The constant function cannot be inverted.");
		}

		@Override
		public int getCardinality() {
			return 1;
		}

		@Override
		public boolean isFunctionOf(final IntIntFunction other) {
			return true;
		}

		@Override
		public String toHumanString(final Collection<String> fields) {
			return "constant";
		}

		@Override
		public IPartitioningFunctionDescription getDescription() {
			return ConstantFunctionDescription.INSTANCE;
		}

		private Object readResolve() {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return "ConstantFunction";
		}
	}

	/** The description of the {@link ConstantFunction}. */
	protected static class ConstantFunctionDescription implements IPartitioningFunctionDescription {

		/** The instance */
		protected static final ConstantFunctionDescription INSTANCE = new ConstantFunctionDescription();

		@Override
		public IntIntFunction toFunction() {
			return ConstantFunction.INSTANCE;
		}

		@Override
		public String toHumanString(final Collection<String> fields) {
			return ConstantFunction.INSTANCE.toHumanString(fields);
		}

		@Override
		public IPartitioningFunctionDescription clone() {
			return INSTANCE;
		}
	}

	/**
	 * The function giving its input: one partition per value.
	 */
	public static class IdentityFunction implements IntIntFunction, Serializable {

		private static final long serialVersionUID = 1L;

		/** The instance */
		public static final IdentityFunction INSTANCE = new IdentityFunction();

		private IdentityFunction() {
			// singleton
		}

		@Override
		public int compute(final int input) {
			checkInputPartitioningValue(input);
			return input;
		}

		@Override
		public int compute(final IntIntFunction other, final int input) {
			// Only a function of the identity itself: the output of the other function is the value.
			assert isFunctionOf(other) : this + " is not a function of " + other;
			return input;
		}

		@Override
		public boolean isInvertible() {
			return true;
		}

		@Override
		public int inverse(final int output) {
			return output;
		}

		@Override
		public int getCardinality() {
			return IPartitioning.UNKNOWN_CARDINALITY;
		}

		@Override
		public boolean isFunctionOf(final IntIntFunction other) {
			return other instanceof IdentityFunction;
		}

		@Override
		public String toHumanString(final Collection<String> fields) {
			return IdentityFunctionDescription.INSTANCE.toHumanString(fields);
		}

		@Override
		public IPartitioningFunctionDescription getDescription() {
			return IdentityFunctionDescription.INSTANCE;
		}

		private Object readResolve() {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return "IdentityFunction";
		}
	}

	/**
	 * The function giving the remainder of its input divided by a modulo.
	 */
	public static class ModuloFunction implements IntIntFunction, Serializable {

		private static final long serialVersionUID = 1L;

		/** The modulo */
		protected final int modulo;

		/**
		 * Constructor.
		 *
		 * @param modulo the modulo
		 */
		protected ModuloFunction(final int modulo) {
			this.modulo = modulo;
		}

		@Override
		public int compute(final int input) {
			checkInputPartitioningValue(input);
			return input % this.modulo;
		}

		@Override
		public int compute(final IntIntFunction other, final int input) {
			// The other function is the identity, or a modulo that is a multiple of this one:
			// in both cases the remainder of its output is the remainder of the value.
			assert isFunctionOf(other) : this + " is not a function of " + other;
			return input % this.modulo;
		}

		@Override
		public boolean isInvertible() {
			return false;
		}

		@Override
		public int inverse(final int output) {
			throw new UnsupportedOperationException("A modulo function cannot be inverted.");
		}

		@Override
		public int getCardinality() {
			return this.modulo;
		}

		@Override
		public boolean isFunctionOf(final IntIntFunction other) {
			return other instanceof IdentityFunction
					|| other instanceof ModuloFunction && ((ModuloFunction) other).modulo % this.modulo == 0;
		}

		@Override
		public String toHumanString(final Collection<String> fields) {
			return getDescription().toHumanString(fields);
		}

		@Override
		public IPartitioningFunctionDescription getDescription() {
			return new ModuloFunctionDescription(this.modulo);
		}

		@Override
		public int hashCode() {
			return 31 + this.modulo;
		}

		@Override
		public boolean equals(final Object obj) {
			return obj instanceof ModuloFunction && ((ModuloFunction) obj).modulo == this.modulo;
		}

		@Override
		public String toString() {
			return "ModuloFunction [modulo=" + this.modulo + "]";
		}
	}

}
