package com.ixdaro.records.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.impl.RecordArrayCursor;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordReader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This util class takes an
 * {@link ICursor} argument and outputs a
 * {@link RecordArrayCursor} where it removes duplicates.
 */
public class CursorUtil {

  private CursorUtil() {
  }

  /**
   * From a cursor, creates an object storing all distinct records from the cursor
   *
   * @param cursor the cursor to dedup
   * @return the cursor with zero duplicates
   */
  public static RecordArrayCursor toDistinctRecordArrayCursor(ICursor cursor) {

    // List equality and hashing go by elements, so two records with equal field values collide
    // here even when they are distinct reader objects.
    Set<List<Object>> comparableRecords = new HashSet<>();
    List<IRecord> records = new ArrayList<>();

    while (cursor.next()) {
      final IRecordReader recordReader = cursor.getRecord();

      final List<Object> rawRecord =
          recordReader.toList(); // List<Object> is hashable

      final boolean newRecord =
          comparableRecords.add(rawRecord); // so Set.add will return false if a duplicate is added

      // Only the first occurrence of each value list is kept, and records stay in the order they
      // first appeared.
      if (newRecord) {
        // The current record is not in the set
        records.add(cursor.getRecordFormat().newRecord(rawRecord.toArray(new Object[] {})));
      }
    }

    // An empty cursor yields an empty cursor with the same format.
    return new RecordArrayCursor(cursor.getRecordFormat(), records.toArray(new IRecord[] {}));
  }
}
