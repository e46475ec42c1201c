/*
 * Joins writable, byte-backed and writable-array record views into one type.
 */
package com.selsaren.store.record;

import com.selsaren.chunk.IWritableArray;

public interface IWritableByteRecord extends IWritableRecord, IByteRecord, IWritableArray {
}
