package com.selsaren.chunk;

import com.selsaren.vector.IReleasableVector;

import java.util.function.IntPredicate;

/**
 * A chunk whose vectors can be collected, to release the memory of the vectors of free rows.
 *
 * @param <K> the type of the values
 */
public interface ICanCollectVectors<K> extends IChunk<K> {

	/**
	 * @return whether this chunk can collect its vectors
	 */
	default boolean canCollectVectors() {
		return true;
	}

	/**
	 * Collects the vectors of the rows not matching a predicate. The values of the chunk must be
	 * {@link IReleasableVector}s.
	 *
	 * @param notPredicate the predicate of the rows whose vectors are kept
	 * @param rowMapping the mapping of rows to positions, null for the identity
	 * @param maxRowId the number of rows to look at
	 */
	default void collectVectors(IntPredicate notPredicate, IRowMapping rowMapping, int maxRowId) {
		for (int row = 0; row < maxRowId; row++) {
			if (!notPredicate.test(row)) {
				final Object vector = read(rowMapping == null ? row : rowMapping.get(row));
				if (vector != null) {
					((IReleasableVector) vector).collect();
				}
			}
		}
	}

}
