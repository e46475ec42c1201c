/*
 * Presents one array of values as a record: every positional read is passed straight to the
 * wrapped array reader, while the format, held separately, decides how many fields transfer
 * copies. The two are not checked against each other, so the array must hold at least as many
 * positions as the format has fields.
 */
package com.ixdaro.records.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.ARecordReader;

/** Reader of record content extracted from an {@link IArrayReader} of the same format. */
public class RecordReaderFromArrayReader extends ARecordReader {
  /** Array to read values from. */
  private final IArrayReader arrayReader;
  /** Record format. */
  private final IRecordFormat recordFormat;

  public RecordReaderFromArrayReader(final IArrayReader arrayReader, IRecordFormat recordFormat) {
    super();
    this.arrayReader = arrayReader;
    this.recordFormat = recordFormat;
  }

  @Override
  public boolean isNull(int position) {
    return this.arrayReader.isNull(position);
  }

  @Override
  public Object read(int position) {
    return this.arrayReader.read(position);
  }

  @Override
  public boolean readBoolean(int position) {
    return this.arrayReader.readBoolean(position);
  }

  @Override
  public int readInt(int position) {
    return this.arrayReader.readInt(position);
  }

  @Override
  public long readLong(int position) {
    return this.arrayReader.readLong(position);
  }

  @Override
  public double readDouble(int position) {
    return this.arrayReader.readDouble(position);
  }

  @Override
  public float readFloat(int position) {
    return this.arrayReader.readFloat(position);
  }

  @Override
  public IRecordFormat getFormat() {
    return this.recordFormat;
  }

  @Override
  public int readHashCode(int fieldIndex) {
    // Hashes the boxed value returned by read, so the field must hold a non-null value here.
    return read(fieldIndex).hashCode();
  }

  @Override
  public void transfer(IRecordAcceptor acceptor) {
    // Copies fields 0 through getFieldCount() - 1 in order through the generic read, so primitive
    // values reach the acceptor boxed.
    for (int i = 0; i < this.recordFormat.getFieldCount(); ++i) {
      acceptor.write(i, read(i));
    }
  }
}
