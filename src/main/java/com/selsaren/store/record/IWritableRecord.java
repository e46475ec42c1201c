package com.selsaren.store.record;

import com.selsaren.chunk.IArrayWriter;
import com.selsaren.monitoring.memory.IMemoryMonitored;

/**
 * Decoratable records interface.
 */
public interface IWritableRecord extends IRecord, IArrayWriter, IMemoryMonitored {

}
