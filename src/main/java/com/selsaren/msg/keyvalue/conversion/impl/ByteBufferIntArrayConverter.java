/*
 * Converts int arrays to and from byte buffers in native byte order, taking write buffers from the
 * injected pool.
 */
package com.selsaren.msg.keyvalue.conversion.impl;

import com.selsaren.msg.keyvalue.IKeyValueBufferPool;
import com.selsaren.msg.keyvalue.conversion.IByteBufferConverter;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

@QuartetExtendedPluginValue(intf = IByteBufferConverter.class, key = "BB_IntArrayConverter")
public class ByteBufferIntArrayConverter implements IByteBufferConverter<int[]> {
	private static final long serialVersionUID = 3078621552158716161L;

	public static final String PLUGIN_KEY = "BB_IntArrayConverter";

	protected IKeyValueBufferPool bufferPool;

	public ByteBufferIntArrayConverter(IKeyValueBufferPool bufferPool) {
		this.bufferPool = bufferPool;
	}

	@Override
	public int[] convertFromByteBuffer(ByteBuffer bb) {
		// Native order here must match the order used when writing; the 4-byte view over the
		// remaining bytes sizes the array, e.g. 12 bytes give 3 ints.
		IntBuffer buffer = bb.order(ByteOrder.nativeOrder()).asIntBuffer();
		int[] intArray = new int[buffer.remaining()];
		buffer.get(intArray);
		return intArray;
	}

	@Override
	public ByteBuffer convertToByteBuffer(int[] input) {
		final ByteBuffer bb = bufferPool.acquireBuffer(input.length * Integer.BYTES);
		// A pooled buffer may keep an old position and limit, so clear comes before writing and
		// flip afterwards marks exactly the written bytes.
		bb.clear();
		bb.order(ByteOrder.nativeOrder());
		for (int i : input) {
			bb.putInt(i);
		}
		bb.flip();
		return bb;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

}
