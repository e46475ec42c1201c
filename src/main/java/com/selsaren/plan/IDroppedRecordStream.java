package com.selsaren.plan;

import java.util.List;

/**
 * A stream of the records of dropped partitions.
 */
public interface IDroppedRecordStream extends IRecordStream {

	/**
	 * @return the fields of the conditions that dropped the partitions, one array per condition
	 */
	List<int[]> getDropConditionFields();

}
