/*
 * Maps each record to a tuple of coordinates, one per field, each computed by that field's
 * function, and gives each distinct tuple a partition id. The ids are the positions of the tuples
 * in one dictionary of int arrays, so they follow the order in which tuples are first mapped, and
 * lookups by id read the tuple back. Queries on part of the fields fill the other coordinates with
 * a wildcard and scan the created partitions. The nested visitors make up the second step of the
 * double dispatch started by APartitioningVisitorFactory: they compare this partitioning with each
 * other partitioning type for implication, implied partitions, original partitions and greatest
 * common partitionings.
 */
package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.SharedDelegateDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.trove.impl.QIntSingletonSet;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * Partitions the records on several fields at once: each field is transformed by its own function into
 * a coordinate, and each distinct tuple of coordinates is a partition. The ids of the partitions are
 * given in the order their coordinates are first met.
 */
public class CartesianProductPartitioning extends APartitioningWithMultipleStandalonePartitionings
		implements IPartitioning.IPartitioningWithMultipleSubPartitionings {

	private static final long serialVersionUID = 1L;

	/** The coordinates of each partition, its position being the id of the partition */
	protected final IWritableDictionary<int[]> coordinatesToPartitionId;

	/**
	 * Constructor.
	 *
	 * @param fields the partitioning fields, sorted
	 * @param functions the function of each field
	 */
	public CartesianProductPartitioning(final int[] fields, final IntIntFunction[] functions) {
		// A dictionary built from the number of fields, so the new partitioning starts with no
		// partition.
		this(fields, functions, APartitioningWithCartesianAsSubPartitioning.createDefaultDictionary(fields.length));
	}

	/**
	 * Constructor sharing the partition ids held by a dictionary.
	 *
	 * @param fields the partitioning fields, sorted
	 * @param functions the function of each field
	 * @param dictionary the dictionary of the coordinates of the partitions
	 */
	protected CartesianProductPartitioning(final int[] fields, final IntIntFunction[] functions, final IWritableDictionary<int[]> dictionary) {
		super(fields, functions);
		// translate hands this partitioning's dictionary to this constructor when the field order
		// is unchanged, so the translated partitioning keeps the same ids.
		this.coordinatesToPartitionId = SharedDelegateDictionary.share(dictionary);
	}

	@Override
	public int getMaxPartitionId() {
		// With three tuples mapped, the ids are 0 to 2 and this returns 2; with none it returns
		// -1.
		return this.coordinatesToPartitionId.size() - 1;
	}

	@Override
	public int getCardinality() {
		// Delegated to the inherited calculation, unlike getMaxPartitionId, which counts the
		// tuples created so far.
		return calculateCardinality();
	}

	@Override
	public <T> T accept(final IPartitioningVisitor<T> visitor) {
		// Calls the visit overload for this type, which is what each nested visitor relies on.
		return visitor.visit(this);
	}

	@Override
	public int getPartitionId(final IArrayReader record) {
		final int[] coordinates = new int[this.fields.length];
		// Mapping can create a partition: coordinates [1, 4] get id 0, then [2, 4] get id 1, and
		// [1, 4] again gives 0.
		calculateCoordinates(record, coordinates);
		return getOrMapPartitionId(coordinates);
	}

	/**
	 * @param coordinates the coordinates of a partition
	 * @return the id of the partition, created if it did not exist
	 */
	protected int getOrMapPartitionId(final int[] coordinates) {
		// Gives the tuple's dictionary position, adding the tuple when it is absent.
		return this.coordinatesToPartitionId.map(coordinates);
	}

	@Override
	public int[] getPartitionCoordinates(final int partitionId) {
		// An id outside 0 to size - 1, such as 5 with three tuples, was never created and is
		// rejected before the dictionary is read.
		if (partitionId < 0 || partitionId >= this.coordinatesToPartitionId.size()) {
			throw new IllegalArgumentException("The partition " + partitionId + " has never been created in " + this);
		}
		return this.coordinatesToPartitionId.read(partitionId);
	}

	@Override
	public boolean canSkipPartitions(final int[] fieldValues) {
		return canSkipPartitionsKnowingFields(fieldValues);
	}

	@Override
	public boolean isPartitionedByValue(final int fieldIndex) {
		return checkFieldPartitionedByValue(fieldIndex);
	}

	@Override
	public TIntSet getPossiblePartitionIds(final int[] fields, final int[] values) {
		final int[] coordinatesWithWildcard = new int[this.fields.length];
		calculateCoordinatesForPartialRecord(fields, values, coordinatesWithWildcard);
		// When no given field is a partitioning field, every coordinate is a wildcard and any
		// created partition may hold matching records.
		if (!containsNonWildCardCoordinate(coordinatesWithWildcard)) {
			return allPartitionIds();
		}
		final boolean complete = !QfsArrays.contains(coordinatesWithWildcard, WILDCARD_VALUE);
		// A tuple with no wildcard is looked up directly instead of scanned.
		if (complete) {
			// getPosition does not create the partition, unlike map, and is negative when the
			// tuple is absent.
			final int pid = this.coordinatesToPartitionId.getPosition(coordinatesWithWildcard);
			// A partition never created holds no record, so nothing has to be searched.
			return pid < 0 ? new QIntSet(-1) : new QIntSingletonSet(pid);
		}
		final TIntSet result = new QIntSet(-1);
		// With wildcards left, each created partition is tested, so the cost grows with the number
		// of partitions.
		for (int pid = 0; pid < this.coordinatesToPartitionId.size(); pid++) {
			if (APartitioningWithCartesianAsSubPartitioning.matchCoordinates(coordinatesWithWildcard, this.coordinatesToPartitionId.read(pid))) {
				result.add(pid);
			}
		}
		return result;
	}

	/** @return the ids of all the partitions created so far */
	protected TIntSet allPartitionIds() {
		final TIntSet result = new QIntSet(-1);
		// Only the ids created up to this call; partitions mapped later are not in the set.
		for (int pid = 0; pid < this.coordinatesToPartitionId.size(); pid++) {
			result.add(pid);
		}
		return result;
	}

	@Override
	public IPartitioning createReducedPartitioning(final int[] partitionFields) {
		return reducePartitioning(partitionFields).toPartitioning();
	}

	@Override
	public IPartitioning translate(final TIntIntMap fieldTranslation) {
		final int[] newFields = IPartitioning.translateFields(this.fields, fieldTranslation);
		// Cloned so that sorting below does not reorder this partitioning's own functions.
		final IntIntFunction[] newFunctions = this.functions.clone();
		// When the translated fields are still sorted, each coordinate keeps its place in the
		// tuples, so the stored tuples stay valid.
		if (QfsArrays.isSorted(newFields)) {
			// Same order of the coordinates: the partition ids are kept.
			return new CartesianProductPartitioning(newFields, newFunctions, this.coordinatesToPartitionId);
		}
		// Fields and functions are sorted together to stay aligned: fields [5, 2] become [2, 5]
		// with their functions swapped, so the coordinate order changes and a new empty dictionary
		// is used, restarting the ids.
		PartitioningUtil.sortFieldsAndFunctions(newFields, newFunctions, 0, newFields.length);
		return new CartesianProductPartitioning(newFields, newFunctions);
	}

	@Override
	public String toHumanString(final IFieldNameSupplier fieldNameSupplier) {
		return getHumanString(fieldNameSupplier);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The dictionary is reported as the only child, since it holds the tuples.
		return new DefaultMemoryStatistic.Builder()
				.withName("Partitioning")
				.withCreatorClasses(getClass())
				.withChildren(new IMemoryStatistic[] {this.coordinatesToPartitionId.getMemoryStatistic()})
				.build();
	}

	@Override
	public String toString() {
		// Names the fields by position, as no field names are at hand here.
		return getClass().getSimpleName() + " {" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
	}

	/** Tells whether a cartesian product partitioning is implied by another partitioning. */
	public static class CartesianProductPartitioningImplicationChecker extends APartitioningImplicationChecker<CartesianProductPartitioning> {

		public CartesianProductPartitioningImplicationChecker(final CartesianProductPartitioning implied, final TIntIntMap fieldMapping) {
			super(implied, fieldMapping);
		}

		@Override
		public Boolean visit(final ConstantPartitioning partitioning) {
			// A constant partitioning has a single partition, so it implies this partitioning only
			// when this one has no field.
			return this.impliedPartitioning.fields.length == 0;
		}

		@Override
		public Boolean visit(final SinglePartitioning partitioning) {
			// The single partitioning is checked as a cartesian product of one field.
			return this.impliedPartitioning.isImpliedBy(partitioning.getPartitioningFields(),
					new IntIntFunction[] {partitioning.getPartitioningFunction()}, this.fieldMapping);
		}

		@Override
		public Boolean visit(final CartesianProductPartitioning partitioning) {
			return this.impliedPartitioning.isImpliedBy(partitioning.fields, partitioning.functions, this.fieldMapping);
		}

		@Override
		public Boolean visit(final HierarchicalPartitioning partitioning) {
			// The implying partitioning decides, given this partitioning's fields and functions.
			return partitioning.canImplyCartesianPartitioning(this.impliedPartitioning.fields, this.impliedPartitioning.functions, this.fieldMapping);
		}

		@Override
		public Boolean visit(final MultipleFieldsModuloPartitioning partitioning) {
			return partitioning.canImplyCartesianPartitioning(this.impliedPartitioning.fields, this.impliedPartitioning.functions, this.fieldMapping);
		}
	}

	/** Computes the partition of a cartesian product partitioning implied by a partition of another partitioning. */
	public static class CartesianProductPartitioningImpliedPartitionRetriever extends AImpliedPartitionRetriever<CartesianProductPartitioning> {

		public CartesianProductPartitioningImpliedPartitionRetriever(final CartesianProductPartitioning implied, final TIntIntMap fieldMapping, final int implyingPartitionId) {
			super(implied, fieldMapping, implyingPartitionId);
		}

		protected Integer retrieve(final int[] otherFields, final IntIntFunction[] otherFunctions, final int[] otherCoordinates) {
			final int[] coordinates = new int[this.impliedPartitioning.fields.length];
			// Coordinates no implying field determines stay wildcards.
			java.util.Arrays.fill(coordinates, WILDCARD_VALUE);
			this.impliedPartitioning.calculateCoordinatesUsingCoordinatesFromImplyingPartitioning(
					otherFields, otherFunctions, otherCoordinates, this.fieldMapping, coordinates);
			// A wildcard left means some field of this partitioning is not fixed by the implying
			// partition, so no single implied partition exists.
			if (QfsArrays.contains(coordinates, WILDCARD_VALUE)) {
				throw new IllegalArgumentException(this.impliedPartitioning + " is not implied by the given partitioning.");
			}
			// Maps rather than looks up, so the implied partition is created if no record has
			// reached it yet.
			return this.impliedPartitioning.getOrMapPartitionId(coordinates);
		}

		@Override
		public Integer visit(final ConstantPartitioning partitioning) {
			// Delegated to the shared helper for a constant implying partitioning.
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(final SinglePartitioning partitioning) {
			// The id of a single partitioning's partition serves as its one coordinate.
			return retrieve(partitioning.getPartitioningFields(), new IntIntFunction[] {partitioning.getPartitioningFunction()},
					new int[] {this.implyingPartitionId});
		}

		@Override
		public Integer visit(final CartesianProductPartitioning partitioning) {
			return retrieve(partitioning.fields, partitioning.functions, partitioning.getPartitionCoordinates(this.implyingPartitionId));
		}

		@Override
		public Integer visit(final HierarchicalPartitioning partitioning) {
			// The functions are asked per partition, as a hierarchical partitioning may use
			// different functions below different decision values.
			return retrieve(partitioning.getPartitioningFields(), partitioning.getPartitioningFunctions(this.implyingPartitionId),
					partitioning.getPartitionCoordinates(this.implyingPartitionId));
		}

		@Override
		public Integer visit(final MultipleFieldsModuloPartitioning partitioning) {
			return retrieve(partitioning.getPartitioningFields(), partitioning.getPartitioningFunctions(),
					partitioning.getPartitionCoordinates(this.implyingPartitionId));
		}
	}

	/** Lists the partitions of a cartesian product partitioning reduced to a partition of a reduced partitioning. */
	public static class CartesianProductPartitioningOriginalPartitionSeeker extends AOriginalPartitionRetriever<CartesianProductPartitioning> {

		public CartesianProductPartitioningOriginalPartitionSeeker(final CartesianProductPartitioning original, final int reducedPartitionId) {
			super(original, reducedPartitionId);
		}

		@Override
		public TIntSet visit(final ConstantPartitioning reducedPartitioning) {
			// A constant reduced partitioning has one partition, which every original partition
			// reduces to.
			return this.originalPartitioning.allPartitionIds();
		}

		@Override
		public TIntSet visit(final SinglePartitioning reducedPartitioning) {
			return seek(reducedPartitioning.getPartitioningFields(), new int[] {this.reducedPartitionId});
		}

		@Override
		public TIntSet visit(final CartesianProductPartitioning reducedPartitioning) {
			return seek(reducedPartitioning.fields, reducedPartitioning.getPartitionCoordinates(this.reducedPartitionId));
		}

		/** The reduced partitioning keeps the functions of its fields, so the coordinates are compared. */
		protected TIntSet seek(final int[] reducedFields, final int[] reducedCoordinates) {
			final int[] coordinatesWithWildcard = new int[this.originalPartitioning.fields.length];
			// Fields absent from the reduced partitioning stay wildcards and match any coordinate.
			java.util.Arrays.fill(coordinatesWithWildcard, WILDCARD_VALUE);
			for (int i = 0; i < reducedFields.length; i++) {
				final int index = QfsArrays.indexOf(this.originalPartitioning.fields, reducedFields[i]);
				// Each reduced field must be a field of the original partitioning, or its
				// coordinate has no place in the tuple.
				if (index < 0) {
					return throwCannotGetOriginalPartitionIds(null);
				}
				coordinatesWithWildcard[index] = reducedCoordinates[i];
			}
			final TIntSet result = new QIntSet(-1);
			final IWritableDictionary<int[]> dic = this.originalPartitioning.coordinatesToPartitionId;
			// Scans every created partition, keeping those whose tuple matches the fixed
			// coordinates.
			for (int pid = 0; pid < dic.size(); pid++) {
				if (APartitioningWithCartesianAsSubPartitioning.matchCoordinates(coordinatesWithWildcard, dic.read(pid))) {
					result.add(pid);
				}
			}
			return result;
		}
	}

	/** Computes the greatest common partitioning of a cartesian product partitioning and another one. */
	public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<CartesianProductPartitioning> {

		public GcpCalculator(final CartesianProductPartitioning partitioning, final TIntSet targetFields) {
			super(partitioning, targetFields);
		}

		@Override
		public IPartitioning visit(final SinglePartitioning other) {
			// The single partitioning is passed first, unlike the other cases, where this
			// partitioning comes first.
			return combine(other, this.partitioning);
		}

		@Override
		public IPartitioning visit(final CartesianProductPartitioning other) {
			return combine(this.partitioning, other);
		}

		@Override
		public IPartitioning visit(final HierarchicalPartitioning other) {
			// Only the cartesian part of the hierarchical partitioning is combined.
			return combine(this.partitioning, other.cartesianPart);
		}

		@Override
		public IPartitioning visit(final MultipleFieldsModuloPartitioning other) {
			// Only the cartesian part of the modulo partitioning is combined.
			return combine(this.partitioning, other.cartesianPart);
		}

		@Override
		public IPartitioning visit(final AdaptivePartitioning other) {
			return combine(this.partitioning, other);
		}
	}

}
