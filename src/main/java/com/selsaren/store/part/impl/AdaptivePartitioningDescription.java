/*
 * Describes an adaptive partitioning by field names and builds an AdaptivePartitioning by
 * resolving each name to its record index in the given format. Each field is paired with the same
 * singleton function description, whose function throws on every computation and therefore cannot
 * place records. Validation accepts any format, and every field name counts as used for
 * partitioning.
 */
package com.selsaren.store.part.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public final class AdaptivePartitioningDescription implements IPartitioningDescription {

	public final static String ADAPTIVE_HUMAN_STRING = "Adaptive";

	private final List<String> fields;
	private final List<IPartitioningFunctionDescription> functions;

	public AdaptivePartitioningDescription(List<String> fields) {
		this.fields = fields;
		// Keeps the functions list as long as fields, with the same singleton in every slot.
		this.functions = new ArrayList<>(fields.size());
		for (int i = 0; i < fields.size(); i++) {
			functions.add(AdaptiveFunctionDescription.INSTANCE);
		}
	}

	@Override
	public IPartitioningDescription clone() {
		// The copy shares this fields list, while its functions list is rebuilt.
		return new AdaptivePartitioningDescription(fields);
	}

	@Override
	public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
		return this.functions;
	}

	@Override
	public List<String> getPartitioningFields() {
		return this.fields;
	}

	@Override
	public IPartitioning toPartitioning(
			IPartitioningFormat format,
			Function<String, ? extends IWritableDictionary<?>> dictionaryManager
	) {
		// Names unknown to the format become -1, and the dictionary manager is not used.
		int[] intFields = fields
				.stream()
				.mapToInt(format::getRecordFieldIndex)
				.toArray();
		return new AdaptivePartitioning(intFields);
	}

	/**
	 * Nothing is checked, so any format passes.
	 */
	@Override
	public void validate(IPartitioningFormat.IStorePartitioningFormat format) throws ConfigurationException {

	}

	@Override
	public boolean isUsedForPartitioning(String fieldName) {
		// Every name, even one not in fields, is reported as used.
		return true;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof AdaptivePartitioningDescription)) {
			return false;
		}
		final AdaptivePartitioningDescription other = (AdaptivePartitioningDescription) o;
		final Object thisFields = this.fields;
		final Object otherFields = other.fields;
		if (thisFields == null ?
				otherFields != null :
				!thisFields.equals(otherFields)) {
			return false;
		}
		final Object thisFunctions = this.functions;
		final Object otherFunctions = other.functions;

		// The functions lists hold only the singleton, one per field, so descriptions with equal
		// field lists end up equal.
		return thisFunctions == null ?
				otherFunctions == null :
				thisFunctions.equals(otherFunctions);
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object fields = this.fields;
		// The 43 for null and the 59 multiplier cover the same two fields equals compares, so
		// equal descriptions hash alike.
		result = result * PRIME + (fields == null ? 43 : fields.hashCode());
		final Object functions = this.functions;
		result = result * PRIME + (functions == null ? 43 : functions.hashCode());
		return result;
	}

	private static class AdaptiveFunctionDescription implements IPartitioningFunctionDescription {

		public static final AdaptiveFunctionDescription INSTANCE = new AdaptiveFunctionDescription();
		public static final String FUNCTION_NAME = "Adaptive";


		@Override
		public IntIntFunction toFunction() {
			// A new function object per call; it holds no state.
			return new AdaptiveFunction();
		}

		@Override
		public String toHumanString(Collection<String> fields) {
			// Fields a and b give Adaptive(a, b).
			return this.toString() + "(" + String.join(", ", fields) + ")";
		}

		@Override
		public String toString() {
			return ADAPTIVE_HUMAN_STRING;
		}

		@Override
		public IPartitioningFunctionDescription clone() {
			// Returns the singleton so that clones still pass the identity-based equals.
			return INSTANCE;
		}

		@Override
		public boolean equals(final Object obj) {
			// Equal only to the singleton instance
			return obj == INSTANCE;
		}
	}

	private static class AdaptiveFunction implements IntIntFunction {

		private static final String EXCEPTION = "Cannot compute with adaptive function";

		@Override
		public int compute(int input) {
			throw new IxdaRoRuntimeException(EXCEPTION);
		}

		@Override
		public int compute(IntIntFunction other, int otherOutput) {
			throw new IxdaRoRuntimeException(EXCEPTION);
		}

		/**
		 * This and isFunctionOf answer false instead of throwing, unlike compute, inverse and
		 * getCardinality, so invertibility and implication checks on this function get a plain no.
		 */
		@Override
		public boolean isInvertible() {
			return false;
		}

		@Override
		public int inverse(int output) {
			throw new IxdaRoRuntimeException(EXCEPTION);
		}

		@Override
		public int getCardinality() {
			throw new IxdaRoRuntimeException(EXCEPTION);
		}

		@Override
		public boolean isFunctionOf(IntIntFunction other) {
			return false;
		}

		@Override
		public String toHumanString(Collection<String> fields) {
			return this.getDescription().toHumanString(fields);
		}

		@Override
		public IPartitioningFunctionDescription getDescription() {
			return AdaptiveFunctionDescription.INSTANCE;
		}
	}
}
