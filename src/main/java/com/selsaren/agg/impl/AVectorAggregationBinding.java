package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.IVector;

/**
 * Base class of the bindings whose aggregates are vectors. The vector an aggregate holds before an
 * operation is kept referenced while the operation runs, so that it is not released under it.
 */
public abstract class AVectorAggregationBinding extends AAggregationBinding {

	/** The source. */
	protected final IArrayReader input;

	/** The aggregates. */
	protected final IArrayWriter output;

	/** Reads the aggregates. */
	protected final IArrayReader outputReader;

	/**
	 * Constructor.
	 *
	 * @param input the source
	 * @param output the aggregates, also readable
	 */
	protected AVectorAggregationBinding(final IArrayReader input, final IArrayWriter output) {
		this.input = input;
		this.output = output;
		this.outputReader = (IArrayReader) output;
	}

	/**
	 * @param from a source row
	 * @return the vector of the row
	 */
	protected IVector readInput(final int from) {
		return (IVector) this.input.read(from);
	}

	/**
	 * Writes a vector that must not be modified in place to an aggregate.
	 *
	 * @param to the aggregate row
	 * @param value the vector
	 */
	protected void writeReadOnlyAggregate(final int to, final IVector value) {
		this.output.write(to, value);
	}

	/**
	 * @see #copy(int, int)
	 * @param from the source row
	 * @param to the aggregate row
	 */
	protected abstract void doCopy(int from, int to);

	/**
	 * @see #aggregate(int, int)
	 * @param fromPosition the source row
	 * @param toPosition the aggregate row
	 */
	protected abstract void doAggregate(int fromPosition, int toPosition);

	/**
	 * @see #disaggregate(int, int)
	 * @param fromPosition the source row
	 * @param toPosition the aggregate row
	 */
	protected abstract void doDisaggregate(int fromPosition, int toPosition);

	@Override
	public final void copy(final int from, final int to) {
		final IReleasableVector previous = holdAggregate(to);
		try {
			doCopy(from, to);
		} finally {
			release(previous);
		}
	}

	@Override
	public final void aggregate(final int from, final int to) {
		final IReleasableVector previous = holdAggregate(to);
		try {
			doAggregate(from, to);
		} finally {
			release(previous);
		}
	}

	@Override
	public final void disaggregate(final int from, final int to) {
		final IReleasableVector previous = holdAggregate(to);
		try {
			doDisaggregate(from, to);
		} finally {
			release(previous);
		}
	}

	/**
	 * @param to an aggregate row
	 * @return the releasable vector of the row, referenced once more, or {@code null}
	 */
	protected IReleasableVector holdAggregate(final int to) {
		final Object previous = this.outputReader.read(to);
		if (previous instanceof IReleasableVector) {
			final IReleasableVector vector = (IReleasableVector) previous;
			vector.acquireReference();
			return vector;
		}
		return null;
	}

	/**
	 * @param vector a vector returned by {@link #holdAggregate(int)}
	 */
	protected void release(final IReleasableVector vector) {
		if (vector != null) {
			vector.releaseReference();
		}
	}

}
