package com.selsaren.store.query.plan;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.record.ISingleFieldRecordProcedure;

import java.util.Set;

/**
 * Interface implemented by all record matching procedure factories.
 */
public interface IRecordMatchProcedureFactory {

	/**
	 * @param rows rows to filter
	 * @param values values to find in the result
	 *
	 * @return new procedure
	 */
	ISingleFieldRecordProcedure createProcedure(IBitmap rows, Set<Object> values);
}
