package com.selsaren.bitmap;

/**
 * Primitive int iterator, so values are not boxed. It adds peek() for lookahead and rewind() to
 * restart.
 */
public interface IIntIterator {
	
	/**
	 * @return whether the stream has more elements
	 */
	boolean hasNext();

	/**
	 * Returns the next element in the stream, and increases the read pointer
	 * 
	 * @return next element in the stream
	 */
	int next();

	/**
	 * Returns the next element in the stream, but does not move the read pointer. So the next call to peek or next will return
	 * the peeked value.
	 * 
	 * @return next element of the stream
	 */
	int peek();

	/**
	 * Brings back the stream to the beginning, so next next() will give the first element of the stream
	 */
	void rewind();

}
