package com.selsaren.store.query;

/**
 * Converts the current row of a cursor. Use in conjunction with {@link
 * ListQueryOptionsBuilders.IBuilderWithCursorConverter#withConverter(ICursorConverter)} to obtain a
 * better formatted result than have to resort to be directly using {@link ICursor#getRecord()} row
 * by row.
 */
@FunctionalInterface
public interface ICursorConverter<T> {
  /**
   * Maps the current row (i.e. the current row of the cursor given as an argument) to an object of
   * the specified type. Should not close the cursor (but the cursor will get be closed when the
   * source {@link Iterable} is closed).
   *
   * @param cursor a cursor, which current iterates over rows before they are converted
   * @return a new object representing current row
   */
  T mapRow(ICursor cursor);
}
