package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IAggregateCursor;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * {@link IAggregateCursor} moving together a cursor over the points and a cursor over their
 * aggregates, both with one row per point.
 */
public class AggregateCursor implements IAggregateCursor {

	/** The cursor over the points. */
	private final ICursor pointCursor;

	/** The cursor over the aggregates. */
	private final ICursor aggregateCursor;

	/**
	 * Constructor.
	 *
	 * @param pointCursor the cursor over the points
	 * @param aggregateCursor the cursor over the aggregates, with a row per point
	 */
	public AggregateCursor(final ICursor pointCursor, final ICursor aggregateCursor) {
		this.pointCursor = pointCursor;
		this.aggregateCursor = aggregateCursor;
	}

	@Override
	public IRecordFormat getPointFormat() {
		return this.pointCursor.getRecordFormat();
	}

	@Override
	public IRecordFormat getAggregateFormat() {
		return this.aggregateCursor.getRecordFormat();
	}

	@Override
	public boolean next() {
		final boolean hasPoint = this.pointCursor.next();
		final boolean hasAggregate = this.aggregateCursor.next();
		if (hasPoint != hasAggregate) {
			throw new IllegalStateException("The points and the aggregates do not have the same number of rows");
		}
		return hasPoint;
	}

	@Override
	public IRecordReader getPointReader() {
		return this.pointCursor.getRecord();
	}

	@Override
	public IRecordReader getAggregateReader() {
		return this.aggregateCursor.getRecord();
	}

	@Override
	public Iterator<IAggregatedPointReader> iterator() {
		return new Iterator<>() {

			/** Whether the cursor was moved to a row not yet returned. */
			private boolean moved;

			/** Whether the cursor is on a row. */
			private boolean onRow;

			@Override
			public boolean hasNext() {
				if (!this.moved) {
					this.onRow = AggregateCursor.this.next();
					this.moved = true;
				}
				return this.onRow;
			}

			@Override
			public IAggregatedPointReader next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				this.moved = false;
				return AggregateCursor.this.new CurrentRow();
			}
		};
	}

	@Override
	public void close() {
		try {
			this.pointCursor.close();
		} finally {
			this.aggregateCursor.close();
		}
	}

	/** The row the cursor is on. */
	private final class CurrentRow implements IAggregatedPointReader {

		@Override
		public IRecordReader getPointReader() {
			return AggregateCursor.this.getPointReader();
		}

		@Override
		public IRecordReader getAggregateReader() {
			return AggregateCursor.this.getAggregateReader();
		}
	}
}
