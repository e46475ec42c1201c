package com.selsaren.store.record;

import com.ixdaro.annotations.DeprecatedApi;

/**
 * Deprecated for removal. processMatches returns false to stop the iteration.
 */
@Deprecated(since = "6.0.4", forRemoval = true)
@DeprecatedApi(forRemoval = "6.1.0", rationale = "Unused interface considered as internal, deprecated as part of the datastore module cleaning")
public interface IFieldMatchRecordProcedure {

	/**
	 * Receive a record.
	 * @param row of the record.
	 * @param record.
	 * @return <code>false</code> to interrupt the iteration, <code>true</code> to continue.
	 */
	public boolean processMatches(int row, IRecordReader record);

}
