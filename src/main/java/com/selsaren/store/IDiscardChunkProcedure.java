package com.selsaren.store;

/**
 * Procedure called when a chunk of a record set is discarded, so that the components built over the
 * same rows can discard their own chunk.
 */
public interface IDiscardChunkProcedure {

	/**
	 * Called when the chunk of the given id is discarded.
	 *
	 * @param chunkId the id of the discarded chunk
	 * @return the action that releases the resources of the discarded chunk, to run once no reader uses it
	 */
	Runnable onChunkDiscarded(int chunkId);

}
