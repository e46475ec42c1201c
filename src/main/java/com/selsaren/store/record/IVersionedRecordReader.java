/*
 * Record reader that also carries a long version number.
 */
package com.selsaren.store.record;

public interface IVersionedRecordReader extends IRecordReader {

    long getVersion();
}
