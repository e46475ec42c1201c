package com.ixdaro.agg.impl;

import com.selsaren.agg.impl.AAggregationBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

/**
 * Base class for complex aggregation functions implemented as in-place rollup+rollback of the
 * {@link #aggregate(int, int)} and {@link #disaggregate(int, int)} method that create copies of the
 * existing aggregate on every operation.
 * </p>
 * These aggregation functions are easier to implement but can incur a significant performance cost
 * since there is no guarantee that operations will be called in a nice (ordered and consecutive)
 * manner.
 * </p>
 * This is of paramount importance to avoid doing any excessive copy and memory footprint.
 * Especially memory should be managed very carefully as this method can quickly swell the memory
 * consumption.
 * </p>
 * Each output position carries a flag telling whether its aggregate is writable, i.e. owned
 * only by the output.
 *
 * @param <K > aggregate type
 */
public abstract class AMultiSourceAggregationBindingCloneable<
		K extends Object> extends AAggregationBinding {

	/** The aggregated sources */
	private final IArrayReader[] sources;
	/** The aggregate store */
	private final IArrayWriter output;
	/** The aggregate store reader, cached to limit virtual calls */
	private final IArrayReader outputReader;

	/**
	 * Builds and initializes input/output store byte formats
	 * that provide random R/W access to their data.
	 *
	 * @param sources input byte format
	 * @param output output byte store
	 */
	protected AMultiSourceAggregationBindingCloneable(
			final IArrayReader[] sources,
			final IArrayWriter output) {
		this.sources = sources;
		this.output = output;
		// The writer must also implement IArrayReader, or construction fails with
		// ClassCastException. The cast is done once here instead of on every read.
		this.outputReader = (IArrayReader) output;
	}

	/**
	 * Makes all necessary memory copies to permit later modification of the given {@code aggregate}.
	 *
	 * This method should never return the given instance, even if it seems that not all fields could
	 * be modified for instance, nor should it pick up arbitrarily one of the instances that
	 * currently be used by the query engine.
	 *
	 * @param aggregate to clone
	 * @return a modifiable copy of {@code aggregate}.
	 */
	protected abstract K cloneAggregate(K aggregate);

	/**
	 * Tells if the aggregate is referenced <b>only</b> by {@link #output} to avoid unexpected
	 * modifications of multiple indexes in the same store.
	 * <p>
	 * Relies on the boolean flag stored in the output at the given position.
	 *
	 * @param toPosition the result position to check
	 *
	 * @return true if the result is referenced uniquely by {@link #output}
	 */
	final boolean isWritable(final int toPosition) {
		// This is the per-position ownership flag. False means the instance may be shared with
		// other positions or the query engine.
		return this.outputReader.readBoolean(toPosition);
	}

	/**
	 * Writes an aggregate value which could be cloned or be only readable.
	 *
	 * @param toPosition the output position
	 * @param value the aggregate that may be used multiple times
	 */
	protected final void writeReadOnlyAggregate(final int toPosition, final K value) {
		output.write(toPosition, value);
		// If the store copied the value on write, the stored instance differs from the given one
		// and belongs only to this position, so it is flagged writable. If the same instance was
		// kept, it may be shared and stays read-only.
		final boolean hasBeenCloned = value != readOutput(toPosition);
		output.writeBoolean(toPosition, hasBeenCloned);
	}

	/**
	 * Writes an aggregate value which has already been cloned or created and is touched directly.
	 *
	 * @param toPosition the output position
	 * @param value the aggregate that may be used multiple times
	 */
	protected final void writeWritableAggregate(final int toPosition, final K value) {
		output.write(toPosition, value);
		// The caller guarantees the instance belongs only to this position, so later reads can
		// modify it in place without cloning.
		output.writeBoolean(toPosition, true);
	}

	/**
	 * Removes the aggregate. Use only if you delete it << or >> you rewrite an existing value in the
	 * aggregate store. DO NOT USE TO PASS AN EMPTY AGGREGATE !
	 *
	 * @param toPosition position of the aggregate to delete in the store
	 */
	protected final void removeAggregate(final int toPosition) {
		// The flag is cleared as well, so an empty slot is never reported as writable.
		output.write(toPosition, null);
		output.writeBoolean(toPosition, false);
	}

	/**
	 * Method used to reflect on the state of the aggregate.
	 * <p>
	 * It assumes the value will not be modified. Aggregates will be
	 * potentially modified in the next call of {@link #aggregate(int, int)} and
	 * {@link #disaggregate(int, int)}.
	 *
	 * @param toPosition the result position to read
	 * @return the written aggregate value
	 */
	protected K readReadOnlyAggregate(final int toPosition) {
		return readOutput(toPosition);
	}

	/**
	 * Returns a writable aggregate which has been cloned before being returned if necessary.
	 *
	 * @param position the result position to read
	 * @return the written aggregate value
	 */
	protected final K readWritableAggregate(final int position) {
		K writable;
		// A read-only aggregate may be shared, so it is cloned and the clone replaces it in the
		// output before any change is made.
		if (!outputReader.readBoolean(position)) {
			// Made value writable by cloning it and replacing it directly in it's output vector
			writable = cloneAggregate(readOutput(position));
			output.write(position, writable);
			output.writeBoolean(position, true);
			// This holds only if the store keeps the written instance instead of copying it.
			// Otherwise callers would modify a copy that is not in the output.
			assert writable == readOutput(position);
		} else {
			writable = readOutput(position);
		}
		return writable;
	}

	/**
	 * Get the bound source representation.
	 *
	 * @param sourceIndex index of the source
	 * @return the source representation
	 */
	protected final IArrayReader getSource(int sourceIndex) {
		return this.sources[sourceIndex];
	}

	/**
	 * Get the number of sources
	 *
	 * @return the number of sources
	 */
	protected final int getSourceCount() {
		return this.sources.length;
	}

	@SuppressWarnings("unchecked")
	final K readOutput(final int position) {
		// The cast is unchecked and relies on the output store holding only values of type K.
		return (K) this.outputReader.read(position);
	}

}
