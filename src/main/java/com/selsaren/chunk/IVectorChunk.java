package com.selsaren.chunk;

import com.selsaren.vector.IVector;

/**
 * A chunk of vectors.
 */
public interface IVectorChunk extends ICanCollectVectors<IVector>, IVectorArrayWriter {

	/**
	 * Writes a vector at a row.
	 *
	 * @param row the row
	 * @param vector the vector
	 */
	void writeVector(int row, IVector vector);

}
