package com.selsaren.store.part.impl;

import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.set.TIntSet;

/**
 * Lists the partitions of a partitioning made of a cartesian part and another part that are reduced to
 * a partition of a reduced partitioning: the partitions whose coordinates give, through the functions
 * of the reduced partitioning, the coordinates of the reduced partition.
 *
 * @param <PartitioningT> the type of the original partitioning
 */
public class CoordinatesOriginalPartitionSeeker<PartitioningT extends APartitioningWithCartesianAsSubPartitioning>
		extends AOriginalPartitionRetriever<PartitioningT> {

	public CoordinatesOriginalPartitionSeeker(final PartitioningT original, final int reducedPartitionId) {
		super(original, reducedPartitionId);
	}

	@Override
	public TIntSet visit(final ConstantPartitioning reducedPartitioning) {
		final TIntSet result = new QIntSet(-1);
		for (int pid = 0; pid <= this.originalPartitioning.getMaxPartitionId(); pid++) {
			result.add(pid);
		}
		return result;
	}

	@Override
	public TIntSet visit(final SinglePartitioning reducedPartitioning) {
		return seek(reducedPartitioning.getPartitioningFields(), new IntIntFunction[] {reducedPartitioning.getPartitioningFunction()},
				new int[] {this.reducedPartitionId});
	}

	@Override
	public TIntSet visit(final CartesianProductPartitioning reducedPartitioning) {
		return seek(reducedPartitioning.getPartitioningFields(), reducedPartitioning.getPartitioningFunctions(),
				reducedPartitioning.getPartitionCoordinates(this.reducedPartitionId));
	}

	/**
	 * @param originalPartitionId the id of a partition of the original partitioning
	 * @return the function of each coordinate of the partition
	 */
	protected IntIntFunction[] getFunctions(final int originalPartitionId) {
		if (this.originalPartitioning instanceof HierarchicalPartitioning) {
			return ((HierarchicalPartitioning) this.originalPartitioning).getPartitioningFunctions(originalPartitionId);
		}
		return ((MultipleFieldsModuloPartitioning) this.originalPartitioning).getPartitioningFunctions();
	}

	protected TIntSet seek(final int[] reducedFields, final IntIntFunction[] reducedFunctions, final int[] reducedCoordinates) {
		final int[] fields = this.originalPartitioning.getPartitioningFields();
		final TIntSet result = new QIntSet(-1);
		for (int pid = 0; pid <= this.originalPartitioning.getMaxPartitionId(); pid++) {
			final int[] coordinates = this.originalPartitioning.getPartitionCoordinates(pid);
			final IntIntFunction[] functions = getFunctions(pid);
			boolean match = true;
			for (int i = 0; i < reducedFields.length && match; i++) {
				final int index = QfsArrays.indexOf(fields, reducedFields[i]);
				if (index < 0 || !reducedFunctions[i].isFunctionOf(functions[index])) {
					// The partition may hold any value of the field.
					continue;
				}
				match = coordinates[index] == APartitioningWithCartesianAsSubPartitioning.WILDCARD_VALUE
						|| reducedFunctions[i].compute(functions[index], coordinates[index]) == reducedCoordinates[i];
			}
			if (match) {
				result.add(pid);
			}
		}
		return result;
	}

}
