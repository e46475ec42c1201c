package com.selsaren.chunk;

/**
 * A buffer whose values can be read and written in place, such as an aggregation buffer.
 */
public interface IWritableBuffer extends IArrayReader, IArrayWriter {

}
