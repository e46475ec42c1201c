package com.syvirel.biz.pivot.cellset;

/**
 * Specialization of {@link ICellSetWriter} with buffered writing capabilities.
 * <p>
 * Buffering is an optimization technique that is helpful when multiple threads write the same
 * measure to different locations.
 * 
 * In order to avoid the costly operation of telling Copper to invalidate the result for a measure in
 * several nodes, {@link ICellSetWriter#write(ILocation, Object)} may simply put the value in a
 * buffer. Only when {@link #flush()} is called, all the values from the buffer (passed via many
 * different instances of {@link IBufferedCellSetWriter}).
 *
 * @see IScopedCellSet#createBufferedCellSetWriter(ILocation, String)
 * 
 *      
 */
public interface IBufferedCellSetWriter extends ICellSetWriter {
	/**
	 * Flush the writer. This updates the Copper representation of the cellset and notifies the
	 * transactional component depending on the datastore implementation (token exchange) for
	 * example.
	 */
	void flush();
}
