package com.selsaren.store.ref;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;

/**
 * {@link IVersion Version} of an {@link IConcreteReference}.
 */
public interface IConcreteReferenceVersion extends IVersion, IConcreteReference, IMemoryMonitored {
	// Marker interface
}
