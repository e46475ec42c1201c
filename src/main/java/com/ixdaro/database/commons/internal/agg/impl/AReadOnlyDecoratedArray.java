package com.ixdaro.database.commons.internal.agg.impl;

import com.selsaren.chunk.IDecoratedArray;

/**
 * Decorated array computed from the columns of a query result: its values are read, never
 * written, and each value is its decorated value.
 *
 * @param <D> the type of the decorated values
 */
public abstract class AReadOnlyDecoratedArray<D> implements IDecoratedArray<D, Object> {

  @Override
  public void setDecoratedValue(final int offset, final D value) {
    throw new UnsupportedOperationException("The decorated values of " + getClass().getSimpleName() + " are read-only");
  }

  @Override
  public boolean isNull(final int position) {
    return getDecoratedValue(position) == null;
  }

  @Override
  public Object read(final int position) {
    return getDecoratedValue(position);
  }

  @Override
  public boolean readBoolean(final int position) {
    return (Boolean) read(position);
  }

  @Override
  public int readInt(final int position) {
    return ((Number) read(position)).intValue();
  }

  @Override
  public long readLong(final int position) {
    return ((Number) read(position)).longValue();
  }

  @Override
  public double readDouble(final int position) {
    return ((Number) read(position)).doubleValue();
  }

  @Override
  public float readFloat(final int position) {
    return ((Number) read(position)).floatValue();
  }
}
