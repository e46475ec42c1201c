package com.ixdaro.chunk.helpers.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.ChunkSingleInteger;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

/**
 * Compression of the chunks.
 */
public class ChunkCompressionUtil {

	private ChunkCompressionUtil() {
		// Utility class
	}

	/**
	 * Compresses an integer chunk: when all its kept rows hold the same non null value, it becomes a
	 * {@link ChunkSingleInteger}; otherwise its kept rows are copied into a new chunk of the factory, unless the
	 * rows keep their positions.
	 *
	 * @param chunk the chunk to compress
	 * @param mapping the mapping of the former rows to the new rows
	 * @param arrayMapping pairs of (former row, new row) of the kept rows
	 * @param newChunkSize the size of the compressed chunk
	 * @param defaultChunkCreator the factory of the compressed chunk
	 * @return the compressed chunk, or the chunk itself when it cannot be compressed
	 */
	public static IChunk<Integer> compressChunkInteger(final IChunkInteger chunk, final IRowMapping mapping,
			final int[] arrayMapping, final int newChunkSize, final IChunkFactory<Integer> defaultChunkCreator) {
		if (arrayMapping.length >= 2 && !chunk.isNull(arrayMapping[0])) {
			final int value = chunk.readInt(arrayMapping[0]);
			boolean single = true;
			for (int i = 2; i < arrayMapping.length; i += 2) {
				final int row = arrayMapping[i];
				if (chunk.isNull(row) || chunk.readInt(row) != value) {
					single = false;
					break;
				}
			}
			if (single) {
				return new ChunkSingleInteger(newChunkSize, value);
			}
		}
		if (mapping == IdentityRowMapping.INSTANCE) {
			return chunk;
		}
		return chunk.sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

}
