package com.ixdaro.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IVectorArrayWriter;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.vector.IDelegateVector;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorAllocator;

/**
 * Base class that simplifies the use of vector instances.
 * </p>
 * This class relies on {@link IVector#copyFrom(IVector)} to clone aggregates.
 * </p>
 * Checking is done at runtime to ensure the proper use of aggregate allocation.
 *
 * @see #checkResult(IArrayReader, int, IVector, IVector, IVector)
 */
public abstract class AMultiSourceVectorAggregationBinding
		extends
		AMultiSourceAggregationBindingCloneable<IVector> {
	/** true if the environment uses -ea */
	private static final boolean ASSERTIONS_ENABLED;

	static {
		boolean enabled = false;
		// The assignment runs only when assertions are enabled, so the flag captures the -ea
		// setting once per class load. The hot paths then skip the checks with a plain boolean.
		assert (enabled = true) == true;
		ASSERTIONS_ENABLED = enabled;
	}

	/** cache of the vector allocator */
	private final IVectorAllocator vectorAllocator;

	/**
	 * Builds and initializes input/output store byte formats
	 * that provide random R/W access to their data.
	 *
	 * @param sources Input byte format
	 * @param aggregates Output byte store
	 *
	 */
	protected AMultiSourceVectorAggregationBinding(
			final IArrayReader[] sources,
			final IArrayWriter aggregates) {
		super(sources, aggregates);
		// The aggregate writer must be a vector writer. Its transient and allocation settings
		// choose the allocator used by createAggregate, so new vectors are allocated the same way
		// as the store's own vectors.
		final IVectorArrayWriter vectorWriter = (IVectorArrayWriter) aggregates;
		this.vectorAllocator = Chunks.allocator(vectorWriter.isTransient())
				.getVectorAllocator(vectorWriter.getAllocationSettings());
	}

	@Override
	protected final IReleasableVector readReadOnlyAggregate(final int toPosition) {
		// This relies on the store holding releasable vectors. The result is null for an empty
		// position.
		return (IReleasableVector) readOutput(toPosition);
	}

	@Override
	public final void copy(final int from, final int to) {
		// The old value is held by a reference while the position is overwritten, so replacing it
		// in the store cannot release it while the write still needs it. The reference is dropped
		// afterwards.
		final IReleasableVector oldAggregateValue = readReadOnlyAggregate(to);
		if (oldAggregateValue != null) {
			// Keep value before we attempt to write
			oldAggregateValue.acquireReference();
			doCopy(from, to);
			oldAggregateValue.releaseReference();
		} else {
			// Hot-path
			doCopy(from, to);
		}
	}

	/**
	 * @see #copy(int, int)
	 *
	 * @param fromPosition the store position to copy
	 * @param toPosition the store position that will hold the aggregate
	 */
	protected abstract void doCopy(final int fromPosition, final int toPosition);

	@Override
	public final void aggregate(final int fromPosition, final int toPosition) {
		// This uses the same reference holding as copy. The empty-position branch skips it because
		// there is nothing to hold.
		final IReleasableVector oldAggregateValue = readReadOnlyAggregate(toPosition);
		if (oldAggregateValue != null) {
			// Keep value before we attempt to write
			oldAggregateValue.acquireReference();
			if (ASSERTIONS_ENABLED) {
				// The instance and flag are captured before the operation so checkResult can
				// compare them with what doAggregate leaves behind.
				final IReleasableVector currentAggregate = readReadOnlyAggregate(toPosition);
				final boolean currentlyCloned = isWritable(toPosition);
				doAggregate(fromPosition, toPosition);
				checkResult(fromPosition, toPosition, currentAggregate, currentlyCloned);
			} else {
				doAggregate(fromPosition, toPosition);
			}
			// Value is now free to release again
			oldAggregateValue.releaseReference();
		} else {
			// Hot-path
			if (ASSERTIONS_ENABLED) {
				final IReleasableVector currentAggregate = readReadOnlyAggregate(toPosition);
				final boolean currentlyCloned = isWritable(toPosition);
				doAggregate(fromPosition, toPosition);
				checkResult(fromPosition, toPosition, currentAggregate, currentlyCloned);
			} else {
				doAggregate(fromPosition, toPosition);
			}
		}
	}

	/**
	 * @see #aggregate(int, int)
	 *
	 * @param fromPosition the store position to aggregate
	 * @param toPosition the store position in which to place the new aggregate
	 */
	protected abstract void doAggregate(final int fromPosition, final
			int toPosition);

	@Override
	public final void disaggregate(final int fromPosition, final int toPosition) {
		// This mirrors aggregate: hold the old value, run the checks only under -ea, then release
		// it.
		final IReleasableVector oldAggregateValue = readReadOnlyAggregate(toPosition);
		if (oldAggregateValue != null) {
			// Keep value before we attempt to write
			oldAggregateValue.acquireReference();
			if (ASSERTIONS_ENABLED) {
				final IReleasableVector currentAggregate = readReadOnlyAggregate(toPosition);
				final boolean currentlyCloned = isWritable(toPosition);
				doDisaggregate(fromPosition, toPosition);
				checkResult(fromPosition, toPosition, currentAggregate, currentlyCloned);
			} else {
				doDisaggregate(fromPosition, toPosition);
			}
			// Value is now free to release again
			oldAggregateValue.releaseReference();
		} else {
			// Hot-path
			if (ASSERTIONS_ENABLED) {
				final IReleasableVector currentAggregate = readReadOnlyAggregate(toPosition);
				final boolean currentlyCloned = isWritable(toPosition);
				doDisaggregate(fromPosition, toPosition);
				checkResult(fromPosition, toPosition, currentAggregate, currentlyCloned);
			} else {
				doDisaggregate(fromPosition, toPosition);
			}
		}
	}

	/**
	 * @see #disaggregate(int, int)
	 *
	 * @param fromPosition the store position to disaggregate
	 * @param toPosition the store position in which to place the new aggregate
	 */
	protected abstract void doDisaggregate(final int fromPosition, final
			int toPosition);

	@Override
	protected final IVector cloneAggregate(final IVector aggregate) {
		// Only accept null if aggregate itself is null
		if (aggregate == null) {
			return null;
		}
		// The clone is allocated through the store's allocator with the same size, then filled by
		// copyFrom.
		final IVector clone = createAggregate(aggregate.size());
		clone.copyFrom(aggregate);
		return clone;
	}

	/**
	 * Aggregate allocation.
	 *
	 * @param size count of aggregated values (the size of the allocated vector)
	 * @return a ready-to-copy vector
	 */
	protected final IVector createAggregate(final int size) {
		return this.vectorAllocator.allocateNewVector(size);
	}

	/**
	 * Check that the writable flag of the output position is consistent with the aggregate
	 * instance after an {@link #aggregate(int, int)} or {@link #disaggregate(int, int)} operation.
	 *
	 * @param fromPosition input position of the operation
	 * @param toPosition output position where the guard works
	 * @param oldAggregate old aggregate value
	 * @param wasWritable tells if the old aggregate was flagged as writable
	 */
	private void checkResult(
			final int fromPosition,
			final int toPosition,
			final IVector oldAggregate,
			final boolean wasWritable) {

		final IReleasableVector newAggregate = readReadOnlyAggregate(toPosition);
		final boolean hasBeenCloned = isWritable(toPosition);
		// The same instance cannot change ownership during one operation, so a flipped flag on an
		// unchanged instance is rejected in either direction.
		if (!wasWritable && hasBeenCloned && oldAggregate == newAggregate) {
			// This is our own error
			throw new IllegalStateException("Instances flagged as writable but was not.");
		} else if (wasWritable && !hasBeenCloned && oldAggregate == newAggregate) {
			// Developer error here
			throw new IllegalStateException(
					"Read-only value equals to an old writable value");
		}
	}

	/**
	 * Helper method checking that the result of an aggregation is consistent with the writable
	 * flag of the output position.
	 *
	 * @param outputReader reader of the aggregate store
	 * @param position the output position
	 * @param result the object to check
	 * @param input generic checking value
	 * @param agg generic checking value
	 * @return <code>true</code> if the result passes the checks
	 */
	protected static boolean checkResult(
			final IArrayReader outputReader,
			final int position,
			final IVector result,
			final IVector input,
			final IVector agg) {

		// A writable flag means a vector was created for this position during the call. It must be
		// the result, or be wrapped by it, or it is never stored and can leak.
		final boolean shouldBeWritable = outputReader.readBoolean(position);
		if (shouldBeWritable) {
			// A new writable aggregate was created: it must be the returned result
			if (result != agg && result != input && result != null) {
				return true;
			}
			if (checkResultDelegate(outputReader, position, result, input, agg)) {
				return true;
			}
			throw new IllegalStateException(
					"A new aggregate has been created via the createAggregate or cloneAggregate method."
							+ " However it was not returned by the aggregation function."
							+ " This means that this vector has not been and will never be written anywhere."
							+ " This can result in leaking memory."
							+ " For transient use, we recommend to use ArrayDoubleVector and the likes instead."
							+ " Result " + result
							+ " -- Input " + input
							+ " -- Aggregate " + agg);
		}
		// At a read-only position, a result that is not the input, the previous aggregate or null
		// is accepted only if it wraps one of those.
		if (result != agg && result != input && result != null) {
			if (checkResultDelegate(outputReader, position, result, input, agg)) {
				return true;
			}
			// This aggregate has been created via a method that was not a supported method
			throw new IllegalStateException(
					"You have returned a new aggregate, that was not created via the createAggregate"
							+ " or cloneAggregate method. Possible errors: "
							+ " 1) You did not give the proper outPosition to createAggregate, the outPosition"
							+ " must be the position that was given to you in safeVectorAggregate."
							+ "  2) You allocated a new aggregate with a method that is not createAggregate and cloneAggregate."
							+ " This is not recommended, especially if you specifically allocated on-heap vectors: those"
							+ " vectors may be stored for a long time in this aggregate store." + " Result " + result
							+ " -- Input " + input
							+ " -- Aggregate " + agg);
		}
		return true;
	}

	/**
	 * Delegate checker: if the result is a vector wrapper, the checks are chained on the
	 * underlying vector.
	 *
	 * @param outputReader reader of the aggregate store
	 * @param toPosition the output position
	 * @param result the object to check
	 * @param input generic checking value
	 * @param previousAggregate generic checking value
	 * @return <code>true</code> if the underlying vector passes the checks, <code>false</code>
	 *         otherwise
	 */
	protected static boolean checkResultDelegate(
			final IArrayReader outputReader,
			final int toPosition,
			final IVector result,
			final IVector input,
			final IVector previousAggregate) {
		final boolean checkForDelegates;
		// This unwraps one level and reruns the full check on the underlying vector, so nested
		// wrappers are unwrapped recursively.
		if (result instanceof IDelegateVector) {
			// Simply forward to the underlying vector, and do the same checks as before
			checkForDelegates = checkResult(
					outputReader,
					toPosition,
					((IDelegateVector) result).getUnderlying(),
					input,
					previousAggregate);
			// checkResult either returns true or throws, so this assertion never fails.
			assert checkForDelegates : " Result " + result + " -- Input " + input
					+ " -- Aggregate " + previousAggregate;
		} else {
			// False is returned only for results that are not wrappers, which lets the caller's
			// exception apply.
			checkForDelegates = false;
		}
		return checkForDelegates;
	}

}
