/*
 * Renders a datastore's stores, dictionaries, store sizes, cursors, references and indexes as
 * fixed-width text tables built with TableBuilder. Every table follows the same call order:
 * startTable with one width per column, then title cells and separators, then one row per item,
 * then endTableAndAppend. The append methods write into a StringBuilder supplied by the caller.
 * Most print methods build into a fresh builder and hand its toString to the shared logger at INFO
 * level. The one exception is printReference, which writes to System.out when the target partition
 * is missing.
 */
package com.selsaren.store.impl;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.commons.internal.query.PlainToDictionarizedCursorAdapter;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.index.ISecondaryRecordIndexVersion;
import com.selsaren.index.IUniqueRecordIndexVersion;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;

import gnu.trove.list.TIntList;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Class to print the content of an {@link IDatastoreSchemaVersion}.
 *
 */
@SuppressWarnings("UseOfSystemOutOrSystemErr")
public class SchemaPrinter {

	/**
	 * Private constructor so the class is never instantiated; every member is static.
	 */
	private SchemaPrinter() {
		// nop
	}

	/**
	 * Shared logger that receives the text of each table produced by the print methods.
	 */
	private static final Logger LOGGER = Logger.getLogger(SchemaPrinter.class.getName());

	/**
	 * Builds one row per record in the view, with one 15-character column per field of the store's
	 * record format. Each record is decoded through the store's dictionaries.
	 */
	public static void printLiteralRecordSet(IMultiVersionDatastoreSchema schema, IMultiVersionStore store, IRecordSetView records) {
		int fieldWidth = 15;
		int[] widths = new int[store.getMetadata().getStoreFormat().getRecordFormat().getFieldCount()];
		Arrays.fill(widths, fieldWidth);
		ITableBuilder tb = new TableBuilder();
		tb.startTable(widths);
		for (int i = 0; i < records.size(); i++) {
			IRecordReader recordReader = records.read(i);
			// A null reader becomes a centred placeholder cell that names the index, so the row
			// position stays visible instead of the print failing.
			if (recordReader == null) {
				tb.addCenteredCell("null at index " + i);
			} else {
				// The lookup uses the same store name on every iteration, so each record gets the
				// same dictionary provider.
				IDictionaryProvider dictionaryProcedure = schema.getDictionaries().getStoreDictionaries(store.getMetadata().getName());
				Object[] tuple = PlainToDictionarizedCursorAdapter.toTuple(recordReader, dictionaryProcedure);
				// The tuple is expected to have one value per field, matching the width array
				// sized from the record format.
				tb.addCells(ITableBuilder.Orientation.LEFT, tuple);
			}
			tb.addLineSeparator();
		}

		StringBuilder stringBuilder = new StringBuilder();
		tb.endTableAndAppend(stringBuilder);
		// The logger receives a method reference, so the final toString is only run when the
		// logger accepts INFO messages.
		LOGGER.info(stringBuilder::toString);
	}

	/**
	 * Prints the content of the given storeName in the given datastore.
	 *
	 * @param d         datastore to print
	 * @param storeName name of the store to print
	 */
	public static void printStore(IDatastore d, String storeName) {
		// Uses the datastore's most recent version and omits the line-number column.
		printStore(d.getMostRecentVersion(), storeName, false);
	}

	/**
	 * Prints the content of a storeName.
	 *
	 * @param dv              version of the datastore to print
	 * @param storeName       name of the store to print
	 * @param printLineNumber <code>true</code> to add an extra column with the row of each record in the
	 *                        store
	 */
	public static void printStore(IDatastoreVersion dv, String storeName, boolean printLineNumber) {
		final StringBuilder stringBuilder = new StringBuilder();
		appendStore(dv, storeName, printLineNumber, stringBuilder);
		LOGGER.info(stringBuilder::toString);
	}

	/**
	 * Lays out a title row, then rows of field names, type metadata and index markers, then one
	 * row per record returned by a query that selects every field with an always-true condition.
	 * When printLineNumber is set, an extra last column holds the cursor's current row for each
	 * record.
	 */
	public static void appendStore(final IDatastoreVersion dv,
			final String storeName,
			final boolean printLineNumber,
			final StringBuilder stringBuilder) {
		IStoreVersion store = dv.getSchema().getStore(storeName);
		IStoreFormat storeFormat = store.getMetadata().getStoreFormat();
		// A store with no format is reported as an unknown store through an
		// IllegalArgumentException instead of printing an empty table.
		if (storeFormat == null) {
			throw new IllegalArgumentException(SchemaHelper.unknownStoreMessage(dv.getSchema().getMetadata(), storeName));
		}

		// For example, a record format of 4 fields with printLineNumber set gives 5 columns. Every
		// row array below is sized to this count.
		int numberOfFields = storeFormat.getRecordFormat().getFieldCount() + (printLineNumber ? 1 : 0);

		int fieldWidth = 15;
		ITableBuilder tb = new TableBuilder();
		int[] widths = new int[numberOfFields];
		Arrays.fill(widths, fieldWidth);
		tb.startTable(widths);
		tb.addCenteredCell(buildStoreHeader(storeFormat.getStoreName(), dv.getEpochId()));

		String[] columnNames = new String[numberOfFields];
		// The field names exclude the extra line-number column, so the query asks only for real
		// fields while columnNames carries the extra label.
		String[] fieldNames = new String[storeFormat.getRecordFormat().getFieldCount()];
		Object[]  fieldMetas = new Object[numberOfFields];
		Object[]  fieldIndexes = new Object[numberOfFields];
		for (int fi = 0; fi < storeFormat.getRecordFormat().getFieldCount(); fi++) {
			columnNames[fi] = storeFormat.getRecordFormat().getFieldName(fi);
			fieldNames[fi] = columnNames[fi];
			fieldMetas[fi] = buildFieldMeta(storeFormat.getRecordFormat().getType(fi));
			// Marks whether the field is a key and which unique and secondary indexes contain it,
			// for example "K U0 ".
			fieldIndexes[fi] = buildFieldIndexes(store, fi, true);
		}
		// The extra column gets a label and blank cells so that each header row has exactly
		// numberOfFields cells.
		if (printLineNumber) {
			columnNames[storeFormat.getRecordFormat().getFieldCount()] = "line number";
			fieldMetas[storeFormat.getRecordFormat().getFieldCount()] = "";
			fieldIndexes[storeFormat.getRecordFormat().getFieldCount()] = "";
		}

		tb.addLineSeparator();
		tb.addCells(ITableBuilder.Orientation.LEFT, (Object[]) columnNames);
		tb.addLineSeparator();
		tb.addCells(ITableBuilder.Orientation.LEFT, fieldMetas);
		tb.addLineSeparator();
		tb.addCells(ITableBuilder.Orientation.LEFT, fieldIndexes);
		tb.addLineSeparator();

		// Stays true only if the cursor yields no record, so an empty store still gets a visible
		// notice.
		boolean empty = true;

		// try-with-resources closes the cursor even when a transfer failure below is rethrown.
		try (ICursor result = dv.execute(new RecordQuery(storeName, BaseConditions.TRUE, fieldNames)))
		{
			while (result.next()) {
				empty = false;
				int row = result.getCurrentRow();
				IRecordReader recordReader = result.getRecord();
				// The array has one slot more than the record's fields when line numbers are on.
				// transfer fills the leading slots and the spare slot stays null.
				Object[] values = new Object[numberOfFields];
				try {
					recordReader.transfer(values);
				} catch (ClassCastException e) {
					throw new RuntimeException(
							"When printing store " + store.getMetadata().getName() + " could not transfer record " + recordReader, e);
				}

				Object[] content = new Object[numberOfFields];
				// With 5 columns and line numbers on, only the first 4 values are copied and slot
				// 4 then receives the row.
				int limit = printLineNumber ? numberOfFields - 1 : numberOfFields;
				for (int i = 0; i < limit; i++) {
					content[i] = values[i];
				}

				if (printLineNumber) {
					content[numberOfFields - 1] = row;
				}
				tb.addCells(ITableBuilder.Orientation.LEFT, content);
			}
		}

		if (empty) {
			tb.addCenteredCell("Store is empty");
		}

		tb.endTableAndAppend(stringBuilder);
	}

	/**
	 * Prints the stores contained in the given datastore.
	 *
	 * @param d the datastore to print
	 */
	public static void printStores(IDatastore d) {
		printStores(d.getMostRecentVersion());
	}

	/**
	 * Prints the stores contained in the given version of a datastore.
	 *
	 * @param dv the datastore version to print
	 */
	public static void printStores(IDatastoreVersion dv) {
		for (final String storeName : dv.getSchema().getMetadata().getStoreNames()) {
			printStore(dv, storeName, true);
		}
	}

	/**
	 * Appends nothing when the schema has no dictionary for that store and field. Otherwise it
	 * writes a two-column table of every position from 0 to size-1 and the value stored there.
	 */
	public static void appendDictionary(IDatastoreSchemaVersion schemaVersion, String storeName, String fieldName, StringBuilder stringBuilder) {
		final ITableBuilder tableBuilder = new TableBuilder();

		final int positionWidth = 10;
		final int valueWidth = 50;

		final IDictionary<?> dictionary = schemaVersion.getDictionaries().getDictionary(storeName, fieldName);

		if (dictionary == null) {
			return;
		}

		tableBuilder.startTable(new int[]{positionWidth, valueWidth});

		final boolean isEmpty = dictionary.size() == 0;
		// The title itself reports an empty dictionary, since the loop below then adds no rows.
		tableBuilder.addCenteredCell("Dictionary " + storeName + "." + fieldName + (isEmpty ? " is empty" : ""));
		tableBuilder.addLineSeparator();
		tableBuilder.addCells(ITableBuilder.Orientation.RIGHT, "position", "value");
		tableBuilder.addLineSeparator();

		for (int position = 0; position < dictionary.size(); position++) {
			// Concatenating with the empty string turns each position and value, null included,
			// into text.
			tableBuilder.addCells(ITableBuilder.Orientation.RIGHT, "" + position, "" + dictionary.read(position));
		}

		tableBuilder.endTableAndAppend(stringBuilder);
	}

	/**
	 * Appends all dictionaries.
	 *
	 */
	public static void appendDictionaries(IDatastoreSchemaVersion schemaVersion, StringBuilder stringBuilder) {
		// Store ids are walked from 0 up to the size of the store graph. Each field is passed to
		// appendDictionary, which skips fields that have no dictionary.
		for (int storeId = 0; storeId < schemaVersion.getStoreGraph().size(); storeId++) {
			IStoreVersion store = schemaVersion.getStore(storeId);

			IRecordFormat recordFormat = store.getMetadata().getStoreFormat().getRecordFormat();

			for (int fieldId = 0; fieldId < recordFormat.getFieldCount(); fieldId++) {
				String fieldName = recordFormat.getFieldName(fieldId);
				appendDictionary(schemaVersion, store.getMetadata().getName(), fieldName, stringBuilder);
			}
		}
	}

	/**
	 * Appends the order of each dictionary.
	 */
	public static void appendDictionariesSizes(IDatastoreSchemaVersion schemaVersion, StringBuilder stringBuilder) {
		// Produces a single table with one row per field that has a dictionary. Each row holds
		// "store field" and that dictionary's order, and fields without a dictionary get no row.
		final ITableBuilder tb = new TableBuilder();

		final int nameWidth = 60;
		final int sizeWidth = 20;
		tb.startTable(new int[]{nameWidth, sizeWidth});
		tb.addCenteredCell("Dictionary orders");

		tb.addLineSeparator();
		tb.addCells(ITableBuilder.Orientation.LEFT,
				"Dictionary",
				"Order");
		tb.addLineSeparator();

		for (int storeId = 0; storeId < schemaVersion.getStoreGraph().size(); storeId++) {
			IStoreVersion store = schemaVersion.getStore(storeId);
			String storeName = store.getMetadata().getName();
			IRecordFormat recordFormat = store.getMetadata().getStoreFormat().getRecordFormat();

			for (int fieldId = 0; fieldId < recordFormat.getFieldCount(); fieldId++) {
				// The lookup here is by store id and field id, and a null result means the field
				// is not dictionarized.
				IDictionary<Object> dictionary = schemaVersion.getDictionaries().getDictionary(storeId, fieldId);

				if (dictionary != null) {
					String fieldName = recordFormat.getFieldName(fieldId);
					String name = storeName + " " + fieldName;

					tb.addCells(ITableBuilder.Orientation.LEFT,
							name,
							dictionary.getOrder());
				}
			}
		}

		tb.endTableAndAppend(stringBuilder);
	}

	/**
	 * Prints the sizes of stores and their partitions from the given {@link IDatabaseVersion}.
	 *
	 * @param d Database to read stats from.
	 */
	public static void printStoresSizes(IDatabaseVersion d) {
		// Reads per-table partition statistics from the database's query runner and labels the
		// table with this version's epoch.
		printStoresSizes(d.getQueryRunner().statistics(), d.getEpochId());
	}

	public static void printStoresSizes(final IStatisticsQueryRunner statisticsQueryRunner, final long epochId) {
		final StringBuilder stringBuilder = new StringBuilder();
		// This path always asks for the six-column layout that includes sizes.
		appendStoresSizes(statisticsQueryRunner, true, stringBuilder, epochId);
		LOGGER.info(stringBuilder::toString);
	}

	/**
	 * printSizes selects between a six-column layout with sizes and a four-column layout with max
	 * row ids only. The header row and every data row must match the chosen column count.
	 */
	private static void appendStoresSizes(IStatisticsQueryRunner statisticsQueryRunner, boolean printSizes, StringBuilder stringBuilder, long epochId) {
		final ITableBuilder tb = new TableBuilder();
		if (printSizes) {
			tb.startTable(new int[]{20, 20, 20, 15, 50, 50});
		} else {
			tb.startTable(new int[]{20, 20, 15, 50});
		}
		tb.addCenteredCell("Store lengths at epoch " + epochId);

		tb.addLineSeparator();
		if (printSizes) {
			tb.addCells(ITableBuilder.Orientation.LEFT,
					"Store name",
					"Size",
					"Max row id",
					"Partitions",
					"Partition sizes",
					"Partition max row ids");
		} else {
			tb.addCells(ITableBuilder.Orientation.LEFT,
					"Store name",
					"Max row id",
					"Partitions",
					"Partition max used rows");
		}
		tb.addLineSeparator();

		// Order all tables by name
		final Map<String, List<PartitionStatistics>>
				orderedStatistics =
				new TreeMap<>(statisticsQueryRunner.getTablesStatistics());

		orderedStatistics.forEach((tableName, tableStatistics) -> appendStoreSizesToTable(tableName, tableStatistics, tb, printSizes));

		tb.endTableAndAppend(stringBuilder);
	}

	/**
	 * Writes one row per table. Partitions with max row ids 10 and 5 give "10, 5" and a store
	 * total of 15.
	 */
	private static void appendStoreSizesToTable(String tableName,
			List<PartitionStatistics> tableStatistics,
			ITableBuilder tb,
			boolean appendStoreSizes) {
		// The partition count is the number of statistics entries, including entries whose size is
		// negative.
		long partitionsCount = tableStatistics.size();
		String
				partitionsMaxRows =
				tableStatistics
						.stream()
						.map(p -> Long.toString(p.getMaxRowId()))
						.collect(Collectors.joining(", "));
		long storeMaxRows =
				tableStatistics
						.stream()
						.mapToLong(PartitionStatistics::getMaxRowId)
						.sum();
		if (appendStoreSizes) {
			// Negative partition sizes are dropped from both the list and the total. Sizes 3, -1
			// and 7 give "3, 7" and 10, so the list can be shorter than the partition count.
			String
					partitionsSizes =
					tableStatistics
							.stream()
							.mapToLong(p -> p.getSize())
							.filter(i -> i >= 0L)
							.mapToObj(Long::toString)
							.collect(Collectors.joining(", "));
			long
					storeSize =
					tableStatistics
							.stream()
							.mapToLong(PartitionStatistics::getSize)
							.filter(i -> i >= 0L)
							.sum();

			tb.addCells(ITableBuilder.Orientation.LEFT,
					tableName,
					Long.toString(storeSize),
					Long.toString(storeMaxRows),
					Long.toString(partitionsCount),
					partitionsSizes,
					partitionsMaxRows);
		} else {
			tb.addCells(ITableBuilder.Orientation.LEFT,
					tableName,
					Long.toString(storeMaxRows),
					Long.toString(partitionsCount),
					partitionsMaxRows);
		}
	}

	public static void printCursor(final ICursor cursor) {
		final StringBuilder stringBuilder = new StringBuilder();
		appendCursor(cursor, stringBuilder);
		LOGGER.info(stringBuilder::toString);
	}

	/**
	 * Rewinds the cursor first, so rows already consumed are shown again, then reads it to its
	 * end. A cursor with no record format yields a one-column table with a notice and no rows.
	 */
	public static void appendCursor(final ICursor cursor, final StringBuilder stringBuilder) {
		final ITableBuilder tb = new TableBuilder();
		IRecordFormat
				format =
				cursor.getRecordFormat();
		// The rewind happens before the format check, so it runs even for a cursor without a
		// format.
		cursor.rewind();
		if (format == null) {
			tb.startTable(new int[]{40});
			tb.addCenteredCell("Cursor with no format");
		} else {
			int fieldWidth = 15;
			int columnsCount = format.getFieldCount();
			final int[] widths = new int[columnsCount];
			Arrays.fill(widths, fieldWidth);
			tb.startTable(widths);
			tb.addCenteredCell("Cursor content");
			tb.addLineSeparator();

			Object[] names = new Object[columnsCount];
			Object[] types = new Object[columnsCount];
			for (int i = 0; i < columnsCount; i++) {
				names[i] = cursor.getRecordFormat().getFieldName(i);
				// The lowercase flag renders dictionary types as "d" here, unlike the "D" used in
				// store tables.
				types[i] = buildFieldMeta(format.getType(i), true);
			}

			tb.addCells(ITableBuilder.Orientation.LEFT, names);
			tb.addCells(ITableBuilder.Orientation.LEFT, types);
			tb.addLineSeparator();

			while (cursor.next()) {
				IRecordReader recordReader = cursor.getRecord();
				Object[] content = new Object[columnsCount];
				for (int i = 0; i < columnsCount; i++) {
					// Null fields are written as the text "null" and are not read from the record.
					if (recordReader.isNull(i)) {
						content[i] = "null";
					} else {
						content[i] = recordReader.read(i);
					}
				}
				tb.addCells(ITableBuilder.Orientation.LEFT, content);
			}
		}
		tb.endTableAndAppend(stringBuilder);
	}

	/**
	 * For each store, each declared reference and each partition id, finds the concrete reference
	 * with the same name and prints it. Null partitions are skipped, and only the first matching
	 * concrete reference in a partition is printed.
	 */
	public static void printReferences(IDatastoreSchemaVersion schema) {
		int storeCount = schema.getMetadata().getStoreCount();

		for (int storeId = 0; storeId < storeCount; storeId++) {
			IStoreVersion store = schema.getStore(storeId);

			for (IReferenceMetadata ref : store.getMetadata().getReferencesMetadata()) {
				// The comparison uses <= because the loop treats getMaxPartitionId as the highest
				// valid id.
				for (int p = 0; p <= store.getMaxPartitionId(); p++) {
					IStorePartitionVersion partition = store.getPartition(p);
					if (partition != null) {
						int count = partition.getReferenceCount();

						for (int refIdx = 0; refIdx < count; refIdx++) {
							IConcreteReferenceVersion cRef = partition.getConcreteReference(refIdx);
							if (ref.getName().equals(cRef.getMetadata().getName())) {
								printReference(schema, cRef);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the reference's position in the store's reference list and uses that position directly
	 * as the index into each partition's concrete references. An unknown name raises
	 * IllegalArgumentException.
	 */
	public static void printReferences(IDatastoreSchemaVersion schema, String storeName, String referenceName) {
		IStoreVersion store = schema.getStore(storeName);

		int refPos = -1;
		{
			int i = 0;
			for (IReferenceMetadata ref : store.getReferences()) {
				if (ref.getName().equals(referenceName)) {
					refPos = i;
					break;
				}
				i++;
			}
			if (refPos < 0) {
				throw new IllegalArgumentException(String.format("Unknown refrence in store %s: %s", storeName, referenceName));
			}
		}

		for (int p = 0; p <= store.getMaxPartitionId(); p++) {
			IStorePartitionVersion partition = store.getPartition(p);
			if (partition != null) {
				IConcreteReferenceVersion cRef = partition.getConcreteReference(refPos);
				// When assertions are enabled, this checks that the positional lookup landed on a
				// reference with the requested name.
				assert cRef.getMetadata().getName().equals(referenceName): cRef.getMetadata();
				printReference(schema, cRef);
			}
		}
	}

	/**
	 * Produces one row per owner record, made of the owner's decoded fields, a "rows" column of
	 * the form "ownerRow->targetRow", and the target's decoded fields. When the target partition
	 * is null, a single line ending in "(empty)" is printed to System.out and nothing is logged.
	 */
	public static void printReference(IDatastoreSchemaVersion schema, IConcreteReferenceVersion ref) {
		IStorePartitionView owner = schema
				.getStore(ref.getMetadata().getOwnerStoreName())
				.getPartition(ref.getOwnerPartitionId());
		IStoreMetadata ownerMetadata = owner.getStoreMetadata();
		int[] ownerReferenceFields = ref.getMetadata().getOwnerFieldPositions();
		IRecordFormat ownerFormat = ownerMetadata.getStoreFormat().getRecordFormat();
		int ownerFieldsCount = ownerFormat.getFieldCount();

		IStorePartitionView target = schema
				.getStore(ref.getMetadata().getTargetStoreName())
				.getPartition(ref.getTargetPartitionId());
		if (target == null) {
			System.out.println(
					"Concrete reference "
							+ ref.getMetadata().getName()
							+ ": "
							+ owner
							+ " -> "
							+ ref.getMetadata().getTargetStoreMetadata()
							+ "["
							+ ref.getTargetPartitionId()
							+ "] (empty)");
			return;
		}

		IStoreMetadata targetStoreMetadata = target.getStoreMetadata();
		int[] targetReferenceFields = ref.getMetadata().getTargetFieldPositions();
		IRecordFormat targetFormat = targetStoreMetadata.getStoreFormat().getRecordFormat();
		int targetFieldsCount = targetFormat.getFieldCount();

		ITableBuilder tb = new TableBuilder();
		{
			int fieldWidth = 15;
			// For example, 3 owner fields and 2 target fields give 6 columns, with the middle
			// column holding row numbers.
			int tableLength = targetFieldsCount + ownerFieldsCount + 1;
			final int[] widths = new int[tableLength];
			Arrays.fill(widths, fieldWidth);
			tb.startTable(widths);
		}
		tb.addCenteredCell(
				"Concrete reference " + ref.getMetadata().getName() + ": " + owner + " -> " + target);
		tb.addLineSeparator();

		// The key position arrays must have equal length because key k of the owner pairs with key
		// k of the target. This check runs after the table is started but before any row is added.
		if (ownerReferenceFields.length != targetReferenceFields.length) {
			throw new IxdaRoRuntimeException("Key fields are not matching ");
		}

		String[]
				ownerKeyFields =
				IntStream
						.range(0, ownerFieldsCount)
						.mapToObj(ownerFormat::getFieldName)
						.toArray(String[]::new);
		// With owner key positions {2, 0}, field 2 is labelled " (key 0)" and field 0 is labelled
		// " (key 1)". The target loop below labels its fields the same way so pairs line up.
		for (int k = 0; k < ownerReferenceFields.length; k++) {
			int i = ownerReferenceFields[k];
			ownerKeyFields[i] = ownerKeyFields[i] + " (key " + k + ")";
		}
		String[]
				targetKeyFields =
				IntStream
						.range(0, targetFieldsCount)
						.mapToObj(targetFormat::getFieldName)
						.toArray(String[]::new);
		for (int k = 0; k < targetReferenceFields.length; k++) {
			int i = targetReferenceFields[k];
			targetKeyFields[i] = targetKeyFields[i] + " (key " + k + ")";
		}

		Object[] mergedArray = concatenateArrays(ownerKeyFields, new Object[]{"rows"}, targetKeyFields);

		tb.addCells(ITableBuilder.Orientation.LEFT, mergedArray);
		tb.addLineSeparator();

		IDictionaryProvider
				ownerDicProvider =
				schema.getDictionaries().getStoreDictionaries(ownerMetadata.getName());

		IDictionaryProvider
				targetDicProvider =
				schema.getDictionaries().getStoreDictionaries(targetStoreMetadata.getName());
		// Every owner record in the partition is visited. The callback returns true after each
		// one.
		owner.getRecords().scan((row, recordReader) -> {

			/* Decode and add the owner tuple */
			Object[] ownerTuple =
					PlainToDictionarizedCursorAdapter.toTuple(recordReader, ownerDicProvider);

			/* Retrieve and decode the target tuple */
			Object[] targetTuple;
			// The result is either a row in the target partition or NO_REFERENCE when the owner
			// row has no link.
			int linkingValue = ref.getReferencedRow(target, row);
			if (linkingValue != IConcreteReference.NO_REFERENCE) {
				IRecordReader read = target.getRecords().read(linkingValue);
				// A link to a row that reads back as null is filled with "!!", while a missing
				// link is filled with "No target", so the two cases stay distinguishable.
				if (read == null) {
					targetTuple = new Object[targetFieldsCount];
					Arrays.fill(targetTuple, "!!");
				} else {
					targetTuple = PlainToDictionarizedCursorAdapter.toTuple(read, targetDicProvider);
				}
			} else {
				targetTuple = new Object[targetFieldsCount];
				Arrays.fill(targetTuple, "No target");
			}

			// For example, owner row 4 linked to target row 9 shows "4->9". An unlinked row shows
			// the NO_REFERENCE value after the arrow.
			Object[] mergedRow = concatenateArrays(ownerTuple, new Object[]{row + "->" + linkingValue}, targetTuple);
			tb.addCells(ITableBuilder.Orientation.LEFT, mergedRow);

			return true;
		});

		StringBuilder stringBuilder = new StringBuilder();
		tb.endTableAndAppend(stringBuilder);
		LOGGER.info(stringBuilder::toString);
	}

	/**
	 * Field positions, field dictionaries and names come from the first partition's index at
	 * indexPos, then each partition is printed in its own section. Positions whose row is
	 * Integer.MAX_VALUE are skipped. An empty store logs a message and returns.
	 */
	public static void printUniqueIndex(IDatastoreSchemaVersion schemaVersion, String storeName, int indexPos) {
		List<? extends IStorePartitionVersion>
				partitions =
				schemaVersion.getPartitions(storeName);
		if (partitions.isEmpty()) {
			LOGGER.info(() -> String.format("The store %s is empty at epoch %d", storeName, schemaVersion.getEpochId()));
			return;
		}
		IStorePartitionVersion partition = partitions.get(0);
		IUniqueRecordIndexVersion index = partition.getUniqueIndexes()[indexPos];
		int[] fieldPositions = index.getFieldPositions();


		IDictionaryProvider
				dicProvider =
				schemaVersion.getDictionaries().getStoreDictionaries(storeName);
		// fieldDics[i] decodes component i of an index point, in the same order as fieldPositions.
		IDictionary<?>[]
				fieldDics =
				IntStream.of(fieldPositions)
						.mapToObj(dicProvider::getDictionary)
						.toArray(IDictionary[]::new);

		String[]
				fieldNames =
				IntStream
						.of(fieldPositions)
						.mapToObj(schemaVersion.getMetadata().getFields(storeName)::get)
						.toArray(String[]::new);

		ITableBuilder tb = new TableBuilder();

		int[] widths = new int[]{12, 20, 25, 12};
		tb.startTable(widths);
		tb.addCenteredCell(
				String.format("Unique Index %d of store %s at epoch %d", indexPos, storeName,
						schemaVersion.getEpochId()));
		tb.addCenteredCell(
				String.format("Fields: %s", Arrays.toString(fieldNames)));

		for (IStorePartitionVersion currentPartition : partitions) {
			tb.addLineSeparator();

			IUniqueRecordIndexVersion currentIndex = currentPartition.getUniqueIndexes()[indexPos];
			IDictionary<?> dic = currentIndex.getDictionary();
			tb.addCenteredCell(
					"Partition " + currentPartition.getPartitionId() + " (dic @" + Integer.toHexString(System.identityHashCode(
							dic)) + ")");

			tb.addLineSeparator();
			tb.addCells(ITableBuilder.Orientation.RIGHT, "#", "Point", "Undictionarized Point", "Row");
			tb.addLineSeparator();

			/*
			 * Create the point and point value providers based on the type of the
			 * index's dictionary
			 */
			IntFunction<String> pointProvider;
			IntFunction<String> pointValueProvider;
			// For a single-field index each position holds one int code. If position 3 holds 17,
			// the Point column shows "17" and the next column shows the field dictionary's value
			// at 17. Multi-field points are int arrays whose component i is decoded by
			// fieldDics[i].
			if (fieldPositions.length == 1) {
				// Single-valued index
				@SuppressWarnings("unchecked")
				IDictionary<Integer> indexDic = (IDictionary<Integer>) dic;
				IDictionary<?> fieldDic = fieldDics[0];
				pointProvider = position -> Objects.toString(indexDic.readInt(position));
				pointValueProvider = position -> Objects.toString(
						fieldDic.read(indexDic.readInt(position)));
			} else {
				// Multi-valued index
				@SuppressWarnings("unchecked")
				IDictionary<int[]> indexDic = (IDictionary<int[]>) dic;
				pointProvider = position -> Arrays.toString(indexDic.read(position));
				pointValueProvider = position -> {
					int[] pointToDecode = indexDic.read(position);
					Object[] values = new Object[pointToDecode.length];
					for (int i = 0; i < pointToDecode.length; i++) {
						values[i] = fieldDics[i].read(pointToDecode[i]);
					}
					return Arrays.toString(values);
				};
			}

			// Every position of the index dictionary is visited, and getRow maps each position to
			// its record row.
			int dicSize = dic.getSize();
			for (int pos = 0; pos < dicSize; pos++) {
				final int row = currentIndex.getRow(pos);

				// Integer.MAX_VALUE marks a position with no row
				if (row == Integer.MAX_VALUE) {
					continue;
				}

				final String point = pointProvider.apply(pos);
				final String pointValues = pointValueProvider.apply(pos);

				tb.addCells(ITableBuilder.Orientation.RIGHT, pos, point, pointValues, row);
			}
		}
		StringBuilder stringBuilder = new StringBuilder();
		tb.endTableAndAppend(stringBuilder);
		LOGGER.info(stringBuilder::toString);
	}

	/**
	 * Follows the same layout as printUniqueIndex, but a partition whose index has no dictionary
	 * gets only a separator and no section. The rows for each point are fetched into a bitmap, and
	 * at most 10 of them are listed.
	 */
	public static void printSecondaryIndex(IDatastoreSchemaVersion schemaVersion, String storeName, int indexPos) {
		List<? extends IStorePartitionVersion>
				partitions =
				schemaVersion.getPartitions(storeName);
		if (partitions.isEmpty()) {
			LOGGER.info(() -> String.format("The store %s is empty at epoch %d", storeName, schemaVersion.getEpochId()));
			return;
		}
		IStorePartitionVersion partition = partitions.get(0);
		ISecondaryRecordIndexVersion index = partition.getSecondaryIndexes()[indexPos];
		int[] fieldPositions = index.getFieldPositions();
		IDictionaryProvider
				dicProvider =
				schemaVersion.getDictionaries().getStoreDictionaries(storeName);
		IDictionary<?>[]
				fieldDics =
				IntStream.of(fieldPositions)
						.mapToObj(dicProvider::getDictionary)
						.toArray(IDictionary[]::new);
		int fieldCount = fieldPositions.length;
		String[]
				fieldNames =
				IntStream
						.of(fieldPositions)
						.mapToObj(schemaVersion.getMetadata().getFields(storeName)::get)
						.toArray(String[]::new);

		ITableBuilder tb = new TableBuilder();

		int[] widths = new int[]{12, 20, 25, 12};
		tb.startTable(widths);
		tb.addCenteredCell(
				String.format("Secondary Index %d of store %s at epoch %d", indexPos, storeName,
						schemaVersion.getEpochId()));
		tb.addCenteredCell(
				String.format("Fields: %s", Arrays.toString(fieldNames)));

		for (IStorePartitionVersion currentPartition : partitions) {
			tb.addLineSeparator();

			ISecondaryRecordIndexVersion currentIndex = currentPartition.getSecondaryIndexes()[indexPos];
			if (!currentIndex.hasDictionary()) {
				continue;
			}
			IDictionary<?> dic = currentIndex.getDictionary();
			tb.addCenteredCell(
					"Partition " + currentPartition.getPartitionId() + " (dic @" + Integer.toHexString(System.identityHashCode(
							dic)) + ")");

			tb.addLineSeparator();
			tb.addCells(ITableBuilder.Orientation.RIGHT, "#", "Point", "Undictionarized Point", "Rows");
			tb.addLineSeparator();

			/*
			 * Create the point provider based on the type of the
			 * index's dictionary
			 */
			IntFunction<int[]> pointProvider;
			// A single code is wrapped in a one-element array so that fetchRows and the decoder
			// always receive the same int[] shape.
			if (fieldPositions.length == 1) {
				// Single-valued index
				pointProvider = position -> new int[]{dic.readInt(position)};
			} else {
				// Multi-valued index
				@SuppressWarnings("unchecked")
				IDictionary<int[]> indexDic = (IDictionary<int[]>) dic;
				pointProvider = indexDic::read;
			}

			// Create the point decoder
			Function<int[], String>
					pointDecoder =
					pointToDecode -> {
						// The decoder reads fieldCount components, so each point must have one
						// code per indexed field.
						Object[] values = new Object[fieldCount];
						for (int i = 0; i < fieldCount; i++) {
							values[i] = fieldDics[i].read(pointToDecode[i]);
						}
						return Arrays.toString(values);
					};

			// One bitmap is reused for every position. It is cleared before each fetch, and the
			// supplier hands back this same instance.
			IClearableBitmap bitmap = new ChunkedBitmap(100);

			int dicSize = dic.getSize();
			for (int pos = 0; pos < dicSize; pos++) {
				final int[] point = pointProvider.apply(pos);

				bitmap.clear();
				currentIndex.fetchRows(point, () -> bitmap);

				// Points with no matching rows are left out of the table.
				if (bitmap.isEmpty()) {
					continue;
				}

				final String pointValues = pointDecoder.apply(point);

				final int displayedRows = 10;
				// Taking 11 rows reveals overflow. With 14 matches the array has 11 entries, so
				// the first 10 are printed followed by ", ...]". With exactly 10 matches the list
				// closes with "]".
				int[]
						rows =
						bitmap
								.stream()
								.limit(displayedRows + 1) // +1 in order to decide if the set is too big
								.toArray();
				String
						strRow =
						IntStream
								.of(rows)
								.limit(displayedRows)
								.mapToObj(Integer::toString)
								.collect(Collectors.joining(", ",
										"[",
										rows.length > displayedRows ? ", ...]" : "]"));

				tb.addCells(ITableBuilder.Orientation.RIGHT, pos, Arrays.toString(point), pointValues, strRow);
			}
		}
		StringBuilder stringBuilder = new StringBuilder();
		tb.endTableAndAppend(stringBuilder);
		LOGGER.info(stringBuilder::toString);
	}

	/**
	 * Prints all unique indexes of every store first, then all secondary indexes.
	 */
	public static void printIndexes(IDatastoreSchemaVersion version) {
		printUniqueIndexes(version);
		printSecondaryIndexes(version);
	}

	public static void printUniqueIndexes(IDatastoreSchemaVersion version) {
		version.getMetadata().getStoreNames().forEach(s -> printUniqueIndexes(version, s));
	}

	public static void printUniqueIndexes(IDatastoreSchemaVersion version, String storeName) {
		// Get an instance of the store at the given epoch
		int numberOfIndexes = version.getStore(storeName).getMetadata().getUniqueFields().length;
		IntStream.range(0, numberOfIndexes).forEach(n -> {
			printUniqueIndex(version, storeName, n);
		});
	}

	public static void printSecondaryIndexes(IDatastoreSchemaVersion version) {
		version.getMetadata().getStoreNames().forEach(s -> printSecondaryIndexes(version, s));
	}

	public static void printSecondaryIndexes(IDatastoreSchemaVersion version, String storeName) {
		// Get an instance of the store at the given epoch
		int numberOfIndexes = version.getStore(storeName).getMetadata().getSecondaryFields().length;
		IntStream.range(0, numberOfIndexes).forEach(n -> {
			printSecondaryIndex(version, storeName, n);
		});
	}

	protected static String buildFieldMeta(int type) {
		return buildFieldMeta(type, false);
	}

	/**
	 * Appends flag letters in the fixed order D or d, A, N after the content type. A nullable
	 * dictionarized type gives "<type> [DN]", and a type with no flags gives "<type> []".
	 */
	protected static String buildFieldMeta(int type, boolean lowercaseDic) {
		StringBuilder sb = new StringBuilder();
		String strType = Types.getContentTypeString(type);
		sb.append(strType)
				.append(" [")
				.append(Types.isDictionary(type) ? (lowercaseDic ? "d" : "D") : "")
				.append(Types.isArray(type) ? "A" : "")
				.append(Types.isNullable(type) ? "N" : "")
				.append("]");
		return sb.toString();
	}

	/**
	 * Returns "K " when the field is among the key fields and indicateKey is set, then "U<n> " for
	 * each unique index and "S<n> " for each secondary index containing the field. A key field in
	 * unique index 0 and secondary index 1 gives "K U0 S1 ", and a field with no role gives an
	 * empty string.
	 */
	public static String buildFieldIndexes(IStoreVersion store, int fieldIndex, boolean indicateKey) {
		StringBuilder sb = new StringBuilder();

		if (indicateKey) {
			for (int keyField : store.getMetadata().getStoreFormat().getKeyFields()) {
				if (keyField == fieldIndex) {
					sb.append("K ");
					break;
				}
			}
		}
		TIntList[] uniqueFields = store.getMetadata().getUniqueFields();
		for (int uii = 0; uii < uniqueFields.length; uii++) {
			if (uniqueFields[uii].contains(fieldIndex)) {
				sb.append("U").append(uii).append(" ");
			}
		}

		TIntList[] secondaryFields = store.getMetadata().getSecondaryFields();
		for (int sii = 0; sii < secondaryFields.length; sii++) {
			if (secondaryFields[sii].contains(fieldIndex)) {
				sb.append("S").append(sii).append(" ");
			}
		}
		return sb.toString();
	}

	protected static String buildStoreHeader(String storeName, final long epoch) {
		// Title text for a store table, such as "name at epoch 12".
		return storeName + " at epoch " + epoch;
	}

	/**
	 * Flattens the arrays in argument order into one Object[]. For example, {a, b}, {c} and {d}
	 * give {a, b, c, d}.
	 */
	protected static Object[] concatenateArrays(final Object[]... arrays) {
		return Stream.of(arrays).flatMap(Stream::of).toArray();
	}

}
