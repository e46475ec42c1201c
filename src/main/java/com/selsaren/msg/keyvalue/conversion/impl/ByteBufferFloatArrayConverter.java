/*
 * Converts float arrays to and from native-order byte buffers, with write buffers drawn from the
 * injected pool; the caller returns them through the pool's release method.
 */
package com.selsaren.msg.keyvalue.conversion.impl;

import com.selsaren.msg.keyvalue.IKeyValueBufferPool;
import com.selsaren.msg.keyvalue.conversion.IByteBufferConverter;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

@QuartetExtendedPluginValue(intf = IByteBufferConverter.class, key = "BB_FloatArrayConverter")
public class ByteBufferFloatArrayConverter implements IByteBufferConverter<float[]> {
	private static final long serialVersionUID = 3078621552158716161L;

	public static final String PLUGIN_KEY = "BB_FloatArrayConverter";

	protected IKeyValueBufferPool bufferPool;

	public ByteBufferFloatArrayConverter(IKeyValueBufferPool bufferPool) {
		this.bufferPool = bufferPool;
	}

	@Override
	public float[] convertFromByteBuffer(ByteBuffer bb) {
		// Reads from bb's position to its limit in 4-byte steps, so 10 remaining bytes give 2
		// floats with the last 2 bytes ignored; bb's own position stays put.
		FloatBuffer buffer = bb.order(ByteOrder.nativeOrder()).asFloatBuffer();
		float[] floatArray = new float[buffer.remaining()];
		buffer.get(floatArray);
		return floatArray;
	}

	@Override
	public ByteBuffer convertToByteBuffer(float[] input) {
		final ByteBuffer bb = bufferPool.acquireBuffer(input.length * Float.BYTES);
		bb.clear();
		bb.order(ByteOrder.nativeOrder());
		for (float d : input) {
			bb.putFloat(d);
		}
		// Flip sets the limit to the bytes written and the position to zero, e.g. 3 floats leave
		// 12 bytes remaining.
		bb.flip();
		return bb;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

}
