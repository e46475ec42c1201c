package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;

/**
 * <p>
 * Special reduction procedure used to aggregate transformed values rather than actual ones. See
 * {@link ITransformProcedure}.
 */
public class ReductionProcedureOnTransformedValues extends AResultReductionProcedure {

	/** Wraps the source reader to hide/override values the reduction visitor should not/replace take into account. */
	protected ITransformedReader readerWithTransformation;

	/**
	 * The aggregator is built for the transformed type, not the measure's own input type, because
	 * it only ever reads values produced by the transform procedure.
	 */
	@SuppressWarnings("unchecked")
	public ReductionProcedureOnTransformedValues(IPointLocationList locationList, final IAggregationFunction function,
			IInterruptor interruptor, ITransformProcedure transformProcedure) {
		super(locationList,
				function,
				//Create an aggregator using the input transformed type
				new int[] { transformProcedure.getTransformedType() }, interruptor);

		readerWithTransformation = new TransformedReader(transformProcedure);
		// This runs after super, which creates the aggregation. The binding reads from the
		// transforming wrapper instead of the raw record reader, so the reduction sees transformed
		// values.
		binding = ((IAggregation) aggregation).bindSource(
				readerWithTransformation,
				resultColumn);

	}

	/**
	 * A row whose transform reports nothing to aggregate is skipped. It still returns true so the
	 * reduction goes on with the next row.
	 */
	@Override
	public boolean execute(IPointLocationReader pointReader, int row, IRecordReader reader) {
		// Compute the transformed value of this row before reducing it
		if (!readerWithTransformation.setTransformedValue(row, pointReader, reader)) {
			// This row has no aggregation to be made,
			// return true to continue normal reduction process.
			return true;
		}

		return super.execute(pointReader, row, reader);
	}

}
