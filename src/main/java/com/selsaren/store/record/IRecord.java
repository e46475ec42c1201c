package com.selsaren.store.record;

/**
 * Decoratable record interface.
 *
 *
 */
public interface IRecord extends IRecordReader {

}
