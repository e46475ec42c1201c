package com.selsaren.chunk;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ObjectArrayCursor;
import com.selsaren.monitoring.memory.IMemoryMonitored;

/**
 * An {@link IArray} that can also be written.
 */
public interface IWritableArray extends IArray, IWritableBuffer, IMemoryMonitored {

	@Override
	default IArrayCursor createArrayCursor() {
		return new ObjectArrayCursor(this);
	}

}
