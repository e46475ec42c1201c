/*
 * Maps each record to a partition id by passing the integer in a single record field through an
 * IntIntFunction, and keeps a running maximum of every id it has computed so far. Every id
 * computation goes through the two getOrMapPartitionId overloads, which update that maximum. The
 * nested visitor classes call back into this instance to answer three questions about another
 * partitioning: whether it implies this one, which of this one's partitions a given partition of
 * it falls in, and how to combine the two into a greatest common partitioning. Equality and
 * hashing depend only on the field and the function, not on the tracked maximum.
 */
package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntSingletonSet;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.concurrent.atomic.LongAccumulator;
import java.util.stream.IntStream;

/**
 * <p>Describes a partitioning of the data set relatively to one field only ({@link #field}). The value of this field
 * is transformed into a partition id using a function ({@link #getOrMapPartitionId(int)}).</p>
 */
public class SinglePartitioning implements IPartitioning {

    private static final long serialVersionUID = 1L;

    protected final int field;
    protected final IntIntFunction partitioner;
	/**
	 * Largest partition id computed so far, starting at -1, so getMaxPartitionId returns -1 until
	 * an id has been mapped. Being a LongAccumulator, it can be updated from several threads
	 * without a lock.
	 */
	protected final LongAccumulator maxId = new LongAccumulator(Long::max, -1);

    public SinglePartitioning(int field, IntIntFunction partitioner) {
        this.field = field;
        this.partitioner = partitioner;
    }

    @Override
	public int getCardinality() {
		return partitioner.getCardinality();
	}

    @Override
	public int getMaxPartitionId() {
		return maxId.intValue();
	}

    /**
     * Each id computed here is fed into maxId. This keeps getMaxPartitionId and the full range
     * returned by SinglePartitioningOriginalPartitionSeeker in step with the ids actually handed
     * out.
     */
    protected int getOrMapPartitionId(final int coordinate) {
        final int id = partitioner.compute(coordinate);
        maxId.accumulate(id);
        return id;
    }

    /**
     * Same as the one-argument overload, but derives the id from another partitioning's function
     * and its id through partitioner.compute(otherFunction, otherId).
     */
    protected int getOrMapPartitionId(final IntIntFunction otherFunction, final int otherId) {
        final int id = partitioner.compute(otherFunction, otherId);
        maxId.accumulate(id);
        return id;
    }

    @Override
	public <T> T accept(IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

    @Override
    public int getPartitionId(final IArrayReader record) {
        return getOrMapPartitionId(record.readInt(field));
    }

    /**
     * Collects the implying partitioning's fields, functions and coordinates for the given
     * partition and hands them to the generic overload. Here the functions depend on the partition
     * id, whereas the other two multi-field overloads take a single set of functions for all
     * partitions.
     */
    protected int getPartitionId(final HierarchicalPartitioning other, final TIntIntMap fieldMapping, final int otherPartitionId) {
        final int[] otherFields = other.getPartitioningFields();
        final IntIntFunction[] otherFunctions = other.getPartitioningFunctions(otherPartitionId);
        final int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);
        return getPartitionId(other, otherFields, otherFunctions, otherCoordinates, fieldMapping);
    }
	
    protected int getPartitionId(final MultipleFieldsModuloPartitioning other, final TIntIntMap fieldMapping, final int otherPartitionId) {
        final int[] otherFields = other.getPartitioningFields();
        final IntIntFunction[] otherFunctions = other.getPartitioningFunctions();
        final int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);
        return getPartitionId(other, otherFields, otherFunctions, otherCoordinates, fieldMapping);
	}
	
	protected int getPartitionId(final CartesianProductPartitioning other, final TIntIntMap fieldMapping, final int otherPartitionId) {
        final int[] otherFields = other.getPartitioningFields();
        final IntIntFunction[] otherFunctions = other.getPartitioningFunctions();
        final int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);
        return getPartitionId(other, otherFields, otherFunctions, otherCoordinates, fieldMapping);
	}

    /**
     * Scans the implying partitioning's fields in order and uses the first one that maps onto this
     * field with a compatible function. For example, if field 2 of the other partitioning maps to
     * this field and this partitioner is a function of that field's function, the id is computed
     * from that function and coordinate. If no field qualifies, an IllegalArgumentException is
     * thrown.
     */
    protected int getPartitionId(final IPartitioning other, final int[] otherFields, final IntIntFunction[] otherFunctions, final int[] otherCoordinates, final TIntIntMap fieldMapping) {
		for (int i = 0; i < otherFields.length; i++) {
			if (isImpliedBy(otherFunctions[i], otherFields[i], fieldMapping)) {
				return getOrMapPartitionId(otherFunctions[i], otherCoordinates[i]);
			}
		}
		throw new IllegalArgumentException("This partitioning " + this + " is not implied by " + other);
	}
	
	/**
	 * A single-field implying partitioning has only one coordinate, so its partition id itself is
	 * passed as the coordinate.
	 */
	protected int getPartitionId(final SinglePartitioning other, final TIntIntMap fieldMapping, final int otherPartitionId) {
        final IntIntFunction otherFunc = other.getPartitioningFunction();
		return getOrMapPartitionId(otherFunc, otherPartitionId);
	}

	/**
	 * True only when all three hold: the other field appears in the mapping, it maps to this
	 * field, and this partitioner is a function of the other one. The containsKey check comes
	 * first so that a missing key is not mistaken for the map's no-entry value.
	 */
	protected boolean isImpliedBy(final IntIntFunction otherPartitioner, final int otherField, final TIntIntMap fieldMapping) {
		return fieldMapping.containsKey(otherField) && fieldMapping.get(otherField) == this.field && partitioner.isFunctionOf(otherPartitioner);
	}

    @Override
    public int[] getPartitioningFields() {
        return new int[] { field };
    }

	public IntIntFunction getPartitioningFunction() {
		return partitioner;
	}

	@Override
	public boolean canSkipPartitions(final int[] fields) {
        // Partitions can be skipped only when the given fields include the partitioning field.
        return QfsArrays.contains(fields, field);
	}

    @Override
	public boolean isPartitionedByValue(final int field) {
		// True only for this field, and only when the partitioner can be inverted back to a value.
		return this.field == field && partitioner.isInvertible();
	}

	/**
	 * Returns an empty map for a non-invertible partitioner; otherwise it maps the field to the
	 * value that the inverse function recovers from partitionId.
	 */
	@Override
	public TIntIntMap getPartitionedByValueMap(final int partitionId) {
        final TIntIntMap result = new QIntIntHashMap();
		if (partitioner.isInvertible()) {
            result.put(field, partitioner.inverse(partitionId));
		}
		return result;
	}

	@Override
	public TIntSet getPossiblePartitionIds(final int[] fields, final int[] values) {
        final int pid;
		if (fields.length == 1) {
			pid = getOrMapPartitionId(values[0]);
		} else {
			pid = getOrMapPartitionId(values[QfsArrays.indexOf(fields, field)]);
		}
		return new QIntSingletonSet(pid);
	}

	@Override
	public int[] canBeReduced(final int[] fields) {
		// Reduces only to this one field, and only when the selection contains it; otherwise it
		// returns an empty array.
		return fields.length == 0 || !QfsArrays.contains(fields, field) ? new int[0] : new int[] { field };
	}

	@Override
	public IPartitioning createReducedPartitioning(final int[] selectedFields) {
		// A selection without this field collapses to ConstantPartitioning. Otherwise a new
		// instance is built, and its maxId starts again at -1.
		return selectedFields.length == 0 || !QfsArrays.contains(selectedFields, field) ? ConstantPartitioning.INSTANCE : new SinglePartitioning(field, partitioner);
	}
	
	@Override
	public SinglePartitioning translate(final TIntIntMap fieldMapping) {
        // The assertion expects the mapping to give a non-negative field for this one, and it runs
        // only when assertions are enabled.
        final int translatedField = fieldMapping.get(field);
		assert translatedField >= 0 : "Translating to unknown field: " + field;
		return new SinglePartitioning(translatedField, partitioner);
	}

	@Override
	public String toHumanString(final IFieldNameSupplier store) {
		return partitioner.toHumanString(store.apply(field));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + field;
		result = prime * result + ((partitioner == null) ? 0 : partitioner.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
        }
		if (obj == null) {
			return false;
        }
		if (getClass() != obj.getClass()) {
			return false;
        }
		final SinglePartitioning other = (SinglePartitioning) obj;
		if (field != other.field) {
			return false;
        }
		if (partitioner == null) {
			if (other.partitioner != null) {
				return false;
            }
		} else if (!partitioner.equals(other.partitioner)) {
			return false;
        }
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " {" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
    }

	@Override
	public IMemoryStatistic getMemoryStatistic() {
        // This instance holds no arrays or buffers of its own, so it reports a footprint of zero.
        return new DefaultMemoryStatistic.Builder()
                .withName("Partitioning")
                .withCreatorClasses(getClass())
                .withMemoryFootPrint(0, 0)
                .build();
    }

    public static class SinglePartitioningImplicationChecker extends APartitioningImplicationChecker<SinglePartitioning> {

        public SinglePartitioningImplicationChecker(SinglePartitioning impliedPartitioning, TIntIntMap fieldMapping) {
			super(impliedPartitioning, fieldMapping);
		}
		
		@Override
		public Boolean visit(ConstantPartitioning partitioning) {
			return false;
		}

		@Override
		public Boolean visit(SinglePartitioning partitioning) {
			// A single-field partitioning has one field, so index 0 is the only one to check.
			return this.impliedPartitioning.isImpliedBy(
					partitioning.getPartitioningFunction(), partitioning.getPartitioningFields()[0], fieldMapping);
		}

		@Override
		public Boolean visit(CartesianProductPartitioning partitioning) {
            final int[] otherFields = partitioning.getPartitioningFields();
            final IntIntFunction[] otherFuncs = partitioning.getPartitioningFunctions();
			// A Cartesian product implies this partitioning as soon as any one of its component
			// fields does.
			for (int i = 0; i < otherFields.length; i++) {
				if (this.impliedPartitioning.isImpliedBy(otherFuncs[i], otherFields[i], fieldMapping)) {
					return true;
                }
			}
			return false;
		}

		@Override
		public Boolean visit(HierarchicalPartitioning partitioning) {
			return partitioning.canImplySinglePartitioning(
					impliedPartitioning.field, impliedPartitioning.partitioner, fieldMapping);
		}

		@Override
		public Boolean visit(MultipleFieldsModuloPartitioning partitioning) {
			return partitioning.canImplySinglePartitioning(
					impliedPartitioning.field, impliedPartitioning.partitioner, fieldMapping);
		}

	}

	public static class SinglePartitioningImpliedPartitionRetriever extends AImpliedPartitionRetriever<SinglePartitioning> {

        public SinglePartitioningImpliedPartitionRetriever(SinglePartitioning impliedPartitioning, TIntIntMap fieldMapping, int implyingPartitionId) {
			super(impliedPartitioning, fieldMapping, implyingPartitionId);
		}
		
		@Override
		public Integer visit(ConstantPartitioning partitioning) {
			return throwCannotGetImpliedPartition(partitioning);
		}

		@Override
		public Integer visit(SinglePartitioning partitioning) {
			return this.impliedPartitioning.getPartitionId(partitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public Integer visit(CartesianProductPartitioning partitioning) {
			return this.impliedPartitioning.getPartitionId(partitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public Integer visit(HierarchicalPartitioning partitioning) {
			return this.impliedPartitioning.getPartitionId(partitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public Integer visit(MultipleFieldsModuloPartitioning partitioning) {
			return this.impliedPartitioning.getPartitionId(partitioning, fieldMapping, implyingPartitionId);
		}

	}

    public static class SinglePartitioningOriginalPartitionSeeker extends AOriginalPartitionRetriever<SinglePartitioning> {
		
		public SinglePartitioningOriginalPartitionSeeker(SinglePartitioning originalPartitioning, int reducedPartitionId) {
			super(originalPartitioning, reducedPartitionId);
		}

		@Override
		public TIntSet visit(ConstantPartitioning reducedPartitioning) {
			// Reduced to a constant partitioning, one reduced partition may correspond to any
			// original id, so every id from 0 to maxId inclusive is returned. If no id has been
			// mapped yet (maxId is -1), the range and the set are empty.
			return new TIntHashSet(IntStream.rangeClosed(0, originalPartitioning.maxId.intValue()).toArray());
		}

		@Override
		public TIntSet visit(SinglePartitioning reducedPartitioning) {
			// The reduced partition id is passed as the single value of the reduced field, so with
			// one field the result is the singleton holding compute(reducedPartitionId).
			return this.originalPartitioning.getPossiblePartitionIds(
					reducedPartitioning.getPartitioningFields(), new int[] { reducedPartitionId });
		}

	}
	
    public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<SinglePartitioning> {

        public GcpCalculator(SinglePartitioning partitioning, TIntSet targetFields) {
			super(partitioning, targetFields);
		}

		@Override
		public IPartitioning visit(SinglePartitioning other) {
			// Combines only when both partition the same field and that field is one of the
			// targets; otherwise there is no common partitioning and ConstantPartitioning is
			// returned.
			if (this.partitioning.field == other.field && targetFields.contains(other.field)) {
				return combineWithFunction(this.partitioning, other.partitioner);
			}
			return ConstantPartitioning.INSTANCE;
		}
		
		@Override
		public IPartitioning visit(CartesianProductPartitioning other) {
			return combine(partitioning, other);
		}
		
		@Override
		public IPartitioning visit(MultipleFieldsModuloPartitioning other) {
			return combine(partitioning, other);
		}
		
		@Override
		public IPartitioning visit(HierarchicalPartitioning other) {
			return combine(partitioning, other);
		}
		
		@Override
		public IPartitioning visit(AdaptivePartitioning partitioning) {
			return combine(this.partitioning, partitioning);
		}
	}

}
