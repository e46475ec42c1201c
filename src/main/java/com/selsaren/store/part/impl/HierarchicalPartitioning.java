package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.store.part.impl.APartitioningWithMultipleStandalonePartitionings.PartitioningReductionResult;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.util.Arrays;
import java.util.Map;

/**
 * Partitions the records along a tree of {@link APartitioningNode nodes}: the value of the decision
 * field of a node chooses the node that partitions the record. Each partition has a coordinate per
 * field of the whole tree, {@link #WILDCARD_VALUE} for the fields not used on its path.
 */
public class HierarchicalPartitioning extends APartitioningWithCartesianAsSubPartitioning {

	private static final long serialVersionUID = 1L;

	/** The root of the tree */
	protected final APartitioningNode root;

	/** All the fields of the tree, sorted */
	protected final int[] allFields;

	/**
	 * Constructor.
	 *
	 * @param root the root of the tree
	 */
	public HierarchicalPartitioning(final APartitioningNode root) {
		this(root, null);
	}

	/**
	 * Constructor sharing the partition ids held by a dictionary.
	 *
	 * @param root the root of the tree
	 * @param dictionary the dictionary of the coordinates of the partitions, null for a new one
	 */
	protected HierarchicalPartitioning(final APartitioningNode root, final IWritableDictionary<int[]> dictionary) {
		super(CartesianSubPartitioning.EMPTY_INSTANCE, dictionary != null ? dictionary : createDefaultDictionary(countFields(root)));
		this.root = root;
		final TIntSet fields = new QIntSet(-1);
		root.collectFields(fields);
		this.allFields = fields.toArray();
		Arrays.sort(this.allFields);
	}

	private static int countFields(final APartitioningNode root) {
		final TIntSet fields = new QIntSet(-1);
		root.collectFields(fields);
		return fields.size();
	}

	@Override
	public <T> T accept(final IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public int[] getPartitioningFields() {
		return this.allFields;
	}

	@Override
	public int[] getPartitionCoordinates(final int partitionId) {
		return getPartitionCoordinatesKnowingPartitionId(partitionId);
	}

	/**
	 * @param partitionId the id of a partition
	 * @return the function that computed each coordinate of the partition, aligned with
	 *         {@link #getPartitioningFields()}; the constant function for the fields not used by the partition
	 */
	public IntIntFunction[] getPartitioningFunctions(final int partitionId) {
		final IntIntFunction[] result = new IntIntFunction[this.allFields.length];
		Arrays.fill(result, PartitioningUtil.ConstantFunction.INSTANCE);
		this.root.collectFunctions(getPartitionCoordinates(partitionId), this.allFields, result);
		return result;
	}

	@Override
	protected int calculateCardinalityOfOtherPart() {
		return UNKNOWN_CARDINALITY;
	}

	@Override
	public int getCardinality() {
		return UNKNOWN_CARDINALITY;
	}

	@Override
	protected boolean canOtherPartImplyCartesianPartitioning(
			final int[] otherFields,
			final IntIntFunction[] otherFunctions,
			final TIntIntMap fieldMapping,
			final TIntSet matchedPartitioningFields) {
		// Each field of the other partitioning must be given, with a function it is a function of, by
		// every partition of the tree.
		final Map<Integer, IntIntFunction> common = this.root.getCommonFunctions();
		for (int i = 0; i < otherFields.length; i++) {
			if (matchedPartitioningFields.contains(otherFields[i])) {
				continue;
			}
			boolean implied = false;
			for (final Map.Entry<Integer, IntIntFunction> entry : common.entrySet()) {
				if (fieldMapping.containsKey(entry.getKey()) && fieldMapping.get(entry.getKey()) == otherFields[i]
						&& otherFunctions[i].isFunctionOf(entry.getValue())) {
					implied = true;
					break;
				}
			}
			if (!implied) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void calculateCoordinatesOnOtherPart(final IArrayReader record, final int[] coordinates) {
		this.root.computeCoordinates(record, this.allFields, coordinates);
	}

	@Override
	protected int[] prepareCoordinatesArray() {
		return createCoordinatesArray(WILDCARD_VALUE, this.allFields.length);
	}

	@Override
	protected int[] prepareCoordinatesArrayWithWildCard() {
		return createCoordinatesArray(WILDCARD_VALUE, this.allFields.length);
	}

	@Override
	protected boolean canSkipPartitionOnOtherPart(final int[] fields) {
		for (final int field : fields) {
			if (QfsArrays.contains(this.allFields, field)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isPartitionedByValueOnOtherPart(final int field) {
		final IntIntFunction function = this.root.getCommonFunctions().get(field);
		return function != null && function.isInvertible();
	}

	@Override
	protected TIntSet getPartitionIdsForPartialRecord(final int[] fields, final int[] values, final int[] coordinatesWithWildcard) {
		// The functions depend on the partition: each partition is checked against the known values.
		final TIntSet result = new QIntSet(-1);
		final int size = this.coordinatesToPartitionId.size();
		for (int pid = 0; pid < size; pid++) {
			final int[] coordinates = getPartitionCoordinates(pid);
			final IntIntFunction[] functions = getPartitioningFunctions(pid);
			boolean match = true;
			for (int i = 0; i < fields.length && match; i++) {
				final int index = QfsArrays.indexOf(this.allFields, fields[i]);
				if (index >= 0 && coordinates[index] != WILDCARD_VALUE
						&& !(functions[index] instanceof PartitioningUtil.ConstantFunction)) {
					match = functions[index].compute(values[i]) == coordinates[index];
				}
			}
			if (match) {
				result.add(pid);
			}
		}
		return result;
	}

	@Override
	protected void getHumanStringOfOtherPart(final StringBuilder sb, final IFieldNameSupplier fieldNameSupplier) {
		this.root.toHumanString(sb, fieldNameSupplier);
	}

	@Override
	public IPartitioning createReducedPartitioning(final int[] partitionFields) {
		// Only the fields partitioned the same way in every partition can be kept.
		final Map<Integer, IntIntFunction> common = this.root.getCommonFunctions();
		final PartitioningReductionResult result = new PartitioningReductionResult();
		for (final int field : this.allFields) {
			if (common.containsKey(field) && QfsArrays.contains(partitionFields, field)) {
				result.addPartitioning(field, common.get(field));
			}
		}
		return result.toPartitioning();
	}

	@Override
	public IPartitioning translate(final TIntIntMap fieldTranslation) {
		final APartitioningNode translatedRoot = this.root.translate(fieldTranslation);
		final int[] translatedFields = IPartitioning.translateFields(this.allFields, fieldTranslation);
		// The coordinates follow the sorted fields: the ids are kept only when the order is.
		return QfsArrays.isSorted(translatedFields)
				? new HierarchicalPartitioning(translatedRoot, this.coordinatesToPartitionId)
				: new HierarchicalPartitioning(translatedRoot);
	}

	@Override
	public boolean equals(final Object o) {
		return super.equals(o) && this.root.equals(((HierarchicalPartitioning) o).root);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + this.root.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " {" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
	}

	/** Computes the greatest common partitioning of a hierarchical partitioning and another one. */
	public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<HierarchicalPartitioning> {

		public GcpCalculator(final HierarchicalPartitioning partitioning, final TIntSet targetFields) {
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
			if (this.partitioning.equals(other) && QfsArrays.containsAll(this.targetFields.toArray(), this.partitioning.allFields)) {
				return this.partitioning;
			}
			return combine(this.partitioning.cartesianPart, other.cartesianPart);
		}

		@Override
		public IPartitioning visit(final MultipleFieldsModuloPartitioning other) {
			return combine(other, this.partitioning);
		}

		@Override
		public IPartitioning visit(final AdaptivePartitioning other) {
			return combine(this.partitioning, other);
		}
	}

}
