/*
 * Long chunk whose values can be read and written with volatile semantics and changed by atomic
 * compare-and-set at an offset.
 */
package com.selsaren.chunk;

public interface IConcurrentChunkLong extends IChunkLong {

	void writeLongVolatile(int offset, long value);

	long readLongVolatile(int offset);

	boolean compareAndSet(int offset, long expected, long update);

}
