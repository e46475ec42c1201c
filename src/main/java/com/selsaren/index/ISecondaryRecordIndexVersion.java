package com.selsaren.index;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;

/**
 * Committed secondary index version. getDictionary returns null whenever hasDictionary is false.
 */
public interface ISecondaryRecordIndexVersion extends IVersion, ISecondaryRecordIndex, IMemoryMonitored {

	/**
	 * @return true if the index has a dictionary, false otherwise.
	 */
	boolean hasDictionary();
	
	/**
	 * @return the dictionary if any, null otherwise
	 */
	IWritableDictionary<?> getDictionary();

}
