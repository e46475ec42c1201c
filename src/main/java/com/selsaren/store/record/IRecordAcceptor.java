package com.selsaren.store.record;

import com.selsaren.chunk.IArrayWriter;

/**
 * transferStarted receives -1 when the field count is unknown. transferComplete closes each
 * transfer.
 */
public interface IRecordAcceptor extends IArrayWriter {

	/**
	 * Called at the beginning of a transfer.
	 *
	 * @param length the number of fields that will be transfered, -1 if not known.
	 */
	void transferStarted(int length);

	/**
	 * Called at the end of a transfer.
	 */
	void transferComplete();

}
