package com.selsaren.store.query;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.record.IRecordFormat;

/**
 * Creates cursors to query partitions of a datastore.
 */
public interface ICursorFactory {
  /**
   * Creates a new {@link ICursor} from a given datastore view and a partition bitmap filter.
   *
   * @param view Datastore view
   * @param store Name of the store
   * @param partition Identifier of the partition
   * @param rowBitmap Row bitmap used to filter the content of the partition
   *
   * @return The created cursor over the result
   */
  ICursor createCursor(IDatastoreView view, String store, int partition, IBitmap rowBitmap);

  /**
   * Creates a new {@link ICursor} from a given datastore view over all the elements of a partition.
   *
   * @param view Datastore view
   * @param store Name of the store
   * @param partition Identifier of the partition to create the cursor on
   *
   * @return The created cursor over the result
   */
  ICursor createAllRowsCursor(IDatastoreView view, String store, int partition);

  /**
   * Creates a new empty {@link ICursor}.
   *
   * @return The created cursor over an empty result
   */
  ICursor createEmptyCursor();

  /**
   * Returns the format of the cursors created by this result factory.
   *
   * @return Format of the cursors created by this result factory
   */
  IRecordFormat getResultFormat();
}
