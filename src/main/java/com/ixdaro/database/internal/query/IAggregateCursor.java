/*
 * Reads aggregate query results as pairs of a point record and its aggregate record, each with its
 * own format, either by stepping with next() and its two readers or by iterating.
 */
package com.ixdaro.database.internal.query;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import java.util.Iterator;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface IAggregateCursor extends Iterable<IAggregateCursor.IAggregatedPointReader>, AutoCloseable {

  IRecordFormat getPointFormat();

  IRecordFormat getAggregateFormat();

  /**
   * Must be called before anything is read from the point or aggregate reader.
   */
  boolean next();

  IRecordReader getPointReader();

  IRecordReader getAggregateReader();

  @Override
  Iterator<IAggregatedPointReader> iterator();

  @Override
  void close();

  interface IAggregatedPointReader {

    IRecordReader getPointReader();

    IRecordReader getAggregateReader();
  }
}
