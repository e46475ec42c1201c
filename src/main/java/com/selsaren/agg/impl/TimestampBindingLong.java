package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

/**
 * {@link TimestampBinding} of timestamps stored as longs.
 */
public class TimestampBindingLong extends TimestampBinding {

	/**
	 * Constructor.
	 *
	 * @param input the timestamps of the contributions
	 * @param output the aggregates
	 */
	public TimestampBindingLong(final IArrayReader input, final IArrayWriter output) {
		super(input, output);
	}

	@Override
	public void copy(final int from, final int to) {
		this.output.writeLong(to, this.input.readLong(from));
	}

}
