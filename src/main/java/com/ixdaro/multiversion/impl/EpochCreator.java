package com.ixdaro.multiversion.impl;

import com.ixdaro.time.ITimeSupplier;
import com.ixdaro.time.impl.SystemTimeSupplier;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.impl.Epoch;

import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link IEpochCreator} using a {@link ITimeSupplier} to timestamp the new {@link IEpoch}.
 *
 * If all created epochs share the same branch, this implementation will guarantee that epoch ids
 * are monotonically increasing.
 *
 *
 */
public class EpochCreator implements IEpochCreator {

  private final ITimeSupplier timestampSupplier;

  /**
   * Starts at 0, so the first epoch gets id 1.
   */
  private final AtomicLong nextEpochId = new AtomicLong(0L);

  /**
   * Creates an {@link EpochCreator} using system time.
   *
   * @return The created {@link EpochCreator}.
   */
  public static EpochCreator withSystemTime() {
    return create(SystemTimeSupplier.INSTANCE);
  }

  /**
   * Creates an {@link EpochCreator}.
   *
   * @param supplier The supplier used to timestamp the epochs.
   * @return The created {@link EpochCreator}.
   */
  public static EpochCreator create(final ITimeSupplier supplier) {
    return new EpochCreator(supplier);
  }

  public EpochCreator(ITimeSupplier timestampSupplier) {
    this.timestampSupplier = timestampSupplier;
  }

  @Override
  public IEpoch createNewEpoch(final String branch, final boolean shadow) {
    // All branches share one counter, so ids are unique and increase in call order. The timestamp
    // is read after the id, so concurrent calls can get timestamps in a different order from their
    // ids.
    final long epoch = nextEpochId.incrementAndGet();
    final long timestamp = timestampSupplier.currentTimeMillis();
    return new Epoch(epoch, branch, shadow, timestamp);
  }
}
