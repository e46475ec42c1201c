package com.selsaren.vector;

/**
 * A vector whose elements are a range of a block of memory shared with other vectors.
 *
 * @param <B> the type of the block
 */
public interface IBlockVector<B> extends IVector {

	/**
	 * @return the block holding the elements
	 */
	B getBlock();

	/**
	 * @return the index in the block of the first element
	 */
	long getPosition();

	/**
	 * @return the block holding the elements, read with volatile semantics
	 */
	B getBlockVolatile();

	/**
	 * @return the index in the block of the first element, read with volatile semantics
	 */
	long getPositionVolatile();

	/**
	 * Checks that elements {@code [index, index + length)} are in this vector.
	 *
	 * @param index the first element
	 * @param length the number of elements
	 * @return the first element
	 * @throws IndexOutOfBoundsException when they are not
	 */
	default int checkIndex(final int index, final int length) {
		if (index < 0 || length > size() - index) {
			throw new IndexOutOfBoundsException(
					"Cannot access between index " + index + " and " + (index + length) + " in a vector of size " + size());
		}
		return index;
	}

}
