package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.util.Arrays;

/**
 * A partitioning that has the partitions of an original partitioning, whose fields are translated, but
 * where some of the partitioning fields of the original are hidden: the partition of a record cannot be
 * deduced from its translated values, so the records keep the partition ids of the original.
 * The partitions known are the ones of the original at the last {@link #synchronizeWithOriginal()}.
 */
public class PartiallyKnownPartitioning implements IPartitioning {

	private static final long serialVersionUID = 1L;

	/** The original partitioning */
	protected final IPartitioning original;

	/** The translation of the fields of the original */
	protected final TIntIntMap fieldTranslation;

	/** The maximum id of the known partitions */
	protected volatile int maxPartitionId = -1;

	/**
	 * Constructor.
	 *
	 * @param original the original partitioning
	 * @param fieldTranslation the translation of the fields of the original
	 */
	protected PartiallyKnownPartitioning(final IPartitioning original, final TIntIntMap fieldTranslation) {
		this.original = original;
		this.fieldTranslation = fieldTranslation;
	}

	/**
	 * @param original the original partitioning
	 * @param fieldTranslation the translation of the fields of the original, missing the hidden fields
	 * @return the partitioning with the partitions of the original, on the translated fields
	 */
	public static PartiallyKnownPartitioning from(final IPartitioning original, final TIntIntMap fieldTranslation) {
		if (original instanceof PartiallyKnownPartitioning) {
			final PartiallyKnownPartitioning partial = (PartiallyKnownPartitioning) original;
			final TIntIntMap composed = new QIntIntHashMap();
			partial.fieldTranslation.forEachEntry((from, to) -> {
				if (fieldTranslation.containsKey(to)) {
					composed.put(from, fieldTranslation.get(to));
				}
				return true;
			});
			return new PartiallyKnownPartitioning(partial.original, composed);
		}
		return new PartiallyKnownPartitioning(original, fieldTranslation);
	}

	/**
	 * Learns the partitions created in the original partitioning since the last call.
	 */
	public void synchronizeWithOriginal() {
		this.maxPartitionId = Math.max(this.maxPartitionId, this.original.getMaxPartitionId());
	}

	/** @return the original field of a translated field, -1 if there is none */
	protected int toOriginalField(final int field) {
		final int[] originalField = {-1};
		this.fieldTranslation.forEachEntry((from, to) -> {
			if (to == field) {
				originalField[0] = from;
				return false;
			}
			return true;
		});
		return originalField[0];
	}

	@Override
	public int getMaxPartitionId() {
		return this.maxPartitionId;
	}

	@Override
	public int getCardinality() {
		return this.original.getCardinality();
	}

	@Override
	public <T> T accept(final IPartitioningVisitor<T> visitor) {
		return visitor.visitOthers(this);
	}

	@Override
	public int getPartitionId(final IArrayReader source) {
		throw new IllegalStateException("The partition of a record cannot be deduced from the known fields of " + this
				+ ": the partition of the original record must be kept.");
	}

	@Override
	public int[] getPartitioningFields() {
		final int[] fields = Arrays.stream(this.original.getPartitioningFields())
				.filter(this.fieldTranslation::containsKey)
				.map(this.fieldTranslation::get)
				.toArray();
		Arrays.sort(fields);
		return fields;
	}

	@Override
	public boolean canSkipPartitions(final int[] fieldValues) {
		for (final int field : fieldValues) {
			if (QfsArrays.contains(getPartitioningFields(), field)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isPartitionedByValue(final int fieldIndex) {
		final int originalField = toOriginalField(fieldIndex);
		return originalField >= 0 && this.original.isPartitionedByValue(originalField);
	}

	@Override
	public TIntIntMap getPartitionedByValueMap(final int partitionId) {
		final TIntIntMap result = new QIntIntHashMap();
		this.original.getPartitionedByValueMap(partitionId).forEachEntry((field, value) -> {
			if (this.fieldTranslation.containsKey(field)) {
				result.put(this.fieldTranslation.get(field), value);
			}
			return true;
		});
		return result;
	}

	@Override
	public TIntSet getPossiblePartitionIds(final int[] fields, final int[] values) {
		final int[] originalFields = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			originalFields[i] = toOriginalField(fields[i]);
		}
		return this.original.getPossiblePartitionIds(originalFields, values);
	}

	@Override
	public IPartitioning createReducedPartitioning(final int[] partitionFields) {
		final int[] originalFields = Arrays.stream(partitionFields).map(this::toOriginalField).filter(f -> f >= 0).sorted().toArray();
		final IPartitioning reduced = PartitioningUtil.reducePartitioning(this.original, originalFields);
		return reduced.translate(this.fieldTranslation);
	}

	@Override
	public IPartitioning translate(final TIntIntMap fieldTranslation) {
		return from(this, fieldTranslation);
	}

	@Override
	public String toHumanString(final IFieldNameSupplier fieldNameSupplier) {
		return "PartiallyKnown(" + this.original.toHumanString(field -> this.fieldTranslation.containsKey(field)
				? fieldNameSupplier.apply(this.fieldTranslation.get(field))
				: "<hidden " + field + ">") + ")";
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder()
				.withName("Partitioning")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(0, 0)
				.build();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " {" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
	}

}
