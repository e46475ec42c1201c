/*
 * Converts long arrays to and from native-order byte buffers, drawing write buffers from the
 * injected pool.
 */
package com.selsaren.msg.keyvalue.conversion.impl;

import com.selsaren.msg.keyvalue.IKeyValueBufferPool;
import com.selsaren.msg.keyvalue.conversion.IByteBufferConverter;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;

@QuartetExtendedPluginValue(intf = IByteBufferConverter.class, key = "BB_LongArrayConverter")
public class ByteBufferLongArrayConverter implements IByteBufferConverter<long[]> {
	private static final long serialVersionUID = 3078621552158716161L;

	public static final String PLUGIN_KEY = "BB_LongArrayConverter";

	protected IKeyValueBufferPool bufferPool;

	public ByteBufferLongArrayConverter(IKeyValueBufferPool bufferPool) {
		this.bufferPool = bufferPool;
	}

	@Override
	public long[] convertFromByteBuffer(ByteBuffer bb) {
		// The long view reads bb's remaining bytes 8 at a time, dropping a trailing partial group,
		// so 17 bytes give 2 longs; bb's position is not advanced.
		LongBuffer buffer = bb.order(ByteOrder.nativeOrder()).asLongBuffer();
		long[] longArray = new long[buffer.remaining()];
		buffer.get(longArray);
		return longArray;
	}

	@Override
	public ByteBuffer convertToByteBuffer(long[] input) {
		// Requests 8 bytes per element, e.g. 4 longs need 32; after the writes, flip exposes just
		// those written bytes to the reader.
		final ByteBuffer bb = bufferPool.acquireBuffer(input.length * Long.BYTES);
		bb.clear();
		bb.order(ByteOrder.nativeOrder());
		for (long l : input) {
			bb.putLong(l);
		}
		bb.flip();
		return bb;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

}
