package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.logging.MessagesQueries;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties.DrillthroughBehavior;
import com.syvirel.fwk.format.IFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns the records a drillthrough reads, partition by partition, into drillthrough rows: one value
 * per header, formatted if formatters are given. The first {@code firstRow} rows are skipped, and
 * at most {@code maxRows} rows are kept.
 */
public class DrillthroughPartitionAcceptor implements IPartitionedResultAcceptor {

	private static final Logger LOGGER = MessagesQueries.getLogger(DrillthroughPartitionAcceptor.class);

	/** The headers of the rows. */
	protected final IDrillthroughHeader[] headers;
	/** The formatter of each header, {@code null} for raw values. */
	protected final IFormatter[] formatters;
	/** The number of rows skipped. */
	protected final int firstRow;
	/** The maximum number of rows kept, {@code 0} or less for no limit. */
	protected final int maxRows;
	/** Whether reaching {@code maxRows} is an error ({@code maxRows} then being the limit plus one). */
	protected final boolean checkMaxRows;
	/** What to do when a value cannot be computed. */
	protected final DrillthroughBehavior behavior;

	/** The kept rows. */
	protected final List<Object[]> rows = new ArrayList<>();
	/** The number of rows read. */
	protected int readRows = 0;
	/** The failure of the query, if any. */
	protected volatile Throwable failure;
	/** Whether a computation error was already reported. */
	protected boolean warned = false;

	/**
	 * @param headers the headers of the rows
	 * @param formatters the formatter of each header, {@code null} for raw values
	 * @param firstRow the number of rows skipped
	 * @param maxRows the maximum number of rows kept, {@code 0} or less for no limit
	 * @param checkMaxRows whether reaching {@code maxRows} is an error
	 * @param behavior what to do when a value cannot be computed
	 */
	public DrillthroughPartitionAcceptor(
			final Collection<IDrillthroughHeader> headers,
			final IFormatter[] formatters,
			final int firstRow,
			final int maxRows,
			final boolean checkMaxRows,
			final DrillthroughBehavior behavior) {
		this.headers = headers.toArray(new IDrillthroughHeader[0]);
		this.formatters = formatters;
		this.firstRow = Math.max(0, firstRow);
		this.maxRows = maxRows;
		this.checkMaxRows = checkMaxRows;
		this.behavior = behavior;
	}

	@Override
	public void onResult(final int partitionId, final ICursor cursor) {
		final List<Object[]> computed = new ArrayList<>();
		while (cursor.next()) {
			computed.add(computeRow(cursor.getRecord()));
		}
		synchronized (rows) {
			for (final Object[] row : computed) {
				if (readRows++ < firstRow) {
					continue;
				}
				if (maxRows > 0 && rows.size() >= maxRows) {
					return;
				}
				rows.add(row);
			}
		}
	}

	/**
	 * @param record a record
	 * @return the row of the record
	 */
	protected Object[] computeRow(final IRecordReader record) {
		final Object[] tuple = DrillthroughUtils.tuple(record);
		final Object[] row = new Object[headers.length];
		for (int i = 0; i < headers.length; i++) {
			try {
				final Object value = headers[i].getColumn().compute(tuple);
				row[i] = formatters != null && formatters[i] != null ? formatters[i].format(value) : value;
			} catch (RuntimeException e) {
				row[i] = onComputationError(headers[i], e);
			}
		}
		return row;
	}

	/**
	 * @return the value of a column that cannot be computed, as the behavior says
	 */
	protected Object onComputationError(final IDrillthroughHeader header, final RuntimeException e) {
		switch (behavior) {
		case THROW:
			throw new IxdaRoRuntimeException(e, "The drillthrough column {0} cannot be computed", header.getName());
		case WARN:
			synchronized (this) {
				if (!warned) {
					warned = true;
					LOGGER.log(Level.WARNING, "The drillthrough column " + header.getName() + " cannot be computed", e);
				}
			}
			return null;
		default:
			return null;
		}
	}

	@Override
	public void complete() {
		// The rows are read through getDrillthroughRows
	}

	@Override
	public void completeExceptionally(final Throwable ex) {
		this.failure = ex;
	}

	/**
	 * @return the kept rows
	 * @throws IxdaRoRuntimeException if the query failed, or reached the maximum number of rows
	 *         when it is checked
	 */
	public List<Object[]> getDrillthroughRows() {
		if (failure != null) {
			throw new IxdaRoRuntimeException(failure, "The drillthrough failed");
		}
		synchronized (rows) {
			if (checkMaxRows && rows.size() >= maxRows) {
				throw new IxdaRoRuntimeException(
						"The maximum number of authorized rows ({0}) has been exceeded by a drillthrough", maxRows - 1);
			}
			return new ArrayList<>(rows);
		}
	}

}
