/*
 * Chains several cursors into one stream: reads go to the current cursor and, once it runs out,
 * move to the next cursor in array order. hasNext looks ahead and then restores the position,
 * while next moves on for good. transfer fills one buffer from successive cursors through an
 * offset view of it. rewind returns to the first cursor and rewinds each one, and close closes
 * each one.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.OffsetRecordBlock;

import java.util.Objects;

/**
 * Cursor that concatenate the rows and records returned by a list of underlying cursors.
 * <p>
 * All underlying cursors must have the same row record format (see {@link ICursor#getRecordFormat()}).
 *
 */
public class MergeCursor extends ACursor {

	/** Cursors set */
	protected final ICursor[] cs;
	/** Current streaming cursor */
	protected ICursor current;
	/** Reference cursor used to provide basic information */
	protected ICursor infoCursor;
	/** Current cursor index */
	protected int currentIndex;

	/**
	 * Constructor
	 *
	 * @param cs the underlying cursors
	 */
	public MergeCursor(ICursor[] cs) {
		if (Objects.requireNonNull(cs, "No underlying cursors").length == 0) {
			throw new IllegalArgumentException("No cursor provided");
		}
		this.cs = cs;
		// infoCursor is the first non-null entry; if every entry is null, construction fails with
		// IllegalArgumentException.
		this.infoCursor = selectInfoCursor(this.cs);
		init();
	}

	protected ICursor selectInfoCursor(ICursor[] candidates) {
		for (ICursor candidate : candidates) {
			if (candidate != null) {
				return candidate;
			}
		}
		throw new IllegalArgumentException("No valid candidates");
	}

	protected void init() {
		this.current = this.cs.length == 0 ? new EmptyResultCursor(null) : cs[0];
		this.currentIndex = 0;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return current == null ? null : current.getRecordFormat();
	}

	@Override
	public void rewind() {
		init();
		for (int i = 0; i < cs.length; i++) {
			cs[i].rewind();
		}
	}

	@Override
	public boolean hasNext() {
		if (!current.hasNext()) {
			if (currentIndex + 1 < cs.length) {
				// Steps to the next cursor and recurses so that empty cursors in between are
				// skipped, then steps back so hasNext never moves the position. For example, with
				// A exhausted, B empty and C holding rows, the call checks B, then C, returns
				// true, and current is A again.
				this.current = cs[++currentIndex];
				final boolean hasMore = this.hasNext();
				this.current = cs[--currentIndex];
				return hasMore;
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean next() {
		if (!current.next()) {
			if (currentIndex + 1 < cs.length) {
				this.current = cs[++currentIndex];
				// Unlike in hasNext, the move is kept, and the recursion skips empty cursors until
				// one yields a row or the last one is exhausted.
				return this.next();
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	public int getCurrentRow() {
		return current.getCurrentRow();
	}

	@Override
	public IRecordReader getRecord() {
		return current.getRecord();
	}

	@Override
	public int transfer(
			final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
			final int[] rowsBuffer,
			final int maxRows) {
		int transferred = current.transfer(recordsBuffer, rowsBuffer, maxRows);

		if (transferred < maxRows && currentIndex + 1 < cs.length) {
			// Later cursors write through an offset view so their records land after those already
			// in the buffer. Their row ids go to a scratch array and are copied to the matching
			// slots. For example, with maxRows 10 and a first cursor that gives 4 rows, the next
			// cursor starts at offset 4 with a limit of 6.
			final OffsetRecordBlock<? extends IRecordReader> offsetRecords = new OffsetRecordBlock<>(recordsBuffer);
			final int[] offsetRows = new int[maxRows - transferred];

			do {
				this.current = cs[++currentIndex];
				offsetRecords.setOffset(transferred);

				int transferredRows = current.transfer(offsetRecords, offsetRows, maxRows - transferred);
				System.arraycopy(offsetRows, 0, rowsBuffer, transferred, transferredRows);
				transferred += transferredRows;
			} while (transferred < maxRows && currentIndex + 1 < cs.length);
		}

		return transferred;
	}

	@Override
	public void close() {
		for (final ICursor c : this.cs) {
			c.close();
		}
	}
}
