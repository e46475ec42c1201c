/*
 * Cursor over a fixed array of records. The position starts before the first record; next moves it
 * forward one step and rewind resets it. getRecord and getCurrentRow fail until next has moved the
 * cursor onto a record. transfer copies the remaining records into a writable block in bulk and
 * moves the cursor past them.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * Implementation of ICursor over an array of IRecord.
 *
 */
public class RecordArrayCursor extends ACursor {

  /** The format of the records. */
  protected final IRecordFormat recordFormat;

  /** The records. */
  protected final IRecord[] records;

  /** The current position in the array. */
  protected int position;

  /**
   * Constructor.
   *
   * @param recordFormat The format of the records in cursor.
   * @param records The records in cursor.
   */
  public RecordArrayCursor(IRecordFormat recordFormat, IRecord[] records) {
    this.recordFormat = recordFormat;
    this.records = records;
    // -1 means before the first record, and rewind restores this state.
    this.position = -1;
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return this.recordFormat;
  }

  @Override
  public void rewind() {
    this.position = -1;
  }

  @Override
  public boolean hasNext() {
    // For example, with 3 records and position 2, 3 < 3 is false, so the cursor is at its last
    // record.
    return this.position + 1 < this.records.length;
  }

  @Override
  public boolean next() {
    if (this.position + 1 < this.records.length) {
      ++this.position;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int getCurrentRow() {
    ensureNext();
    return this.position;
  }

  @Override
  public IRecordReader getRecord() {
    ensureNext();
    return this.records[this.position];
  }

  /**
   * Only the before-first state is rejected, so a call made after rewind also throws.
   */
  protected void ensureNext() {
    if (this.position == -1) {
      throw new IllegalStateException("next should have been called");
    }
  }

  @Override
  public int transfer(
      IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
      final int[] rowsBuffer,
      final int maxRows) {

    if (records.length == 0) {
      return 0;
    }

    // An identity field mapping is built from the first record's format and used for every record
    // copied.
    int[] fields = new int[records[0].getFormat().getFieldCount()];
    for (int f = 0; f < fields.length; f++) {
      fields[f] = f;
    }

    // For example, 10 records, position 3 and maxRows 4 give min(6, 4) = 4 records.
    final int numToTransfer = Math.min(this.records.length - (this.position + 1), maxRows);
    recordsBuffer.ensureCapacity(numToTransfer);

    for (int i = 0; i < numToTransfer; i++) {
      recordsBuffer.writeStarted(i);
      // The pre-increment moves the cursor onto each copied record, so a later next or transfer
      // carries on after the last one copied.
      recordsBuffer.copy(this.records[++this.position], fields, i, fields);
      rowsBuffer[i] = i;
      recordsBuffer.writeComplete(i);
    }

    return numToTransfer;
  }

  @Override
  public void close() {}
}
