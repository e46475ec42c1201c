package com.selsaren.chunk;

/**
 * Integer chunk whose slots can be read, written and swapped safely across threads.
 */
public interface IConcurrentChunkInteger extends IChunkInteger {

	/**
	 * Write a value using a volatile writer
	 * @param offset
	 * @param value
	 */
	void writeIntVolatile(int offset, int value);
	
	/**
	 * Read a value using a volatile reader
	 * @param offset
	 * @return
	 */
	int readIntVolatile(int offset);

	/**
	 * Atomic compare and set of value.
	 * @param offset
	 * @param expected
	 * @param update
	 * @return
	 */
	boolean compareAndSet(int offset, int expected, int update);

}
