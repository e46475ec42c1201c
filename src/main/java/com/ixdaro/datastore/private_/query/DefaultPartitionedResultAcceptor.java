package com.ixdaro.datastore.private_.query;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.impl.EmptyResultCursor;
import com.selsaren.store.query.impl.MergeCursor;
import com.selsaren.store.query.impl.SizeLimitCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Collects per-partition cursors and failures from a query and, once complete is called, combines
 * the cursors into one. Results are kept in a map sorted by partition id, so they reach the merge
 * cursor in ascending id order whatever order they arrived in. A later result for the same id
 * replaces the earlier one. Failures are stored rather than thrown, and getFinalResult raises them
 * together; before complete, with no failures, it returns null.
 */
public final class DefaultPartitionedResultAcceptor implements IPartitionedResultAcceptor {

	private final Collection<Throwable> swallowedExceptions = new ArrayList<>(0);
	private final SortedMap<Integer, ICursor> partitionResultCursors = new TreeMap<>();

	private final IQueryResultFormat queryResultFormat;
	private final int resultSizeLimit;
	private ICursor finalResult;

	@Override
	public void onResult(int partitionId, ICursor partitionResult) {
		Objects.requireNonNull(
				partitionResult,
				"The result of a query over a partition cannot be null. An "
						+ EmptyResultCursor.class.getSimpleName()
						+ " should be used instead.");
		synchronized (partitionResultCursors) {
			partitionResultCursors.put(partitionId, partitionResult);
		}
	}

	@Override
	public void complete() {
		if (partitionResultCursors.isEmpty()) {
			// Even with no partition results, the empty cursor carries the query's dictionarized
			// record format.
			finalResult = new EmptyResultCursor(queryResultFormat.getDictionarizedRecordFormat());
		} else {
			final ICursor mergeCursor =
					new MergeCursor(partitionResultCursors.values().toArray(new ICursor[0]));
			// A limit of 0 means no size limit.
			if (resultSizeLimit != 0) {
				finalResult = new SizeLimitCursor(mergeCursor, resultSizeLimit);
			} else {
				finalResult = mergeCursor;
			}
		}
	}

	public ICursor getFinalResult() {
		// Failures take precedence: if any partition failed, no cursor is returned even when
		// complete built one, and each failure is attached as a suppressed exception.
		if (!swallowedExceptions.isEmpty()) {
			final RuntimeException exception =
					new IxdaRoRuntimeException(
							"Multiple Exceptions thrown during the execution of a query.");
			swallowedExceptions.forEach(exception::addSuppressed);
			throw exception;
		}
		return finalResult;
	}

	@Override
	public void completeExceptionally(Throwable exception) {
		// Partitions can fail from different threads, so insertions are synchronized on the list.
		synchronized (swallowedExceptions) {
			swallowedExceptions.add(exception);
		}
	}

	public DefaultPartitionedResultAcceptor(
			IQueryResultFormat queryResultFormat, int resultSizeLimit) {
		this.queryResultFormat = queryResultFormat;
		this.resultSizeLimit = resultSizeLimit;
	}
}
