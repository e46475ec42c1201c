package com.selsaren.memory;

import com.selsaren.pool.ATasksPerNumaNode;

/**
 * Represents a readable multidimensional structure that can be compressed in memory.
 *
 */
public interface ICompressible {

	/**
	 * Compression follows theses rules: - our containers implementations occupy the smallest place
	 * in memory while NOT being optimal query performance-wise - compression only occurs on the
	 * upper 3 or 4 levels, since it is not worth compressing the other which represent less than 1%
	 * of the whole memory footprint. - To reach the best compression ratio, compressed structures
	 * should not be updated afterwards
	 */
	default ATasksPerNumaNode compress(){
		// The no-argument form passes false for force, so it never forces compression. Call
		// compress(true) to force it.
		return compress(false);
	}

	ATasksPerNumaNode compress(boolean force);

}
