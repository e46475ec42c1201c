package com.selsaren.store.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IQueryManager;
import com.selsaren.store.query.IQueryRunner;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.impl.QueryManager;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.procedure.TObjectLongProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Statistics monitor of a store field.
 */
public class StoreFieldMonitor {

	/**
	 * The store to which this field belongs
	 */
	protected final MultiVersionStoreMonitor parent;

	/**
	 * Index of the field in the store
	 */
	protected final int index;

	/**
	 * Creates a {@link StoreFieldMonitor}.
	 */
	public StoreFieldMonitor(MultiVersionStoreMonitor storeMonitor, int index) {
		super();
		this.parent = storeMonitor;
		this.index = index;
	}

	protected IRecordFormat getRecordFormat() {
		// The format is read through the parent store on every call and is not cached here.
		return this.parent.store.getMetadata().getStoreFormat().getRecordFormat();
	}

	protected int getType() {
		return getRecordFormat().getType(this.index);
	}

	protected IDictionary<?> getDictionary() {
		// The dictionary is looked up by store ID and field index. getChildren allows this result
		// to be null.
		return this.parent.schema.getDictionaries().getDictionary(this.parent.store.getMetadata().getId(), this.index);
	}

	/**
	 * @return The field's name.
	 */
	@JmxAttribute(desc = "The name of the field")
	public String getName() {
		return getRecordFormat().getFieldName(this.index);
	}

	/**
	 * @return The field's index.
	 */
	@JmxAttribute(desc = "The index of the field")
	public int getIndex() {
		return this.index;
	}

	/**
	 * @return True if the field is a primitive type, false otherwise.
	 */
	@JmxAttribute(desc = "True if the field is a primitive type, false otherwise.")
	public boolean getIsPrimitive() {
		return Types.isPrimitive(getType());
	}

	/**
	 * @return The field's content type.
	 */
	@JmxAttribute(desc = "Data Type (content type)")
	public String getContentType() {
		return Types.toString(getType());
	}

	/**
	 * @return The field's column type
	 */
	@JmxAttribute(desc = "Data Type (literal type)")
	public String getLiteralType() {
		return Types.toString(getType());
	}

	/**
	 * @return True if the field is dictionarized, false otherwise.
	 */
	@JmxAttribute(desc = "True if the field is dictionarized, false otherwise.")
	public boolean getIsDictionary() {
		return Types.isDictionary(getType());
	}

	/**
	 * @return True if the field is nullable, false otherwise.
	 */
	@JmxAttribute(desc = "True if the field is nullable, false otherwise.")
	public boolean getIsNullable() {
		return Types.isNullable(getType());
	}

	/**
	 * @return The default value of the field.
	 */
	@JmxAttribute(desc = "True default value of the field.")
	public Object getDefaultValue() {
		if (Types.isDictionary(getType())) {
			final IDictionary<?> dic = getDictionary();
			// For dictionarized fields the stored default is a dictionary position. For example,
			// position 3 holding "x" renders as "x (dictionaryPosition=3)".
			final int position = (int) getRecordFormat().getDefault(this.index);
			return dic.read(position) + " (dictionaryPosition=" + position + ")";
		} else {
			return getRecordFormat().getDefault(this.index);
		}
	}

	/**
	 * Generates the histogram of this field.
	 *
	 * <p>Note that running this operation requires to perform a query on the underlying store.
	 *
	 * @return The histogram, ordered by count in decreasing order.
	 */
	@JmxOperation(
			desc = "Generate the histogram of possible values for that field",
			params = {}
	)
	public List<String> histogram() {
		final String storeName = this.parent.store.getMetadata().getStoreFormat().getStoreName();
		final String fieldName = getName();
		// Runs an unfiltered query that reads only this field over the head returned by
		// getHead(null), and blocks until all results have been accepted.
		final IQueryManager queryManager = new QueryManager(this.parent.schema.getHead(null));
		final IRecordQuery query = new RecordQuery(storeName, BaseConditions.TRUE, fieldName);
		final ICompiledQuery cq = queryManager.compile(query);
		final HistogramProcedure procedure = new HistogramProcedure();
		queryManager
				.forQuery(cq)
				.withoutParameters()
				.withAcceptor(procedure).run()
				.awaitCompletion();
		final Histogram result = procedure.getResult();
		final HistogramValue[] histo = result.sort();
		final int histogramLimit = 1000;
		final List<String> entries = new ArrayList<>();
		// The first entry is the grand total at 100%, rendered as "count - TOTAL (100.00%)".
		entries.add(String.format("%s (%.2f%%)", new HistogramValue("TOTAL", result.total), 100.0d));
		// At most the 1000 most frequent values are listed. For example, a count of 25 out of 200
		// rows prints "25 - x (12.50%)". An empty result yields only the TOTAL line, so this
		// division never runs with a zero total.
		for (int i = 0; i < Math.min(1000, histo.length); i++) {
			entries.add(String.format("%s (%.2f%%)",
					histo[i],
					100.0d * histo[i].count / result.total));
		}
		// Marks that less frequent values were cut off.
		if (histo.length > 1000) {
			entries.add("...");
		}
		return entries;
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		// Only a field that has a dictionary exposes a child.
		final Map<String, Object> children = new HashMap<>();

		final IDictionary<?> dictionary = getDictionary();
		if (dictionary != null) {
			children.put("Field dictionary", dictionary);
		}
		return children;
	}

	/**
	 * Procedure performing a count of the different values of field, and then returns the collected values and their
	 * corresponding counts.
	 */
	protected static class HistogramProcedure implements IPartitionedResultAcceptor {

		final Queue<Histogram> queue = new ConcurrentLinkedQueue<>();

		Histogram result;

		@Override
		public void onResult(final int partitionId, final ICursor resultCursor) {
			final Histogram histogram = new Histogram();
			while (resultCursor.next()) {
				final Object value = resultCursor.getRecord().read(0);
				histogram.record(value);
			}
			Histogram other;
			while ((other = this.queue.poll()) != null) {
				histogram.merge(other);
			}
			this.queue.offer(histogram);
		}

		public Histogram getResult() {
			// Returns an empty histogram if complete has not yet set a result.
			return this.result != null ? this.result : new Histogram();
		}

		@Override
		public void complete() {
			final Histogram result = this.queue.poll();
			Histogram other;
			while ((other = this.queue.poll()) != null) {
				result.merge(other);
			}
			this.result = result;
		}

		@Override
		public void completeExceptionally(final Throwable ex) {
			// Failures are rethrown wrapped rather than recorded.
			throw new IxdaRoRuntimeException("Histogram procedure failed.", ex);
		}

	}

	/**
	 * The histogram, that is the mapping between the different values of a field and the corresponding number of rows.
	 */
	protected static class Histogram {

		/**
		 * Invariant: total equals the sum of all counts in map.
		 */
		final TObjectLongMap<Object> map = new TObjectLongHashMap<>();
		long total = 0;

		protected void record(final Object value) {
			// Inserts 1 for a new value, otherwise adds 1 to its count.
			this.map.adjustOrPutValue(value, 1, 1);
			this.total++;
		}

		protected void merge(final Histogram other) {
			other.map.forEachEntry(new TObjectLongProcedure<Object>() {

				@Override
				public boolean execute(final Object value, final long count) {
					// Adds the other histogram's count, or inserts it for a value not seen yet.
					Histogram.this.map.adjustOrPutValue(value, count, count);
					return true;
				}
			});
			this.total += other.total;
		}

		protected HistogramValue[] sort() {
			final Long[] total = new Long[] { 0l };
			final HistogramValue[] histo = new HistogramValue[this.map.size()];
			this.map.forEachEntry(new TObjectLongProcedure<Object>() {
				int position = 0;

				@Override
				public boolean execute(final Object value, final long count) {
					histo[this.position++] = new HistogramValue(value, count);
					total[0] += count;
					return true;
				}
			});
			// Sorts in descending count order, as defined by HistogramValue.compareTo.
			Arrays.sort(histo);
			return histo;
		}
	}

	/**
	 * A value of the histogram.
	 */
	protected static class HistogramValue implements Comparable<HistogramValue> {

		final long count;
		final Object value;

		public HistogramValue(final Object value, final long count) {
			super();
			this.value = value;
			this.count = count;
		}

		@Override
		public int compareTo(final HistogramValue o) {
			// The operands are reversed so that larger counts sort first.
			return Long.compare(o.count, this.count);
		}

		@Override
		public String toString() {
			// Rendered as "count - value", for example "25 - x".
			return this.count + " - " + this.value;
		}

	}
}
