package com.selsaren.store.impl.arrays;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ObjectArrayCursor;
import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.chunk.IWritableArray;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.IRecordSet;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.impl.SingleRowWritableRecordBlock;

/** Array that can make a copy of some of the arrays values before any modification if required. */
public class MarkedPositionsProxyWritableArray implements IWritableArray {
  /**
   * Null until setUnderlyingCopy or setUnderlyingNonCopy is called, so any read or write before
   * that throws NullPointerException.
   */
  protected IWritableArray underlying;

  /** Boolean to know if a copy of the marked positions must be done when a marked position is encountered */
  protected boolean copyOldValue;

  /**
   * Row for which we want to store the old values for the marked positions if copyOldValue is true.
   */
  protected int row;

  /** Record block associated to the old values holder record. */
  final SingleRowWritableRecordBlock previousValuesHolderRecordBlock;

  /** Record set holding the current values of the marked positions */
  protected final IRecordSet records;

  /** Positions to copy before any modification */
  protected final int[] indexesToCopy;

  /** Map to quickly know if a position must be dealt with in the {@link MarkedPositionsProxyWritableArray#write} call. */
  protected final Bitmap markedPositions;

  /** Boolean to know if we went through the marked positions once in a row. */
  protected boolean wentThroughMarkedPositions;

  /** Simple constructor */
  public MarkedPositionsProxyWritableArray(IRecordSet records, final int[] markedPositionsArray) {
    this.records = records;
    // The holder uses the same record format as records, so field positions mean the same thing in
    // both.
    this.previousValuesHolderRecordBlock = new SingleRowWritableRecordBlock(records.getRecordFormat());
    // Capacity follows the field count; each marked position must be a valid field index of that
    // format.
    this.markedPositions = new Bitmap(Bitmap.computeTargetCapacity(records.getRecordFormat().getFieldCount()));
    for (int fieldToMark : markedPositionsArray) {
      this.markedPositions.set(fieldToMark);
    }
    // Copying starts enabled, but row stays 0 until setUnderlyingCopy sets it.
    this.copyOldValue = true;
    // The same array is used as both the source and the destination field list of the copy, so
    // marked fields land at their own positions in the holder.
    this.indexesToCopy = markedPositionsArray;
  }

  /**
   * Checks if the call to the write(position, value) implies an update of the marked position values. If that's the
   * case, copy the old values of the marked positions
   *
   * @param position position to check
   */
  public void checkForUpdates(int position) {
    // Only the first write to any marked position copies; later writes see the flag set, so the
    // holder keeps the values from before the first change. Every writer calls this before
    // delegating, so the copy is taken before the underlying write runs.
    if (!this.wentThroughMarkedPositions && this.markedPositions.get(position)) {
      this.wentThroughMarkedPositions = true;
      if (this.copyOldValue) {
        // Copies one row, the marked fields of this.row, into the single-row holder, overwriting
        // any earlier copy.
        records.transfer(new int[] { this.row }, this.indexesToCopy, previousValuesHolderRecordBlock, indexesToCopy, 1);
      }
    }
  }

  @Override
  public void writeLong(int position, long value) {
    this.checkForUpdates(position);
    underlying.writeLong(position, value);
  }

  @Override
  public void writeInt(int position, int value) {
    this.checkForUpdates(position);
    underlying.writeInt(position, value);
  }

  @Override
  public void writeFloat(int position, float value) {
    this.checkForUpdates(position);
    underlying.writeFloat(position, value);
  }

  @Override
  public void writeDouble(int position, double value) {
    this.checkForUpdates(position);
    underlying.writeDouble(position, value);
  }

  @Override
  public void writeBoolean(int position, boolean value) {
    this.checkForUpdates(position);
    underlying.writeBoolean(position, value);
  }

  @Override
  public void write(int position, Object value) {
    this.checkForUpdates(position);
    underlying.write(position, value);
  }

  @Override
  public void addLong(int position, long addedValue) {
    // Additions count as modifications, so they also trigger the copy.
    this.checkForUpdates(position);
    underlying.addLong(position, addedValue);
  }

  @Override
  public void addInt(int position, int addedValue) {
    this.checkForUpdates(position);
    underlying.addInt(position, addedValue);
  }

  @Override
  public void addFloat(int position, float addedValue) {
    this.checkForUpdates(position);
    underlying.addFloat(position, addedValue);
  }

  @Override
  public void addDouble(int position, double addedValue) {
    this.checkForUpdates(position);
    underlying.addDouble(position, addedValue);
  }

  @Override
  public long readLong(int position) {
    return underlying.readLong(position);
  }

  @Override
  public int readInt(int position) {
    return underlying.readInt(position);
  }

  @Override
  public float readFloat(int position) {
    return underlying.readFloat(position);
  }

  @Override
  public double readDouble(int position) {
    return underlying.readDouble(position);
  }

  @Override
  public boolean readBoolean(int position) {
    return underlying.readBoolean(position);
  }

  @Override
  public Object read(int position) {
    return underlying.read(position);
  }

  @Override
  public boolean isNull(int position) {
    return underlying.isNull(position);
  }

  /**
   * @return True if the wrapped {@link IWritableArray} was used to write on one of the marked positions since it was
   * last set as {@link MarkedPositionsProxyWritableArray#underlying}.
   */
  public boolean hasModifiedMarkedPositions() {
    // Set by any write to a marked position, even when copying is disabled.
    return this.wentThroughMarkedPositions;
  }

  /**
   * @param underlying {@link MarkedPositionsProxyWritableArray#underlying} to set along with copy of the old marked
   *                   positions values being true.
   * @param row row in {@link MarkedPositionsProxyWritableArray#records} whose old marked values are copied
   */
  public void setUnderlyingCopy(final IWritableArray underlying, int row) {
    this.underlying = underlying;
    // Resetting the flag makes the next marked write copy again, this time for the new row.
    this.wentThroughMarkedPositions = false;
    this.row = row;
    this.copyOldValue = true;
  }

  /**
   * @param underlying {@link MarkedPositionsProxyWritableArray#underlying} to set along with copy of the old marked
   *                   positions values being false.
   */
  public void setUnderlyingNonCopy(final IWritableArray underlying) {
    this.underlying = underlying;
    this.wentThroughMarkedPositions = false;
    // No copy is made, so the holder keeps whatever the last copying session stored.
    this.copyOldValue = false;
  }

  @Override
  public IArrayCursor createArrayCursor() {
    return new ObjectArrayCursor(this);
  }

  public IRecord getOldMarkedValuesRecord() {
    // The holder is reused, so the returned record reflects only the most recent copy.
    return this.previousValuesHolderRecordBlock.getRecord();
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    // Reports the underlying array and the holder record; the underlying must be set first.
    return new DefaultMemoryStatistic.Builder()
        .withChild(this.underlying.getMemoryStatistic())
        .withChild(this.previousValuesHolderRecordBlock.getRecord().getMemoryStatistic())
        .withCreatorClasses(this.getClass())
        .build();
  }
}
