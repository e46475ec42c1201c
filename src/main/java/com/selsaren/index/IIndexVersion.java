/*
 * Committed, read-only index version whose memory use can be monitored.
 */
package com.selsaren.index;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;

public interface IIndexVersion extends IIndex, IVersion, IMemoryMonitored {
}
