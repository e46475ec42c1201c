/*
 * Committed unique record index version whose memory use can be monitored and which exposes its
 * dictionary.
 */
package com.selsaren.index;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;

public interface IUniqueRecordIndexVersion extends IVersion, IUniqueRecordIndex, IMemoryMonitored {

	/**
	 * Unlike the secondary index version, there is no hasDictionary method here.
	 */
	IWritableDictionary<?> getDictionary();

}
