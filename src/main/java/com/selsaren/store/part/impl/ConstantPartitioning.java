/*
 * Maps every record to the single partition 0 through one shared instance. The private constructor
 * and readResolve keep that instance unique, including after deserialization. Each query answers
 * from that single partition: no partitioning fields, no value-based partitioning, no skippable
 * partitions, and reduction or translation returns the same object. The nested visitors give the
 * constant answer for each partitioning type they visit. The implication checker returns true, the
 * implied-partition retriever returns 0, the original-partition seeker returns the set {0}, and
 * the greatest-common-partitioning calculator returns INSTANCE.
 */
package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntSingletonSet;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * The partitioning with a single partition, of id 0, that all the records belong to.
 */
public class ConstantPartitioning implements IPartitioning {

	private static final long serialVersionUID = 1L;

	/** The instance */
	public static final ConstantPartitioning INSTANCE = new ConstantPartitioning();

	/** The id of the single partition */
	public static final int PARTITION_ID = 0;

	/**
	 * Being private, it stops outside code from creating a second instance with new, so
	 * comparisons against INSTANCE stay meaningful.
	 */
	private ConstantPartitioning() {
		// singleton
	}

	@Override
	public int getMaxPartitionId() {
		// The highest id equals the only id, so partition ids range from 0 to 0, which matches the
		// cardinality of 1.
		return PARTITION_ID;
	}

	@Override
	public int getCardinality() {
		return 1;
	}

	@Override
	public <T> T accept(final IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public int getPartitionId(final IArrayReader source) {
		// The record is never read: each record, whatever its values, lands in partition 0.
		return PARTITION_ID;
	}

	@Override
	public int[] getPartitioningFields() {
		// A new empty array on each call, because no field drives the partitioning.
		return new int[0];
	}

	@Override
	public boolean canSkipPartitions(final int[] fieldValues) {
		// With a single partition, no set of field values can rule out a partition.
		return false;
	}

	@Override
	public boolean isPartitionedByValue(final int fieldIndex) {
		return false;
	}

	@Override
	public TIntIntMap getPartitionedByValueMap(final int partitionId) {
		// An empty map, new on each call, for any partitionId, because no field is partitioned by
		// value.
		return new QIntIntHashMap();
	}

	@Override
	public TIntSet getPossiblePartitionIds(final int[] fields, final int[] fieldsIds) {
		// Whatever fields and ids are passed, only partition 0 can hold matching records.
		return new QIntSingletonSet(PARTITION_ID);
	}

	@Override
	public IPartitioning createReducedPartitioning(final int[] partitionFields) {
		// Dropping or keeping fields cannot change a single partition, so partitionFields is
		// ignored.
		return this;
	}

	@Override
	public IPartitioning translate(final TIntIntMap fieldTranslation) {
		return this;
	}

	@Override
	public String toHumanString(final IFieldNameSupplier fieldNameSupplier) {
		return "Constant";
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Both footprint figures are zero because the instance has no instance fields of its own.
		return new DefaultMemoryStatistic.Builder()
				.withName("Partitioning")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(0, 0)
				.build();
	}

	private Object readResolve() {
		// Deserialization would otherwise create a copy; returning INSTANCE keeps identity checks
		// true.
		return INSTANCE;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/** Any partitioning implies the constant partitioning. */
	public static class ConstantPartitioningImplicationChecker extends APartitioningImplicationChecker<ConstantPartitioning> {

		public ConstantPartitioningImplicationChecker(final ConstantPartitioning implied, final TIntIntMap fieldMapping) {
			super(implied, fieldMapping);
		}

		@Override
		public Boolean visit(final ConstantPartitioning partitioning) {
			// Every visited type, including visitOthers, gives true, because any split of the
			// records falls inside one partition holding them all.
			return true;
		}

		@Override
		public Boolean visit(final SinglePartitioning partitioning) {
			return true;
		}

		@Override
		public Boolean visit(final CartesianProductPartitioning partitioning) {
			return true;
		}

		@Override
		public Boolean visit(final HierarchicalPartitioning partitioning) {
			return true;
		}

		@Override
		public Boolean visit(final MultipleFieldsModuloPartitioning partitioning) {
			return true;
		}

		@Override
		public Boolean visit(final AdaptivePartitioning partitioning) {
			return true;
		}

		@Override
		public Boolean visitOthers(final IPartitioning partitioning) {
			return true;
		}
	}

	/** Every partition of any partitioning is in the single partition of the constant partitioning. */
	public static class ConstantPartitioningImpliedPartitionRetriever extends AImpliedPartitionRetriever<ConstantPartitioning> {

		public ConstantPartitioningImpliedPartitionRetriever(final ConstantPartitioning implied, final TIntIntMap fieldMapping, final int implyingPartitionId) {
			super(implied, fieldMapping, implyingPartitionId);
		}

		@Override
		public Integer visit(final ConstantPartitioning partitioning) {
			// Each visit returns 0 whatever implyingPartitionId is, since any implying partition
			// sits inside the single partition.
			return PARTITION_ID;
		}

		@Override
		public Integer visit(final SinglePartitioning partitioning) {
			return PARTITION_ID;
		}

		@Override
		public Integer visit(final CartesianProductPartitioning partitioning) {
			return PARTITION_ID;
		}

		@Override
		public Integer visit(final HierarchicalPartitioning partitioning) {
			return PARTITION_ID;
		}

		@Override
		public Integer visit(final MultipleFieldsModuloPartitioning partitioning) {
			return PARTITION_ID;
		}

		@Override
		public Integer visit(final AdaptivePartitioning partitioning) {
			return PARTITION_ID;
		}
	}

	/** The constant partitioning can only be reduced to itself. */
	public static class ConstantPartitioningOriginalPartitionSeeker extends AOriginalPartitionRetriever<ConstantPartitioning> {

		public ConstantPartitioningOriginalPartitionSeeker(final ConstantPartitioning original, final int reducedPartitionId) {
			super(original, reducedPartitionId);
		}

		@Override
		public TIntSet visit(final ConstantPartitioning reducedPartitioning) {
			// Partition 0 of the reduced constant partitioning comes from partition 0, the only
			// partition of the original.
			return new QIntSingletonSet(PARTITION_ID);
		}
	}

	/** The constant partitioning has nothing in common with any partitioning. */
	public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<ConstantPartitioning> {

		public GcpCalculator(final ConstantPartitioning partitioning, final TIntSet targetFields) {
			super(partitioning, targetFields);
		}

		@Override
		public IPartitioning visit(final SinglePartitioning partitioning) {
			// These visits all return INSTANCE without consulting targetFields, because only one
			// partition is common to both sides.
			return INSTANCE;
		}

		@Override
		public IPartitioning visit(final CartesianProductPartitioning partitioning) {
			return INSTANCE;
		}

		@Override
		public IPartitioning visit(final HierarchicalPartitioning partitioning) {
			return INSTANCE;
		}

		@Override
		public IPartitioning visit(final MultipleFieldsModuloPartitioning partitioning) {
			return INSTANCE;
		}

		@Override
		public IPartitioning visit(final AdaptivePartitioning partitioning) {
			return INSTANCE;
		}
	}

}
