/*
 * Represents one version of a record set as an epoch over a shared base plus a fixed record count.
 * Every row-level read goes through exists, so rows outside this version yield null instead of
 * base data. Bulk transfer goes straight to the base, and row existence is checked only when
 * assertions are enabled.
 */
package com.selsaren.store.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ABasedVersion;
import com.selsaren.store.IInternalRecordSetVersion;
import com.selsaren.store.IRecordSetBase;
import com.selsaren.store.IRecordSetTransaction;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * Base implementation of {@link IInternalRecordSetVersion}.
 *
 * @param <V> version type.
 * @param <B> base type.
 */
public abstract class ARecordSetVersion<
    V extends ARecordSetVersion<V, B, T>,
    B extends IRecordSetBase,
    T extends IRecordSetTransaction>
  extends ABasedVersion<V, B, T>
  implements IInternalRecordSetVersion {

  /** Number of records the entry has. */
  protected final int size;

  protected ARecordSetVersion(final B base, final int size, final IEpoch epoch) {
    super(epoch, base);
    this.size = size;
  }

  @Override
  public int size() {
    return this.size;
  }

  /**
   * Returns true or throws, so it can sit inside an assert. Only the first nbHits entries are
   * checked and Integer.MAX_VALUE entries are skipped; for example, rows {4, MAX_VALUE, 9} with
   * nbHits 2 checks only row 4.
   */
  public boolean checkExist(final int[] rows, final int nbHits) {
    for (int i = 0; i < nbHits; i++) {
      final int row = rows[i];
      if (row != Integer.MAX_VALUE && !exists(row)) {
        throw new IllegalArgumentException(
          "Row " + row + " (at index " + i + ") does not exist in this version " + this);
      }
    }
    return true;
  }

  @Override
  public IRecordReader read(final int row) {
    // Null, not an empty reader, marks a row absent from this version.
    return this.exists(row) ? this.base.read(row) : null;
  }

  @Override
  public int[] readDictionarizedFields(final int row, final int[] fieldIndexes) {
    return this.exists(row) ? this.base.readDictionarizedFields(row, fieldIndexes) : null;
  }

  @Override
  public void transfer(
    final int[] fromRows,
    final int[] fromFields,
    final IWritableRecordBlock<?> toRecords,
    final int[] toFields,
    final int nbHits) {
    assert checkExist(fromRows, nbHits);
    this.base.transfer(fromRows, fromFields, toRecords, toFields, nbHits);
  }

  @Override
  public String toString() {
    return "Version (" + this.epoch.toHumanString() + ") of " + this.base;
  }
}
