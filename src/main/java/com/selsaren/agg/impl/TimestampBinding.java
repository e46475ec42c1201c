package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

/**
 * Binding of the {@link TimestampFunction}: the aggregate takes the timestamp of the latest
 * contribution, whether it adds or removes a value.
 */
public class TimestampBinding extends AAggregationBinding {

	/** The timestamps of the contributions. */
	protected final IArrayReader input;

	/** The aggregates. */
	protected final IArrayWriter output;

	/**
	 * Constructor.
	 *
	 * @param input the timestamps of the contributions
	 * @param output the aggregates
	 */
	public TimestampBinding(final IArrayReader input, final IArrayWriter output) {
		this.input = input;
		this.output = output;
	}

	@Override
	public void aggregate(final int from, final int to) {
		copy(from, to);
	}

	@Override
	public void disaggregate(final int from, final int to) {
		copy(from, to);
	}

	@Override
	public void copy(final int from, final int to) {
		this.output.write(to, this.input.read(from));
	}

}
