package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Partitions the records on standalone fields, each with its own function (the cartesian part), and on
 * a modulo of the combination of several other fields (the multiple fields modulo).
 * <p>
 * The coordinates of a partition, and its partitioning fields, are those of the cartesian part followed
 * by one per field of the modulo, all holding the coordinate of the modulo.
 */
public class MultipleFieldsModuloPartitioning extends APartitioningWithCartesianAsSubPartitioning {

	private static final long serialVersionUID = 1L;

	/** The modulo on several fields */
	protected final MultipleFieldsModuloFunction moduloFunction;

	/** The function of the fields of the modulo, that no other function is a function of */
	protected final IntIntFunction moduloFieldFunction;

	/**
	 * Constructor.
	 *
	 * @param cartesianPart the standalone fields and their functions
	 * @param moduloFunction the modulo on several fields
	 */
	public MultipleFieldsModuloPartitioning(final CartesianSubPartitioning cartesianPart, final MultipleFieldsModuloFunction moduloFunction) {
		this(cartesianPart, moduloFunction, createDefaultDictionary(cartesianPart.fields.length + moduloFunction.fields.length));
	}

	/**
	 * Constructor sharing the partition ids held by a dictionary.
	 *
	 * @param cartesianPart the standalone fields and their functions
	 * @param moduloFunction the modulo on several fields
	 * @param dictionary the dictionary of the coordinates of the partitions
	 */
	protected MultipleFieldsModuloPartitioning(
			final CartesianSubPartitioning cartesianPart,
			final MultipleFieldsModuloFunction moduloFunction,
			final IWritableDictionary<int[]> dictionary) {
		super(cartesianPart, dictionary);
		this.moduloFunction = moduloFunction;
		this.moduloFieldFunction = new MultipleFieldsModuloComponent(moduloFunction.modulo);
	}

	@Override
	public <T> T accept(final IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public int[] getPartitioningFields() {
		final int[] result = Arrays.copyOf(this.cartesianPart.fields, this.cartesianPart.fields.length + this.moduloFunction.fields.length);
		System.arraycopy(this.moduloFunction.fields, 0, result, this.cartesianPart.fields.length, this.moduloFunction.fields.length);
		return result;
	}

	/**
	 * @return the function of each partitioning field, aligned with {@link #getPartitioningFields()}
	 */
	public IntIntFunction[] getPartitioningFunctions() {
		final IntIntFunction[] result = Arrays.copyOf(this.cartesianPart.functions, this.cartesianPart.functions.length + this.moduloFunction.fields.length);
		Arrays.fill(result, this.cartesianPart.functions.length, result.length, this.moduloFieldFunction);
		return result;
	}

	@Override
	public int[] getPartitionCoordinates(final int partitionId) {
		return getPartitionCoordinatesKnowingPartitionId(partitionId);
	}

	@Override
	protected int calculateCardinalityOfOtherPart() {
		return this.moduloFunction.modulo;
	}

	@Override
	protected boolean canOtherPartImplyCartesianPartitioning(
			final int[] otherFields,
			final IntIntFunction[] otherFunctions,
			final TIntIntMap fieldMapping,
			final TIntSet matchedPartitioningFields) {
		// The modulo on several fields does not decide the value of any single field.
		for (final int field : otherFields) {
			if (!matchedPartitioningFields.contains(field)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void calculateCoordinatesOnOtherPart(final IArrayReader record, final int[] coordinates) {
		Arrays.fill(coordinates, this.cartesianPart.fields.length, coordinates.length, this.moduloFunction.compute(record));
	}

	@Override
	protected int[] prepareCoordinatesArray() {
		return new int[this.cartesianPart.fields.length + this.moduloFunction.fields.length];
	}

	@Override
	protected int[] prepareCoordinatesArrayWithWildCard() {
		return createCoordinatesArray(WILDCARD_VALUE, this.cartesianPart.fields.length + this.moduloFunction.fields.length);
	}

	@Override
	protected boolean canSkipPartitionOnOtherPart(final int[] fields) {
		return QfsArrays.containsAll(fields, this.moduloFunction.fields);
	}

	@Override
	protected boolean isPartitionedByValueOnOtherPart(final int field) {
		return false;
	}

	@Override
	protected TIntSet getPartitionIdsForPartialRecord(final int[] fields, final int[] values, final int[] coordinatesWithWildcard) {
		if (QfsArrays.containsAll(fields, this.moduloFunction.fields)) {
			final int[] moduloValues = new int[this.moduloFunction.fields.length];
			for (int i = 0; i < moduloValues.length; i++) {
				moduloValues[i] = values[QfsArrays.indexOf(fields, this.moduloFunction.fields[i])];
			}
			final int coordinate = this.moduloFunction.compute(new IntValues(this.moduloFunction.fields, moduloValues));
			Arrays.fill(coordinatesWithWildcard, this.cartesianPart.fields.length, coordinatesWithWildcard.length, coordinate);
		}
		return getMatchedPartitionIds(coordinatesWithWildcard);
	}

	@Override
	protected void getHumanStringOfOtherPart(final StringBuilder sb, final IFieldNameSupplier fieldNameSupplier) {
		sb.append("hash").append(this.moduloFunction.modulo)
				.append(IntStream.of(this.moduloFunction.fields).mapToObj(fieldNameSupplier).collect(Collectors.joining(", ", "(", ")")));
	}

	@Override
	public IPartitioning createReducedPartitioning(final int[] partitionFields) {
		// The modulo cannot be kept without all its fields, and a reduced partitioning has no
		// partition ids of its own: only the cartesian part is kept.
		return this.cartesianPart.reducePartitioning(partitionFields).toPartitioning();
	}

	@Override
	public IPartitioning translate(final TIntIntMap fieldTranslation) {
		final int[] newFields = IPartitioning.translateFields(this.cartesianPart.fields, fieldTranslation);
		final IntIntFunction[] newFunctions = this.cartesianPart.functions.clone();
		final MultipleFieldsModuloFunction newModulo = this.moduloFunction.translate(fieldTranslation);
		final boolean sameOrder = QfsArrays.isSorted(newFields)
				&& Arrays.equals(newModulo.fields, IPartitioning.translateFields(this.moduloFunction.fields, fieldTranslation));
		if (sameOrder) {
			return new MultipleFieldsModuloPartitioning(new CartesianSubPartitioning(newFields, newFunctions), newModulo, this.coordinatesToPartitionId);
		}
		PartitioningUtil.sortFieldsAndFunctions(newFields, newFunctions, 0, newFields.length);
		return new MultipleFieldsModuloPartitioning(new CartesianSubPartitioning(newFields, newFunctions), newModulo);
	}

	@Override
	public boolean equals(final Object o) {
		return super.equals(o) && this.moduloFunction.equals(((MultipleFieldsModuloPartitioning) o).moduloFunction);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + this.moduloFunction.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " {" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
	}

	/** Reads given values of given fields. */
	protected static class IntValues implements IArrayReader {

		protected final int[] fields;

		protected final int[] values;

		protected IntValues(final int[] fields, final int[] values) {
			this.fields = fields;
			this.values = values;
		}

		@Override
		public int readInt(final int position) {
			return this.values[QfsArrays.indexOf(this.fields, position)];
		}

		@Override
		public Object read(final int position) {
			return readInt(position);
		}

		@Override
		public boolean isNull(final int position) {
			return false;
		}

		@Override
		public boolean readBoolean(final int position) {
			throw new UnsupportedOperationException("Only the dictionary positions of the fields are known.");
		}

		@Override
		public long readLong(final int position) {
			return readInt(position);
		}

		@Override
		public float readFloat(final int position) {
			return readInt(position);
		}

		@Override
		public double readDouble(final int position) {
			return readInt(position);
		}
	}

	/**
	 * The function of each field of a modulo on several fields: its coordinate is the one of the whole
	 * modulo, which no function of a single field gives.
	 */
	protected static class MultipleFieldsModuloComponent implements IntIntFunction, Serializable {

		private static final long serialVersionUID = 1L;

		protected final int modulo;

		protected MultipleFieldsModuloComponent(final int modulo) {
			this.modulo = modulo;
		}

		@Override
		public int compute(final int input) {
			throw new UnsupportedOperationException("The modulo on several fields cannot be computed on a single field.");
		}

		@Override
		public int compute(final IntIntFunction other, final int input) {
			// Only a function of itself: the coordinate is kept.
			return input;
		}

		@Override
		public boolean isInvertible() {
			return false;
		}

		@Override
		public int inverse(final int output) {
			throw new UnsupportedOperationException("A modulo cannot be inverted.");
		}

		@Override
		public int getCardinality() {
			return this.modulo;
		}

		@Override
		public boolean isFunctionOf(final IntIntFunction other) {
			return equals(other);
		}

		@Override
		public String toHumanString(final Collection<String> fields) {
			return "hash" + this.modulo + "(" + String.join(", ", fields) + ")";
		}

		@Override
		public com.selsaren.store.part.IPartitioningFunctionDescription getDescription() {
			return new ModuloFunctionDescription(this.modulo);
		}

		@Override
		public int hashCode() {
			return this.modulo;
		}

		@Override
		public boolean equals(final Object obj) {
			return obj instanceof MultipleFieldsModuloComponent && ((MultipleFieldsModuloComponent) obj).modulo == this.modulo;
		}
	}

	/** Computes the greatest common partitioning of a multiple fields modulo partitioning and another one. */
	public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<MultipleFieldsModuloPartitioning> {

		public GcpCalculator(final MultipleFieldsModuloPartitioning partitioning, final TIntSet targetFields) {
			super(partitioning, targetFields);
		}

		@Override
		public IPartitioning visit(final SinglePartitioning other) {
			return combine(other, this.partitioning);
		}

		@Override
		public IPartitioning visit(final CartesianProductPartitioning other) {
			return combine(other, this.partitioning.cartesianPart);
		}

		@Override
		public IPartitioning visit(final HierarchicalPartitioning other) {
			return combine(this.partitioning, other);
		}

		@Override
		public IPartitioning visit(final MultipleFieldsModuloPartitioning other) {
			if (this.partitioning.equals(other) && QfsArrays.containsAll(toArray(this.targetFields), this.partitioning.getPartitioningFields())) {
				return this.partitioning;
			}
			return combine(this.partitioning.cartesianPart, other.cartesianPart);
		}

		@Override
		public IPartitioning visit(final AdaptivePartitioning other) {
			return combine(this.partitioning, other);
		}

		private static int[] toArray(final TIntSet set) {
			return set.toArray();
		}
	}

	public static class MultipleFieldsModuloFunction implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The fields, sorted */
		protected final int[] fields;

		/** The modulo */
		protected final int modulo;

		/**
		 * Constructor.
		 *
		 * @param fields the fields
		 * @param modulo the modulo, at least 1
		 */
		public MultipleFieldsModuloFunction(final int[] fields, final int modulo) {
			if (modulo < 1) {
				throw new IllegalArgumentException("A modulo must be positive: " + modulo);
			}
			this.fields = fields.clone();
			Arrays.sort(this.fields);
			this.modulo = modulo;
		}

		/**
		 * @return the fields, sorted
		 */
		public int[] getFields() {
			return this.fields;
		}

		/**
		 * @return the modulo
		 */
		public int getModulo() {
			return this.modulo;
		}

		/**
		 * @param record a record holding the fields
		 * @return the coordinate of the record
		 */
		public int compute(final IArrayReader record) {
			int hash = 1;
			for (final int field : this.fields) {
				hash = 31 * hash + record.readInt(field);
			}
			return Math.floorMod(hash, this.modulo);
		}

		/**
		 * @param fieldMapping the translation of the fields
		 * @return the same function on the translated fields
		 */
		public MultipleFieldsModuloFunction translate(final gnu.trove.map.TIntIntMap fieldMapping) {
			return new MultipleFieldsModuloFunction(com.selsaren.store.part.IPartitioning.translateFields(this.fields, fieldMapping), this.modulo);
		}

		@Override
		public int hashCode() {
			return 31 * Arrays.hashCode(this.fields) + this.modulo;
		}

		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof MultipleFieldsModuloFunction)) {
				return false;
			}
			final MultipleFieldsModuloFunction other = (MultipleFieldsModuloFunction) obj;
			return this.modulo == other.modulo && Arrays.equals(this.fields, other.fields);
		}

		@Override
		public String toString() {
			return "hash" + this.modulo + Arrays.toString(this.fields);
		}

	}
}
