/*
 * Holds only a set of candidate field indexes and stands for a partitioning still to be chosen, so
 * the calls that would place records or select partitions throw UnsupportedOperationException.
 * Reduction, field translation and the greatest-common-partitioning visitor keep it adaptive by
 * working on field sets. getFirstRealSinglePartitioning turns it into a modulo SinglePartitioning
 * on one candidate field, or into the constant partitioning. Nested visitors settle how it relates
 * to other partitionings: it is implied only by another adaptive partitioning covering its fields,
 * and implied-partition lookups are refused for every visited type.
 */
package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Placeholder partitioning that only records candidate fields and has to be converted into a real partitioning.
 * Most methods throw exceptions as this partitioning should never be used to store anything; a real
 * partitioning must be created from it instead.
 */
public final class AdaptivePartitioning implements IPartitioning {

	private static final String ERROR = "Cannot call this with adaptive partitioning, convert it to a real partitioning instead";

	private final int[] fields;

	public AdaptivePartitioning(int[] fields) {
		this.fields = fields;
	}

	public static boolean isAdaptivePartitioning(IPartitioning partitioning) {
		return partitioning instanceof AdaptivePartitioning;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		throw new UnsupportedOperationException(ERROR);
	}

	/**
	 * Unlike the methods that throw, this and getCardinality return values, so size queries still
	 * succeed before conversion.
	 */
	@Override
	public int getMaxPartitionId() {
		// Unknown max partition id
		return -999;
	}

	@Override
	public int getCardinality() {
		// Unknown cardinality
		return UNKNOWN_CARDINALITY;
	}

	@Override
	public <T> T accept(IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public int getPartitionId(IArrayReader rec) {
		throw new UnsupportedOperationException(ERROR);
	}

	@Override
	public int[] getPartitioningFields() {
		// Returns the stored array itself, so changes made to it by a caller change this
		// partitioning.
		return this.fields;
	}

	@Override
	public boolean canSkipPartitions(int[] fields) {
		throw new UnsupportedOperationException(ERROR);
	}

	@Override
	public boolean isPartitionedByValue(int field) {
		throw new UnsupportedOperationException(ERROR);
	}

	@Override
	public TIntIntMap getPartitionedByValueMap(int partitionId) {
		throw new UnsupportedOperationException(ERROR);
	}

	@Override
	public TIntSet getPossiblePartitionIds(int[] fields, int[] values) {
		throw new UnsupportedOperationException(ERROR);
	}

	@Override
	public IPartitioning createReducedPartitioning(int[] selectedFields) {
		// Arrays equal in content and order return this instance. Otherwise the fields of this
		// partitioning that are selected are kept in this partitioning's order, e.g. fields
		// [3,5,7] with selected [7,3] give [3,7], and no overlap gives an empty field array.
		if (Arrays.equals(selectedFields, this.fields)) {
			return this;
		}
		return new AdaptivePartitioning(intersection(this.fields, selectedFields));
	}

	@Override
	public IPartitioning translate(final TIntIntMap fieldMapping) {
		// Each field is replaced by its mapped value, and a field absent from the map gets the
		// map's no-entry value as it is.
		final int[] newFields = Arrays.stream(this.fields)
				.map(fieldMapping::get)
				.toArray();
		return new AdaptivePartitioning(newFields);
	}

	@Override
	public String toHumanString(final IFieldNameSupplier fieldNameSupplier) {
		// Two fields named a and b give Adaptive[a, b].
		return "Adaptive" + Arrays
			.stream(this.fields)
			.mapToObj(fieldNameSupplier)
			.collect(Collectors.joining(", ", "[", "]"));
	}

	/**
	 * Returns a real single partitioning on the first field of the possibleFields list that belongs to this partitioning.
	 * When no such field exists, the ConstantPartitioning is returned as the fallback option
	 */
	public IPartitioning getFirstRealSinglePartitioning(int[] possibleFields, int partitions) {
		// Scans possibleFields in their given order, not this partitioning's order, so the
		// caller's list decides which candidate wins, e.g. possible [9,4] with fields [4,9] picks
		// 9.
		for (int field : possibleFields) {
			if (QfsArrays.contains(fields, field)) {
				return doCreateRealSinglePartitioning(field, partitions);
			}
		}
		return ConstantPartitioning.INSTANCE;
	}

	private SinglePartitioning doCreateRealSinglePartitioning(int field, int partitions) {
		// The partition count goes straight to the modulo function and is not checked here.
		return new SinglePartitioning(field, PartitioningUtil.createModuloFunction(partitions));
	}

	private static int[] intersection(int[] a, int[] b) {
		// Scans b once for each element of a, so cost grows with the product of both lengths, and
		// repeated values in a are kept.
		return Arrays.stream(a)
				.filter(x -> Arrays.stream(b).anyMatch(y -> y == x))
				.toArray();
	}

	/**
	 * Only another adaptive partitioning can imply this one, and only when its fields contain all
	 * of the implied fields; every real partitioning answers false.
	 */
	public static class AdaptivePartitioningImplicationChecker extends APartitioningImplicationChecker<AdaptivePartitioning> {

		public AdaptivePartitioningImplicationChecker(AdaptivePartitioning implied, TIntIntMap fieldMapping) {
			super(implied, fieldMapping);
		}

		@Override
		public Boolean visit(ConstantPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(SinglePartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(CartesianProductPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(HierarchicalPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(MultipleFieldsModuloPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(AdaptivePartitioning partitioning) {
			return QfsArrays.containsAll(partitioning.getPartitioningFields(), this.impliedPartitioning.getPartitioningFields());
		}
	}

	/**
	 * Each visit defers to throwCannotGetImpliedPartition, so no implied partition id is produced
	 * from any visited type.
	 */
	public static class AdaptiveModuloPartitioningImpliedPartitionRetriever extends AImpliedPartitionRetriever<AdaptivePartitioning> {

		public AdaptiveModuloPartitioningImpliedPartitionRetriever(
				AdaptivePartitioning impliedPartitioning,
				TIntIntMap fieldMapping,
				int implyingPartitionId
		) {
			super(impliedPartitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public Integer visit(ConstantPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(SinglePartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(CartesianProductPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(HierarchicalPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(MultipleFieldsModuloPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(AdaptivePartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}
	}

	/**
	 * A real partitioning is merged with the adaptive one through combine, while two adaptive
	 * partitionings reduce to their common fields.
	 */
	public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<AdaptivePartitioning> {

		public GcpCalculator(AdaptivePartitioning partitioning, TIntSet targetFields) {
			super(partitioning, targetFields);
		}

		@Override
		public IPartitioning visit(SinglePartitioning single) {
			return combine(single, this.partitioning);
		}

		@Override
		public IPartitioning visit(CartesianProductPartitioning cartesian) {
			return combine(cartesian, this.partitioning);
		}

		@Override
		public IPartitioning visit(HierarchicalPartitioning hier) {
			return combine(hier, this.partitioning);
		}

		@Override
		public IPartitioning visit(MultipleFieldsModuloPartitioning multi) {
			return combine(multi, this.partitioning);
		}

		@Override
		public IPartitioning visit(AdaptivePartitioning other) {
			int[] thisFields = this.partitioning.getPartitioningFields();
			int[] otherFields = other.getPartitioningFields();
			// Keeps this side's order, e.g. [1,2,3] against [3,1] gives [1,3].
			int[] intersection = Arrays.stream(thisFields)
					.filter(i -> QfsArrays.contains(otherFields, i))
					.toArray();
			// No common field gives the constant partitioning rather than an adaptive partitioning
			// with no fields.
			if (intersection.length == 0) {
				return ConstantPartitioning.INSTANCE;
			} else {
				return new AdaptivePartitioning(intersection);
			}
		}
	}

	/**
	 * Only the constant case is overridden here, and it defers to
	 * throwCannotGetOriginalPartitionIds.
	 */
	public static class AdaptivePartitioningOriginalPartitionRetriever extends AOriginalPartitionRetriever<AdaptivePartitioning> {

		public AdaptivePartitioningOriginalPartitionRetriever(AdaptivePartitioning originalPartitioning, int reducedPartitionId) {
			super(originalPartitioning, reducedPartitionId);
		}

		@Override
		public TIntSet visit(ConstantPartitioning partitioning) {
			return throwCannotGetOriginalPartitionIds(partitioning);
		}
	}
}
