package com.selsaren.store.query;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.store.record.IRecordReader;

/**
 * Interface used to apply a different depth of granularity on the records. By default, records can
 * only flat. When using a record matcher on a record that is not flat, each matcher can return a
 * different list of flat records corresponding to the record.
 *
 *
 */
@Deprecated(forRemoval=true, since="6.0.4")
@DeprecatedApi(forRemoval = "6.1.0", rationale = "Unused interface considered as internal, deprecated as part of the datastore module cleaning")
public interface IRecordMatcher {

  /**
   * Gives the matcher a reference on the record that this matcher will be used with. If no
   * subsequent operations aims at manipulating the object returned by {@link #getFlattenRecord()},
   * it is fine.
   *
   * @param recordReader a reference on the record viewer.
   */
  void setRecord(IRecordReader recordReader);

  /**
   * Returns the flatten result returned after providing the record to match using {@link
   * #setRecord(IRecordReader)}.
   *
   * @return the result of the matcher, flattened.
   */
  IRecordReader getFlattenRecord();

  /**
   * Returns the partition ID of the query.
   *
   * @return the partition id
   */
  int getPartitionId();
}
