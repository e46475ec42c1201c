package com.ixdaro.activepivot.core.impl.internal.partitioning;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;
import gnu.trove.map.TIntIntMap;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default {@link IPartitioningSnapshot}. Two snapshots are equal when they hold the same algorithm
 * and the same greatest partition id, so that nodes sharing a partitioning can be grouped.
 */
public final class PartitioningSnapshot implements IPartitioningSnapshot {

	/** The snapshot of something that is not partitioned: a single partition. */
	public static final IPartitioningSnapshot NONE = new PartitioningSnapshot(
			ConstantPartitioning.INSTANCE, ConstantPartitioning.PARTITION_ID, null, Collections.emptyList());

	/** The partitioning algorithm. */
	private final IPartitioning algorithm;
	/** The greatest partition id. */
	private final int maxPartitionId;
	/** The translation from the fields of the sources to the fields of this snapshot, if derived. */
	private final TIntIntMap fieldMapping;
	/** The snapshots this one was derived from. */
	private final List<IPartitioningSnapshot> sources;

	private PartitioningSnapshot(
			final IPartitioning algorithm,
			final int maxPartitionId,
			final TIntIntMap fieldMapping,
			final List<IPartitioningSnapshot> sources) {
		this.algorithm = algorithm;
		this.maxPartitionId = maxPartitionId;
		this.fieldMapping = fieldMapping;
		this.sources = sources;
	}

	/**
	 * Creates the snapshot of a partitioning.
	 *
	 * @param partitioning the partitioning, {@code null} when nothing is partitioned
	 * @param maxPartitionId the greatest partition id
	 * @return the snapshot, {@link #NONE} for a {@code null} partitioning
	 */
	public static IPartitioningSnapshot from(final IPartitioning partitioning, final int maxPartitionId) {
		if (partitioning == null) {
			return NONE;
		}
		return new PartitioningSnapshot(partitioning, maxPartitionId, null, Collections.emptyList());
	}

	/**
	 * Creates the snapshot of a partitioning whose greatest partition id grows: its current value
	 * is taken.
	 *
	 * @param partitioning the partitioning, {@code null} when nothing is partitioned
	 * @param maxPartitionId the greatest partition id, read now
	 * @return the snapshot, {@link #NONE} for a {@code null} partitioning
	 */
	public static IPartitioningSnapshot from(final IPartitioning partitioning, final AtomicInteger maxPartitionId) {
		return from(partitioning, maxPartitionId.get());
	}

	/**
	 * Creates a snapshot derived from another one.
	 *
	 * @param partitioning the derived partitioning
	 * @param fieldMapping the translation of the fields of the source to those of the partitioning
	 * @param source the snapshot it is derived from
	 * @return the snapshot
	 */
	public static IPartitioningSnapshot from(
			final IPartitioning partitioning,
			final TIntIntMap fieldMapping,
			final IPartitioningSnapshot source) {
		return from(partitioning, fieldMapping, Collections.singletonList(source));
	}

	/**
	 * Creates a snapshot derived from several others.
	 *
	 * @param partitioning the derived partitioning
	 * @param fieldMapping the translation of the fields of the sources to those of the partitioning
	 * @param sources the snapshots it is derived from
	 * @return the snapshot, {@link #NONE} for a {@code null} partitioning
	 */
	public static IPartitioningSnapshot from(
			final IPartitioning partitioning,
			final TIntIntMap fieldMapping,
			final Collection<? extends IPartitioningSnapshot> sources) {
		if (partitioning == null) {
			return NONE;
		}
		return new PartitioningSnapshot(
				partitioning,
				partitioning.getMaxPartitionId(),
				fieldMapping,
				List.copyOf(sources));
	}

	@Override
	public IPartitioning getAlgorithm() {
		return algorithm;
	}

	@Override
	public int getMaxPartitionId() {
		return maxPartitionId;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PartitioningSnapshot)) {
			return false;
		}
		final PartitioningSnapshot other = (PartitioningSnapshot) obj;
		return maxPartitionId == other.maxPartitionId && Objects.equals(algorithm, other.algorithm);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(algorithm) + maxPartitionId;
	}

	@Override
	public String toString() {
		if (this == NONE) {
			return "PartitioningSnapshot[NONE]";
		}
		return "PartitioningSnapshot[" + algorithm + ", maxPartitionId=" + maxPartitionId
				+ (fieldMapping == null ? "" : ", mapping=" + fieldMapping)
				+ (sources.isEmpty() ? "" : ", from " + sources.size() + " source(s)") + "]";
	}

}
