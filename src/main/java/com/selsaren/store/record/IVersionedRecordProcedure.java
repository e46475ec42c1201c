package com.selsaren.store.record;

/**
 * Only process is abstract. onChunkCompletion is an optional hook, given the id of the chunk just
 * finished.
 */
@FunctionalInterface
public interface IVersionedRecordProcedure {

	/**
	 * Process a versioned record.
	 *
	 * @param rid The row id of the record.
	 * @param record The version read from the record at the row position pointed by the rid.
	 */
	void process(int rid, IVersionedRecordReader record);

	/**
	 * Hook called when processing of records inside a chunk is complete.
	 *
	 * @param chunkId
	 */
	default void onChunkCompletion(int chunkId) {
		// do nothing
	}
}
