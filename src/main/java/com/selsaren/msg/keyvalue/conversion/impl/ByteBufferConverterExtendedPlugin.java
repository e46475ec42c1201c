/*
 * Registers five byte buffer converter classes under the IByteBufferConverter interface, each
 * keyed by that converter's PLUGIN_KEY constant and given a readable label, so the classes sit in
 * one extended plugin alongside their descriptions.
 */
package com.selsaren.msg.keyvalue.conversion.impl;

import com.selsaren.msg.keyvalue.conversion.IByteBufferConverter;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;
import com.syvirel.fwk.types.impl.FactoryValue;

@QuartetExtendedPlugin(intf = IByteBufferConverter.class, description = "")
public class ByteBufferConverterExtendedPlugin extends ExtendedPlugin<IByteBufferConverter<?>> {
	public ByteBufferConverterExtendedPlugin() {
		// Each FactoryValue pairs a key with a class; these keys are the same strings used in each
		// converter's own annotation and returned by its getType, so the three stay in step.
		this.add(new FactoryValue(ByteBufferStringConverter.PLUGIN_KEY, "Byte Buffer string converter", ByteBufferStringConverter.class));
		this.add(new FactoryValue(ByteBufferDoubleArrayConverter.PLUGIN_KEY, "Byte Buffer double array converter", ByteBufferDoubleArrayConverter.class));
		this.add(new FactoryValue(ByteBufferLongArrayConverter.PLUGIN_KEY, "Byte Buffer long array converter", ByteBufferLongArrayConverter.class));
		this.add(new FactoryValue(ByteBufferIntArrayConverter.PLUGIN_KEY, "Byte Buffer int array converter", ByteBufferIntArrayConverter.class));
		this.add(new FactoryValue(ByteBufferFloatArrayConverter.PLUGIN_KEY, "Byte Buffer float array converter", ByteBufferFloatArrayConverter.class));
	}
}
