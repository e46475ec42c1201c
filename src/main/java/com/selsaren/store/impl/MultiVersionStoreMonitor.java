/*
 * Exposes one multi-version store through JMX: the attributes and operations read the store's
 * metadata, figures from its most recent version, per-partition sizes and index recommendations
 * from the schema's query monitor. Version-dependent values are read from the store when each
 * getter is called, not cached at construction. getDirectMemoryReport builds a plain-text report
 * by calling the preamble, table and appendix printers in turn, all appending to one
 * StringBuilder. getChildren builds fresh nested maps of child monitors for references, fields,
 * partitions and indexes on each call.
 */
package com.selsaren.store.impl;

import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.plan.IDatastoreQueryMonitor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;
import com.syvirel.fwk.IPair;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Monitoring MBean implementation for a {@link MultiVersionStore} (and all children recursively).
 */
public class MultiVersionStoreMonitor implements IMemoryMonitored {
	/** Schema of the given store */
	protected final IMultiVersionDatastoreSchema schema;
	/** Store to monitor */
	protected final MultiVersionStore store;
	/** Query monitor */
	protected final IDatastoreQueryMonitor queryMonitor;

	/**
	 * Used only to log the report text built by printReportTable.
	 */
	private static final Logger LOGGER = Logger.getLogger(MultiVersionStoreMonitor.class.getName());

	/**
	 * Constructor
	 *
	 * @param schema Schema of the store
	 * @param store Store
	 */
	public MultiVersionStoreMonitor(final IMultiVersionDatastoreSchema schema, final MultiVersionStore store) {
		super();
		this.store = store;
		this.schema = schema;
		// The query monitor is looked up once here; getIndexRecommendations and
		// clearIndexRecommendation both go through this reference, keyed by the store id.
		this.queryMonitor = schema.getQueryMetadata().getQueryMonitor();
	}

	/**
	 * @return the name of the store
	 */
	@JmxAttribute(desc = "The name of the store.")
	public String getName() {
		return store.getMetadata().getName();
	}

	/**
	 * @return the last committed epoch of the store.
	 */
	@JmxAttribute(desc = "The last committed epoch of the store.")
	public long getLastEpoch() {
		return store.getMostRecentVersion().getEpochId();
	}


	/**
	 * @return the maximum number of rows of this store.
	 */
	@JmxAttribute(desc = "The maximum number of rows by this store.")
	public long getMaxRowId() {
		return store.getMostRecentVersion().getMaxSize();
	}

	/**
	 * @return the number of rows that are actually used by the latest version of this store.
	 */
	@JmxOperation(desc = "The number of rows that are actually used by the latest version of this store.", params = {})
	public long getSize() {
		// The cast is needed because StoreUtils.getSize takes an IStore; if the most recent
		// version were not an IStore this would throw ClassCastException.
		return StoreUtils.getSize((IStore) store.getMostRecentVersion());
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return store.getMostRecentVersion().getMemoryStatistic();
	}

	/**
	 * @return the size of the (non compressed) chunks
	 */
	@JmxAttribute(desc = "The size of the (non compressed) chunks.")
	public int getChunkSize() {
		return store.getMetadata().getChunkSize();
	}

	/**
	 * @return the id of the store
	 */
	@JmxAttribute(desc = "The id of the store.")
	public int getId() {
		return store.getMetadata().getId();
	}

	/**
	 * @return the string representing the partitioning
	 */
	@JmxOperation(desc = "Print the partitioning of the store.", params = {})
	public String getPartitioning() {
		// Field ids inside the partitioning are turned into names through the record format's
		// getFieldName, passed as a method reference.
		return store.getMetadata().getPartitioning().toHumanString(store.getMetadata().getStoreFormat().getRecordFormat()::getFieldName);
	}

	/**
	 * @return the maximum number of rows of each partition of this store.
	 * O(p) where p = maximum number of partitions used
	 */
	@JmxAttribute(desc = "The maximum number of rows of each partitions of this store.")
	public int[] getPartitionsMaxRowIds() {
		// The version is read once so that the max partition id and every partition lookup come
		// from the same version.
		final IStoreVersion storeVersion = store.getMostRecentVersion();
		final int maxPid = storeVersion.getMaxPartitionId();
		// The array is indexed by partition id, so it has maxPid + 1 slots. A partition missing at
		// this version gives 0 here, whereas getPartitionsSizes is described as giving -1.
		// Example: maxPid 2 with partition 1 null gives [size0, 0, size2].
		final int[] sizes = new int[maxPid + 1];
		for (int pid = 0; pid <= maxPid; pid++) {
			final IStorePartitionVersion partition = storeVersion.getPartition(pid);
			sizes[pid] = null != partition ? partition.getRecords().size() : 0;
		}
		return sizes;
	}

	/**
	 * @return for each partition, the number of rows that are actually used by this store.
	 * O(p) where p = maximum number of partitions used
	 */
	@JmxOperation(desc = "The number of rows that are actually used by the partitions of latest version of this store."
			+ " Partitions that are not materialized at the latest version of this store will have a value of -1", params = {})
	public int[] getPartitionsSizes() {
		return StoreUtils.getPartitionSizes((IStore) this.store.getMostRecentVersion());
	}

	/**
	 * @return the names of the columns of the store
	 */
	@JmxAttribute(desc = "The names of the columns of the store.")
	public List<String> getColumnNames() {
		return store.getMetadata().getStoreFormat().getRecordFormat().getFieldNames();
	}

	/**
	 * @return the key fields of this store
	 */
	@JmxAttribute(desc = "The key fields of the store.")
	public List<String> getKeyColumnNames() {
		return store.getMetadata().getStoreFormat().getKeyFieldNames();
	}

	/**
	 * @return the unique indexes of the store
	 */
	@JmxAttribute(desc = "The unique indexes of the store.")
	public List<String> getUniqueIndexes() {
		return getFieldNames(store.getMetadata().getStoreFormat().getRecordFormat(), store.getMetadata().getUniqueFields());
	}

	/**
	 * @return the secondary indexes of the store
	 */
	@JmxAttribute(desc = "The secondary indexes of the store.")
	public List<String> getSecondaryIndexes() {
		return getFieldNames(store.getMetadata().getStoreFormat().getRecordFormat(), store.getMetadata().getSecondaryFields());
	}

	@JmxAttribute(desc = "Recommendation for indexes of the store")
	public List<String> getIndexRecommendations() {
		// A null or empty result from the query monitor gives an empty list rather than null.
		final List<IPair<TIntSet, Integer>> recommendations = queryMonitor.recommendStoreIndexes(getId());
		if (recommendations == null || recommendations.isEmpty()) {
			return Collections.emptyList();
		}

		final IRecordFormat recordFormat = store.getMetadata().getStoreFormat().getRecordFormat();
		// Each recommendation is rendered as "(names) - value". Example: a field group {0, 3}
		// whose names are a and d, with value 5, gives "(a, d) - 5"; names follow the set's
		// iteration order, which need not be ascending.
		return recommendations.stream().map(new Function<IPair<TIntSet, Integer>, String>() {
			@Override
			public String apply(IPair<TIntSet, Integer> recommendation) {
				final StringBuilder sb = new StringBuilder("(");
				final TIntSet fieldGroup = recommendation.getKey();
				fieldGroup.forEach(new TIntProcedure() {
					@Override
					public boolean execute(int value) {
						sb.append(recordFormat.getFieldName(value)).append(", ");
						return true;
					}
				});
				final int length = sb.length();
				// The builder starts with "(" (length 1), so it exceeds 2 only once a name and its
				// trailing ", " were appended; only then is that last separator cut. An empty
				// group therefore yields "() - value".
				if (length > 2) {
					sb.setLength(length - 2);
				}
				sb.append(") - ").append(recommendation.getRight());
				return sb.toString();
			}
		}).collect(Collectors.toList());
	}

	@JmxOperation(desc = "Clear the index recommendation of the store", params = {})
	public void clearIndexRecommendation() {
		queryMonitor.clearStoreIndexRecommendation(getId());
	}

	/**
	 * @return human-readable memory summary report
	 */
	@JmxOperation(desc = "Direct memory summary report", params = {})
	public String getDirectMemoryReport() {
		StoreSummaryReport report = StoreSummaryReport.from(store);
		// Plain numbers use the default-locale number format.
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		DecimalFormatSymbols percentFormatSymbols = new DecimalFormatSymbols();
		percentFormatSymbols.setNaN("N/A");
		percentFormatSymbols.setInfinity("inf");
		// The "#0%" pattern multiplies by 100 and drops decimals, so a ratio of 0.257 prints as
		// "26%"; NaN prints as "N/A" and infinity as "inf".
		NumberFormat percentFormat = new DecimalFormat("#0%", percentFormatSymbols);
		StringBuilder reportBuilder = new StringBuilder();
		printReportPreamble(report, reportBuilder, numberFormat, percentFormat);
		printReportTable(report, reportBuilder, numberFormat, percentFormat);
		return reportBuilder.toString();
	}

	protected void printReportPreamble(StoreSummaryReport report, StringBuilder builder, NumberFormat numberFormat, NumberFormat percentFormat) {
		// The labels and fieldValues are parallel arrays matched by index, so an added label needs
		// its value at the same position.
		String[] fields = {"Store name", "Field count", "Partition count", "Chunk size", "Garbage collection factor"};
		String[] fieldValues = {
				report.getStoreName(),
				numberFormat.format(report.getFieldCount()),
				numberFormat.format(report.getPartitionCount()),
				numberFormat.format(report.getChunkSize()),
				percentFormat.format(report.getGarbageCollectionFactor())
		};
		for (int i = 0; i < fields.length; i++) {
			printReportEntry(builder, fields[i], fieldValues[i]);
		}
		// An empty line separates the preamble from the table that follows.
		builder.append(System.lineSeparator());
	}

	/**
	 * The value goes through StringBuilder.append(Object), so any type works and null prints as
	 * "null". Each entry is "key: value" on its own line.
	 */
	protected <T> void printReportEntry(StringBuilder builder, String key, T value) {
		builder.append(key);
		builder.append(": ");
		builder.append(value);
		builder.append(System.lineSeparator());
	}

	protected void printReportTable(StoreSummaryReport report, StringBuilder builder, NumberFormat numberFormat, NumberFormat percentFormat) {
		ITableBuilder tableBuilder = new TableBuilder();
		final String[] columns = {"Partition id", "Chunk count", "Max row id", "Used rows", "Non-written rows", "Capacity", "Garbage ratio"};
		// The extractors must stay in the same order as columns, and descriptions below must also
		// follow that order, since header, rows and appendix are all matched by position.
		final List<Function<StoreSummaryReport.PartitionSummaryReport, String>> reportExtractors = List.of(
				(Function<StoreSummaryReport.PartitionSummaryReport, String>) partition -> numberFormat.format(partition.getPartitionId()),
				(Function<StoreSummaryReport.PartitionSummaryReport, String>) partition -> numberFormat.format(partition.getChunkCount()),
				(Function<StoreSummaryReport.PartitionSummaryReport, String>) partition -> numberFormat.format(partition.getMaxRowId()),
				(Function<StoreSummaryReport.PartitionSummaryReport, String>) partition -> numberFormat.format(partition.getUsedRows()),
				(Function<StoreSummaryReport.PartitionSummaryReport, String>) partition -> numberFormat.format(partition.getNonWrittenRows()),
				(Function<StoreSummaryReport.PartitionSummaryReport, String>) partition -> numberFormat.format(partition.getCapacity()),
				(Function<StoreSummaryReport.PartitionSummaryReport, String>) partition -> percentFormat.format(partition.getGarbageRatio())
		);
		String[] descriptions = new String[] {
			"the id of the partition",
			"the total number of alive chunks in the partition",
			"the maximum row id in use",
			"the total number of rows existing in the latest version of the partition",
			"the number of rows available to append new records",
			"the total number of rows allocated for the partition, takes sparse chunk compression into account",
			"the ratio of unused rows compared to the total used chunk capacity, takes sparse chunk compression into account"
		};

		// Extra width added to the longest header so columns do not touch.
		final int headerPadding = 3;
		printTableHeader(tableBuilder, columns, headerPadding);
		printTableContents(report, tableBuilder, reportExtractors);
		tableBuilder.endTableAndAppend(builder);

		// The log gets the preamble and table only; the appendix is appended after this, so it
		// appears in the returned text but not in the log.
		LOGGER.info(builder.toString());

		printReportAppendix(builder, columns, descriptions);
	}

	protected static void printTableHeader(ITableBuilder builder, String[] columns, int padding) {
		// Every column gets the same width: the longest header plus padding. With these headers
		// "Non-written rows" (16 characters) is the longest, so each column is 19 wide. An empty
		// columns array makes orElseThrow throw NoSuchElementException.
		final int columnWidth = padding + Arrays.stream(columns).mapToInt(String::length).max().orElseThrow();
		// One width per header, each set to the shared columnWidth.
		builder.startTable(Arrays.stream(columns).mapToInt(c -> columnWidth).toArray());
		builder.addCells(ITableBuilder.Orientation.RIGHT, (Object[]) columns);
		builder.addLineSeparator();
	}

	protected void printTableContents(StoreSummaryReport report, ITableBuilder builder,
			List<Function<StoreSummaryReport.PartitionSummaryReport, String>> reportExtractors) {
		for (StoreSummaryReport.PartitionSummaryReport partition : report.getPartitions()) {
			// One right-aligned row per partition, in the order the report lists them, each cell
			// produced by applying every extractor to that partition.
			builder.addCells(ITableBuilder.Orientation.RIGHT, reportExtractors.stream().map(f -> f.apply(partition)).toArray());
		}
	}

	private void printReportAppendix(StringBuilder builder, String[] columns, String[] descriptions) {
		// Each column is listed as "* name: description". The loop runs over columns, so
		// descriptions must be at least as long.
		builder.append("\nColumns:\n");
		for (int i = 0; i < columns.length; i++) {
			builder.append("* ");
			printReportEntry(builder, columns[i], descriptions[i]);
		}
	}

	/**
	 * @return MBeans for the fields, the indexes and the partitions contained in the store.
	 */
	@JmxChildren
	public Map<String, Object> getChildren() {
		final Map<String, Object> children = new HashMap<>();
		final IStoreMetadata metadata = store.getMetadata();

		// References
		final List<IReferenceMetadata> references = metadata.getReferencesMetadata();
		// Collectors.toMap throws IllegalStateException if two references share a name.
		final Map<String, IReferenceMetadata> refs = references.stream().collect(Collectors.toMap(IReferenceMetadata::getName, Function.identity()));
		children.put("References", refs);

		// Columns fields
		final IRecordFormat rf = metadata.getStoreFormat().getRecordFormat();
		final Map<String, Object> fields = new HashMap<>();
		for (int i = 0; i < rf.getFieldCount(); i++) {
			// Each field monitor gets this monitor and the field's index in the record format.
			fields.put("Field " + rf.getFieldName(i), new StoreFieldMonitor(this, i));
		}
		children.put("Fields", fields);

		// Partitions children
		final Map<String, Object> partitions = new HashMap<>();
		final IDictionaryProvider dictionaries = schema.getDictionaries().getStoreDictionaries(metadata.getName());
		// The partitions array of the store's base is read directly; null slots are skipped.
		final MultiVersionStorePartition[] storePartitions = store.getBase().partitions;
		final int partitionCount = storePartitions.length;
		for (int i = 0; i < partitionCount; i++) {
			final IMultiVersionStorePartition sp = storePartitions[i];
			if (sp != null) {
				// The partition id is zero-padded to three digits, e.g. id 7 gives
				// "Partition-007"; ids above 999 print in full.
				String name = String.format("Partition-%03d", sp.getPartitionId());
				partitions.put(name, new StorePartitionMonitor(sp, dictionaries, metadata));
			}
		}
		children.put("Partitions", partitions);

		// Indexes children
		final Map<String, Object> indexes = new HashMap<>();
		// The key fields are copied into a list so they can be compared with each unique index's
		// field list through the unique list's equals. With order-sensitive list equality, a
		// unique index holding the key fields in another order would not get the "Key: " prefix.
		final TIntList keyFields = new TIntArrayList(metadata.getStoreFormat().getKeyFields());
		final Map<String, Object> uniqueIndexes = new HashMap<>();
		for (final TIntList unique : metadata.getUniqueFields()) {
			final boolean isKey = unique.equals(keyFields);
			// Two indexes rendering to the same name would collide, and the later one replaces the
			// earlier in the map.
			final String name = (isKey ? "Key: " : "") + metadata.getFieldNames(unique);
			uniqueIndexes.put(name, new StoreIndexMonitor(unique, metadata, dictionaries));
		}
		indexes.put("Unique indexes", uniqueIndexes);
		final Map<String, Object> secondaryIndexes = new HashMap<>();
		for (final TIntList secondary : metadata.getSecondaryFields()) {
			// Secondary indexes are named by their field names alone, with no prefix.
			secondaryIndexes.put(metadata.getFieldNames(secondary), new StoreIndexMonitor(secondary, metadata, dictionaries));
		}
		indexes.put("Secondary indexes", secondaryIndexes);
		children.put("Indexes", indexes);

		return children;
	}

	/**
	 * @param format record format of the store
	 * @param from field groups of the indexes
	 * @return the names of the fields described by the index
	 */
	protected static List<String> getFieldNames(final IRecordFormat format, final TIntCollection[] from) {
		// One name string per field group, in array order; an empty array gives an empty list.
		final List<String> result = new ArrayList<>(from.length);
		for (final TIntCollection fs : from) {
			result.add(format.getFieldNames(fs));
		}
		return result;
	}
}
