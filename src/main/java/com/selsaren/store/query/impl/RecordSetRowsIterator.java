package com.selsaren.store.query.impl;

import com.selsaren.store.IRecordSetView;
import com.selsaren.store.query.IRowsIterator;

/**
 * Rows iterator over a record set.
 *
 */
public class RecordSetRowsIterator implements IRowsIterator {

  /** Records view. */
  protected final IRecordSetView records;

  /** Number of rows. -1 if unknown. */
  protected int numRows = -1;

  /** Next row identifier. */
  protected int nextRowId;

  /**
   * Constructor.
   *
   * @param records The records to iterate over.
   */
  public RecordSetRowsIterator(final IRecordSetView records) {
    this.records = records;
    // Rewinding in the constructor places nextRowId on the first valid row, or -1 if there is
    // none.
    rewind();
  }

  /**
   * Computes the next record id after the provided one.
   *
   * @param row Current row id.
   * @return Next row id.
   */
  protected int computeNextRow(int row) {
    // Searching from row + 1 means the current row is never returned again.
    return this.records.getNextValidRow(row + 1);
  }

  /**
   * Computes the previous record id before the provided one.
   *
   * @param row Current row id.
   * @return Previous row id.
   */
  protected int computePreviousRow(int row) {
    return this.records.getPreviousValidRow(row - 1);
  }

  @Override
  public boolean hasNextRow() {
    // -1 from the record set means no valid row is left.
    return this.nextRowId != -1;
  }

  @Override
  public int nextRow() {
    final int rowId = this.nextRowId;
    this.nextRowId = computeNextRow(rowId);
    return rowId;
  }

  @Override
  public void rewind() {
    // Passing -1 starts the search at row 0.
    this.nextRowId = computeNextRow(-1);
  }

  @Override
  public int size() {
    // The full count is computed once and cached. Rewinding does not clear it.
    if (this.numRows == -1) {
      this.numRows = this.records.computeNumValidRows();
    }
    return this.numRows;
  }

  @Override
  public int size(int limit) {
    // If size is already known, return it.
    if (this.numRows != -1) {
      // A limit of 0 or less means no limit. Example: 12 known rows with limit 5 gives 5, and with
      // limit 0 gives 12. A count done with a limit is not cached.
      return limit > 0 ? Math.min(limit, this.numRows) : this.numRows;
    }
    // Otherwise let the record set count the valid rows, up to the limit.
    return this.records.computeNumValidRowsWithLimit(limit);
  }
}
