package com.selsaren.store;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;

/**
 * Committed version of a record set.
 */
public interface IRecordSetVersion extends IRecordSetView, IVersion, IMemoryMonitored {
	/**
	 * Base holding the rows this committed version reads.
	 */
	IRecordSetBase getBase();
}
