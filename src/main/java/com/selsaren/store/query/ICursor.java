package com.selsaren.store.query;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Iterator;

/**
 * A cursor is an iterator-type object over database records. It is intended to be returned as the
 * result of executing a query. It contains a set of records that match the query conditions.
 *
 * <p>A cursor can be in one of two states:
 *
 * <ul>
 *   <li>Open, during which the cursor can be interrogated about its content.
 *   <li>Closed, during which the cursor is no longer valid, and any attempt to access its contents
 *       will throw an error.
 * </ul>
 *
 * <p>Cursors are initially open, and must be closed explicitly to free up any resources they hold
 * on the database. Cursors may be used in try-with-resource blocks to guarantee that they are
 * closed once they have finished executing.
 *
 * <p>A cursor can only be deemed fully consumed once the {@link #next()} method has returned {@code
 * false}.
 *
 * <p>Valid transitions are:
 *
 * <pre>
 *        -------------------------------------
 *        v                                   ^
 * next() => hasNext() => transfer() => close()
 *        ^                    !
 *        !                    v
 *        ------------------rewind()
 * </pre>
 */
public interface ICursor extends Iterable<IRecordReader>, AutoCloseable {
  /** Value returned by {@link ICursor#getCurrentRow()} when the cursor is not started yet. */
  int NOT_STARTED = -1;

  /**
   * Informs the caller whether the cursor has a next row available.
   *
   * @return True iff there is content available to be read by a {@link #getRecord() call to
   *     getRecord}, and a following call to {@link #next() next} would succeed.
   * @deprecated Use {@link #next()} instead as it combines checking for next and actually reading
   *     it (similarly to {@link java.util.Iterator Iterator}{@code .next()} )
   */
  @Deprecated(since="6.0.0", forRemoval = true)
  @DeprecatedApi(forRemoval="6.1.0")
  boolean hasNext();

  /**
   * Returns true when there is a next row available (i.e., when invoking {@link #getRecord}
   * immediately afterwards returns non-null content), and switches the cursor state to the next
   * row. Returns false when there is no more content, such as when no records matched the query.
   *
   * @return {@code true} if the cursor moved to a next row, {@code false} if there are no more rows
   *     available in this cursor.
   */
  boolean next();

  /**
   * Resets the cursor for further use.
   *
   * @deprecated Cursors are thread safe and once closed no longer available.
   *     <p>Iterable can be created twice.
   */
  @Deprecated(since="6.0.0", forRemoval=true)
  @DeprecatedApi(forRemoval="6.1.0")
  void rewind();

  /**
   * Returns the current row on which the cursor points, or {@link #NOT_STARTED} if it was closed,
   * or if no call to {@link #next()} has been issued yet.
   *
   * @return Current row of the cursor
   */
  int getCurrentRow();

  /**
   * Returns the format of this cursor.
   *
   * @return Format associated to this cursor
   */
  IRecordFormat getRecordFormat();

  /**
   * Returns the record associated to the row on which the cursor is pointing.
   *
   * @return Record associated to this cursor
   */
  IRecordReader getRecord();

  /**
   * Transfers records associated to cursor rows to an output record block.
   * Each {@link IRecordReader} in the output record block will be associated to a row of the
   * cursor.
   *
   * @param record Output record block in which records must be written
   * @param fieldIndices Indices of the fields of the record that must be written
   * @param maxCount Maximum number of rows to write
   *
   * @return Number of written rows
   */
  int transfer(
      final IWritableRecordBlock<? extends IRecordReader> record,
      final int[] fieldIndices,
      final int maxCount);

  /**
   * Exposes the rows as IRecordReader instances so a cursor can be used in a for-each loop.
   * Iterating does not close the cursor: close() must still be called, typically through
   * try-with-resources, because the cursor holds database resources until then. The completion
   * runner contract also expects an iterator obtained here to be consumed to its end.
   */
  @Override
  Iterator<IRecordReader> iterator();

  /**
   * Closes the cursor and frees up all the associated database resources.
   */
  @Override
  void close();
}
