package com.selsaren.vector;

/**
 * A vector counting the references held on it, whose memory is released when the last reference is
 * released.
 */
public interface IReleasableVector extends IVector {

	/**
	 * Acquires a reference on this vector.
	 */
	void acquireReference();

	/**
	 * Releases a reference on this vector, releasing its memory with the last one.
	 */
	void releaseReference();

	/**
	 * Marks this vector as collectable: it is no longer stored anywhere, so it drops the reference
	 * of the storage.
	 */
	void collect();

}
