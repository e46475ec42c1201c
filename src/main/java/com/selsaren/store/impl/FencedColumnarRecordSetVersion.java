/*
 * Fences the reads of a columnar record-set version and turns any failure, or a read that overlaps
 * discarding, into a dedicated exception. Each override acquires a fence, calls the superclass,
 * catches any Throwable into ex, and passes the fence and ex to releaseFence in finally.
 * releaseFence frees the fence, then throws DiscardedEpochException if the version is marked
 * discarded, or wraps a caught failure in IxdaRoRuntimeException. A result is returned only when
 * neither applies. markAsDiscarded sets the volatile flag, and rewrite builds a fresh fenced
 * version over the rewritten base.
 */
package com.selsaren.store.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IInternalRecordSetVersion;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Set;

/**
 * A version of a {@link ColumnarRecordSet}.
 * All the read methods acquire a fence.
 *
 */
public class FencedColumnarRecordSetVersion extends ColumnarRecordSetVersion {

	/**
	 * A boolean to check if a version is discarded.
	 */
	protected volatile boolean isDiscarded = false;

	/**
	 * Constructor
	 * @param base The {@link ColumnarRecordSet} of this version
	 * @param size Size of the version
	 * @param epoch Epoch of the version
	 */
	public FencedColumnarRecordSetVersion(ColumnarRecordSet base, int size, IEpoch epoch) {
		super(base, size, epoch);
	}

	@Override
	public boolean exists(final int row) {
		final Object f = acquireFence();
		// ex stays null on success, which is how releaseFence tells a clean call from a failed
		// one.
		Throwable ex = null;
		try {
			return super.exists(row);
		} catch (final Throwable t) {
			// Catching Throwable means Errors too are handed to releaseFence, to be wrapped or
			// suppressed rather than rethrown as they are.
			ex = t;
		} finally {
			// If releaseFence throws, that exception replaces the try's return value. For example,
			// a successful exists(5) still ends in DiscardedEpochException if the version was
			// discarded while it ran.
			releaseFence(f, ex);
		}
		// With the releaseFence shown here, a non-null ex always throws first. This line is
		// reached only if an override of releaseFence returns normally after a failure.
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public int getNextValidRow(final int row) {
		final Object f = acquireFence();
		Throwable ex = null;
		try {
			return super.getNextValidRow(row);
		} catch (final Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public int getPreviousValidRow(final int row) {
		final Object f = acquireFence();
		Throwable ex = null;
		try {
			return super.getPreviousValidRow(row);
		} catch (final Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public IRecordReader read(final int row) {
		final Object f = acquireFence();
		Throwable ex = null;
		try {
			return super.read(row);
		} catch (final Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public void scan(final IRecordProcedure procedure) {
		final Object f = acquireFence();
		Throwable ex = null;
		try {
			super.scan(procedure);
		} catch (final Throwable t) {
			ex = t;
		} finally {
			// The void methods need no trailing throw: if an override of releaseFence lets a
			// failure pass, the scan simply returns.
			releaseFence(f, ex);
		}
	}

	@Override
	public void scan(final IRecordProcedure procedure, final IBitmap filteredRows) {
		final Object f = acquireFence();
		Throwable ex = null;
		try {
			super.scan(procedure, filteredRows);
		} catch (final Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		final Object f = acquireFence();
		Throwable ex = null;
		try {
			return super.readDictionarizedFields(row, selectedFields);
		} catch (final Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public void scanNonNull(IRecordProcedure procedure, int selectedField, IBitmap filteredRows) {
		final Object f = acquireFence();
		Throwable ex = null;
		try {
			super.scanNonNull(procedure, selectedField, filteredRows);
		} catch (final Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
	}

	@Override
	public IBitmap findRowsEqualTo(int fieldIndex, Object value, IBitmap filter, int limit) {
		final Object f = acquireFence();
		Throwable ex = null;
		try {
			return super.findRowsEqualTo(fieldIndex, value, filter, limit);
		} catch (final Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public IBitmap findRowsInSet(int fieldIndex, Set<Object> values, IBitmap filter, final int limit) {
		final Object f = acquireFence();
		Throwable ex = null;
		try {
			return super.findRowsInSet(fieldIndex, values, filter, limit);
		} catch (final Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public void transfer(int[] fromRows, int[] fromFields, IWritableRecordBlock<?> toRecords, int[] toFields, int numRows) {
		final Object f = acquireFence();
		Throwable ex = null;
		try {
			super.transfer(fromRows, fromFields, toRecords, toFields, numRows);
		} catch (final Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
	}

	@Override
	public void markAsDiscarded() {
		super.markAsDiscarded();
		// The flag is set after super.markAsDiscarded, so a read that finishes before this write
		// sees false and returns normally. Because the field is volatile, other threads see the
		// write without locking.
		isDiscarded = true;
	}

	@Override
	public IInternalRecordSetVersion rewrite(IEpoch newEpoch, IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext)
	{
		// The context maps the current base to its rewritten counterpart. The size is kept and
		// only the epoch changes, and the new instance starts with isDiscarded false.
		final ColumnarRecordSet newBase = rewriteContext.getRewrittenBase(base);
		return new FencedColumnarRecordSetVersion(newBase, size, newEpoch);
	}

	/**
	 * Override point for subclasses to use another fence mechanism
	 * @return a fence
	 */
	protected Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	/**
	 * Override point for subclasses to use another fence mechanism
	 * @param f the fence to release
	 * @param t any Throwable caught during the operation
	 */
	protected void releaseFence(Object f, Throwable t) {
		// The fence is released before either throw below, so it is freed on every path.
		ActiveCollector.releaseFastFence(f);
		// The flag is checked after the operation, so a version discarded while a read was running
		// fails even if the read itself succeeded.
		if (isDiscarded) {
			final DiscardedEpochException exception = new DiscardedEpochException(getEpoch());
			if (t != null) {
				// The original failure is kept as a suppressed exception, so it stays visible in
				// the stack trace under the discard error.
				exception.addSuppressed(t);
			}
			throw exception;
		} else {
			if (t != null) {
				// Any other failure, checked or unchecked, reaches callers as
				// IxdaRoRuntimeException with the original as its cause.
				throw new IxdaRoRuntimeException("An unexpected error occurred", t);
			}
		}
	}
}
