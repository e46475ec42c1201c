package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;

/**
 * A reader exposing, at one position, the value produced by an {@link ITransformProcedure} from
 * the underlying values of a point, instead of the underlying values themselves.
 */
public interface ITransformedReader extends IArrayReader {

	/**
	 * Computes the transformed value of a position, which the read methods then return for this
	 * position.
	 *
	 * @param position the position
	 * @param pointReader the reader of the point of the position
	 * @param underlyingValues the underlying values of the point
	 * @return {@code false} if the transformation gives nothing to aggregate
	 */
	boolean setTransformedValue(int position, IPointLocationReader pointReader, IRecordReader underlyingValues);

}
