/*
 * Converts double arrays to and from byte buffers in native byte order, writing into buffers taken
 * from the injected pool that the caller later hands back.
 */
package com.selsaren.msg.keyvalue.conversion.impl;

import com.selsaren.msg.keyvalue.IKeyValueBufferPool;
import com.selsaren.msg.keyvalue.conversion.IByteBufferConverter;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

@QuartetExtendedPluginValue(intf = IByteBufferConverter.class, key = "BB_DoubleArrayConverter")
public class ByteBufferDoubleArrayConverter implements IByteBufferConverter<double[]> {
	private static final long serialVersionUID = 3078621552158716161L;

	public static final String PLUGIN_KEY = "BB_DoubleArrayConverter";

	protected IKeyValueBufferPool bufferPool;

	public ByteBufferDoubleArrayConverter(IKeyValueBufferPool bufferPool) {
		this.bufferPool = bufferPool;
	}

	@Override
	public double[] convertFromByteBuffer(ByteBuffer bb) {
		// Sets bb to native order to match convertToByteBuffer; the double view covers position to
		// limit, so 20 remaining bytes give 2 doubles, and bb's own position is left unmoved.
		DoubleBuffer buffer = bb.order(ByteOrder.nativeOrder()).asDoubleBuffer();
		double[] doubleArray = new double[buffer.remaining()];
		buffer.get(doubleArray);
		return doubleArray;
	}

	@Override
	public ByteBuffer convertToByteBuffer(double[] input) {
		// Asks the pool for 8 bytes per element, e.g. 3 doubles need 24; clear then resets any old
		// position and limit left on a reused buffer.
		final ByteBuffer bb = bufferPool.acquireBuffer(input.length * Double.BYTES);
		bb.clear();
		bb.order(ByteOrder.nativeOrder());
		for (double d : input) {
			bb.putDouble(d);
		}
		bb.flip();
		return bb;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

}
