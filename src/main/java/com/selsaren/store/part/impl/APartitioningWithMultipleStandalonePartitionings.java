package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Base implementation of all partitioning with multiple {@link IPartitioning partitionings}.<br>
 * The partitionings are standalone (cartesian product) so functions are independently referenced but
 * not dependent on each other.
 */
public abstract class APartitioningWithMultipleStandalonePartitionings {

	/** The fields partitioned by the functions (in the order they appear in {@link #functions functions}). */
	protected final int[] fields;

	/** The functions to partition each column. */
	protected final IntIntFunction[] functions;

	/**
	 * The value used for "null" coordinates i.e. a value that indicates no partitioning
	 * is made on that partition
	 */
	protected static final int WILDCARD_VALUE = -1;

	/** @return Whether some coordinates are not {@link #WILDCARD_VALUE}. */
	protected static boolean containsNonWildCardCoordinate(int[] coordinatesWithWildCard) {
		// An empty array has no non-wildcard coordinate, so this returns false.
		for (int coordinate : coordinatesWithWildCard) {
			if (coordinate != WILDCARD_VALUE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Constructor.
	 *
	 * @param fields The fields partitioned by the functions (in the order they appear in {@link #functions
	 *               functions}). This array is required to be sorted
	 * @param functions The functions to partition each column.
	 */
	protected APartitioningWithMultipleStandalonePartitionings(int[] fields, IntIntFunction[] functions) {
		// Fields must be sorted. Both arrays are stored as given and the getters return these same
		// arrays.
		if (!QfsArrays.isSorted(fields)) {
			throw new IllegalArgumentException("Provided fields are required to be sorted");
		}
		this.functions = functions;
		this.fields = fields;
	}

	/** @return The field partitioning functions. */
	public IntIntFunction[] getPartitioningFunctions() {
		return this.functions;
	}

	/** @return The partitioned fields. */
	public int[] getPartitioningFields() {
		return this.fields;
	}


	/** {@link IPartitioning#getCardinality()}; -999 marks an unknown cardinality. */
	protected int calculateCardinality() {
		// Product of the function cardinalities, e.g. 4 and 3 give 12, and no functions give 1.
		// Once either operand is UNKNOWN_CARDINALITY, every later step also yields it.
		return Arrays.stream(this.functions)
				.mapToInt(IntIntFunction::getCardinality)
				.reduce(
						1,
						(a, b) -> (IPartitioning.UNKNOWN_CARDINALITY != a) && (
								IPartitioning.UNKNOWN_CARDINALITY != b) ? a * b : IPartitioning.UNKNOWN_CARDINALITY
				);
	}

	/**
	 * {@link IPartitioning#isImpliedBy(int[], com.selsaren.store.part.IntIntFunction[], gnu.trove.map.TIntIntMap)}
	 */
	protected boolean isImpliedBy(
			int[] otherFields,
			IntIntFunction[] otherFuncs,
			TIntIntMap fieldMapping) {
		// True only when every own field is reached by a mapped other field whose function this
		// field's function is a function of. With no own fields this is always true.
		int count = 0;
		for (int i = 0; i < otherFields.length; i++) {
			if (fieldMapping.containsKey(otherFields[i])) {
				int index = QfsArrays.indexOf(this.fields, fieldMapping.get(otherFields[i]));
				if (index != -1 && this.functions[index].isFunctionOf(otherFuncs[i])) {
					count++;
				}
			}
		}
		return count == this.fields.length;
	}

	/**
	 * Implementation of {@link IPartitioning#calculateCoordinates(IArrayReader, int[])} for all multitype partitionings.
	 */
	protected void calculateCoordinates(IArrayReader record, int[] coordinates) {
		// Coordinate p belongs to fields[p], so coordinates needs at least functions.length slots.
		for (int p = 0; p < this.functions.length; p++) {
			final int value = record.readInt(this.fields[p]);
			coordinates[p] = this.functions[p].compute(value);
		}
	}

	/**
	 * {@link IPartitioning#calculateCoordinatesForSubSetOfMatchingPartitionings(int[], IntInt2ObjectFunction[], int[],
	 * TIntIntMap)} for all multitype partitionings.
	 */
	protected void calculateCoordinatesUsingCoordinatesFromImplyingPartitioning(
			int[] otherFields,
			IntIntFunction[] otherFunctions,
			int[] otherCoordinates,
			TIntIntMap fieldMapping,
			int[] coordinates) {
		// Negative no-entry values make an unmapped field read as negative, so the field >= 0
		// check skips it. Coordinates for unmatched fields are left untouched.
		assert fieldMapping.getNoEntryValue() < 0 && fieldMapping.getNoEntryKey() < 0;
		for (int i = 0; i < otherFields.length; ++i) {
			final int field = fieldMapping.get(otherFields[i]);
			if (field >= 0) {
				final int index = QfsArrays.indexOf(this.fields, field);
				if (index != -1) {
					assert this.functions[index].isFunctionOf(otherFunctions[i]);
					coordinates[index] = this.functions[index].compute(otherFunctions[i], otherCoordinates[i]);
				}
			}
		}
	}

	/** {@link IPartitioning#calculateCoordinatesForPartialRecord(int[], int[], int[])} */
	protected void calculateCoordinatesForPartialRecord(int[] fields, int[] values, int[] coordinates) {
		// values is indexed by position in the fields parameter. Own fields absent from it get
		// WILDCARD_VALUE instead of a computed coordinate.
		for (int i = 0; i < this.fields.length; ++i) {
			final int fid = QfsArrays.indexOf(fields, this.fields[i]);
			coordinates[i] = fid < 0 ? WILDCARD_VALUE : this.functions[i].compute(values[fid]);
		}
	}

	/** {@link IPartitioning#isPartitionedByValue(int)}. */
	protected boolean checkFieldPartitionedByValue(int field) {
		final int index = QfsArrays.indexOf(this.fields, field);

		// A partitioned field counts only when its function can be inverted back to a value.
		return index != -1 && this.functions[index].isInvertible();
	}

	/** {@link IPartitioning#canSkipPartitions(int[])}. */
	protected boolean canSkipPartitionsKnowingFields(int[] fields) {
		// One known partitioned field is enough to allow skipping.
		for (int f : fields) {
			if (QfsArrays.contains(this.fields, f)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One entry per field, in field order, separated by " | ".
	 */
	protected String getHumanString(IFieldNameSupplier fieldNameSupplier) {
		return IntStream.range(0, this.fields.length)
				.mapToObj(i -> this.functions[i].toHumanString(fieldNameSupplier.apply(this.fields[i])))
				.collect(Collectors.joining(" | "));
	}

	/**
	 * {@link IPartitioning#createReducedPartitioning(int[])}.
	 *
	 * @param selectedFields The fields to restrain on.
	 */
	protected PartitioningReductionResult reducePartitioning(int[] selectedFields) {
		final PartitioningReductionResult result = new PartitioningReductionResult();

		// An empty selection or no own fields leaves the result empty, and toPartitioning turns
		// that into ConstantPartitioning.
		if (selectedFields.length > 0 && this.fields.length > 0) {
			for (int i = 0; i < this.fields.length; ++i) {
				if (QfsArrays.contains(selectedFields, this.fields[i])) {
					result.addPartitioning(this.fields[i], this.functions[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Simple implementation of {@link #hashCode()}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(this.fields);
		result = prime * result + Arrays.hashCode(this.functions);
		return result;
	}

	/**
	 * Simple implementation of {@link #equals(Object)}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so two subclasses with the same fields and functions are never equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final APartitioningWithMultipleStandalonePartitionings other = (APartitioningWithMultipleStandalonePartitionings) obj;
		if (!Arrays.equals(this.fields, other.fields)) {
			return false;
		}
		if (!Arrays.equals(this.functions, other.functions)) {
			return false;
		}
		return true;
	}

	protected static class PartitioningReductionResult {

		protected final TIntList fields;

		protected final List<IntIntFunction> functions;

		public PartitioningReductionResult() {
			this.fields = new TIntArrayList();
			this.functions = new ArrayList<>();
		}

		public void addPartitioning(int field, IntIntFunction function) {
			// Each field may be added at most once. Fields and functions stay aligned by index.
			assert !this.fields.contains(field);
			this.fields.add(field);
			this.functions.add(function);
		}

		public int[] getFields() {
			return this.fields.toArray();
		}

		public IntIntFunction[] getFunctions() {
			return this.functions.toArray(new IntIntFunction[0]);
		}

		public IPartitioning toPartitioning() {
			// Zero fields give ConstantPartitioning, one gives SinglePartitioning, more give
			// CartesianProductPartitioning.
			return this.fields.isEmpty() ? ConstantPartitioning.INSTANCE : this.fields.size() == 1
					? new SinglePartitioning(this.fields.toArray()[0], this.functions.toArray(new IntIntFunction[0])[0])
							: new CartesianProductPartitioning(this.fields.toArray(), this.functions.toArray(
									new IntIntFunction[0]));
		}
	}

}
