/*
 * Committed, read-only integer array version that also supports version-tree rewriting and memory
 * monitoring.
 */
package com.selsaren.index;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;

public interface IIntegerArrayVersion
		extends IIntegerArray, IVersion, IDatabaseVersionTreeRewriting, IMemoryMonitored {

}
