/*
 * Prints a readable, indented report on one version of a datastore schema: its epoch, then for
 * each store its key fields, partitioning, row count, per-field value statistics, references and
 * secondary indexes. The static entry point builds a printer around the schema, and each level of
 * the report gets a Printer shifted one step deeper. The field, reference and index sections each
 * walk every partition of the store, skipping null partitions, and count into Trove maps. Counting
 * is capped at BIG distinct keys, and printCountMap turns those maps into either a full listing or
 * just a count, plus an average number of rows per value.
 */
package com.selsaren.store.impl;

import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.impl.QFSBitmap;
import com.selsaren.dic.IDictionary;
import com.selsaren.index.ISecondaryRecordIndexVersion;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.plan.impl.ResultMerger;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IReferenceMetadata;
import com.syvirel.fwk.format.impl.DoubleFormatter;

import gnu.trove.list.TIntList;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.IntStream;

/**
 * Pretty and intelligent printing of an {@link IDatastoreSchemaVersion}.
 *
 */
public class SmartSchemaPrinter {

	/**
	 * Maps with fewer distinct keys than this are printed in full; larger ones print only their
	 * size.
	 */
	protected static final int SMALL = 20;
	/**
	 * Caps how many distinct keys are collected per field or index, which bounds memory on
	 * high-cardinality data.
	 */
	protected static final int BIG = 10_000;
	protected static final DoubleFormatter formatter = new DoubleFormatter(Locale.getDefault(), "#.##");

	protected final IDatastoreSchemaVersion schema;

	private SmartSchemaPrinter(IDatastoreSchemaVersion schema) {
		super();
		this.schema = schema;
	}

	public static void printSchema(IDatastoreSchemaVersion schema, PrintStream out) {
		new SmartSchemaPrinter(schema).printSchema(out);
	}

	protected void printSchema(PrintStream out) {
		final int storeCount = this.schema.getMetadata().getStoreCount();
		final Printer printer = new Printer(out, "");
		printer.println("Datastore schema smart printing");
		printer.println("Epoch: " + this.schema.getEpochId());
		// Store ids are dense from zero to storeCount - 1, and each store is printed one level
		// deeper than the header.
		for (int storeId = 0; storeId < storeCount; storeId++) {
			printStore(storeId, printer.shift());
			printer.println("");
		}
	}

	protected void printStore(int storeId, Printer printer) {
		final IStoreVersion store = this.schema.getStore(storeId);
		printer.println("Store " + store.getMetadata().getName());
		final Printer shift = printer.shift();

		shift.println("At epoch " + store.getEpochId());
		shift.println("Key fields: " + store.getMetadata().getStoreFormat().getKeyFieldNames());
		shift.println(
				"Partitioning: " + store.getMetadata().getPartitioning().toHumanString(store.getMetadata().getStoreFormat()
				.getRecordFormat()::getFieldName));
		shift.println("Number of rows : " + StoreUtils.getSize(store));
		IntStream.range(0, store.getMetadata().getStoreFormat().getRecordFormat().getFieldCount())
		.forEach(f -> printField(storeId, f, shift));

		StreamUtil.ofIndexes(store.getMetadata().getReferencesMetadata())
		.forEach(refId -> printReference(storeId, refId, shift));
		StreamUtil.ofIndexes(store.getMetadata().getSecondaryFields())
		.forEach(indexId -> printSecondaryIndex(storeId, indexId, shift));
	}

	protected void printField(int storeId, int fieldId, Printer out) {
		final IStoreVersion store = this.schema.getStore(storeId);
		final IStoreMetadata metadata = store.getMetadata();
		final String fieldName = metadata.getStoreFormat().getRecordFormat().getFieldName(fieldId);

		final IDictionary<?> dic = this.schema.getDictionaries().getDictionary(storeId, fieldId);

		final StringBuilder indexToString = new StringBuilder();
		for (final TIntList index : metadata.getUniqueFields()) {
			if (index.contains(fieldId)) {
				indexToString.append("Unique on ").append(store.getFieldNames(index)).append(" ");
			}
		}
		for (TIntList index : metadata.getSecondaryFields()) {
			if (index.contains(fieldId)) {
				indexToString.append("Secondary index on ").append(store.getFieldNames(index)).append(" ");
			}
		}

		// Keys are decoded values when the field has a dictionary, otherwise the raw values as
		// read.
		final TObjectIntMap<Object> rowsByValue = new TObjectIntHashMap<>();

		// Partition ids run from 0 to getMaxPartitionId() inclusive; ids with no partition return
		// null and are skipped.
		for (int partitionId = 0; partitionId < store.getMaxPartitionId() + 1; partitionId++) {
			final IStorePartitionVersion partition = store.getPartition(partitionId);
			if (null != partition) {
				partition.getRecords().scan(new IRecordProcedure() {

					@Override
					public boolean process(int row, IRecordReader record) {
						final Object v = record.read(fieldId);
						// With a dictionary, the stored value is the dictionary position, so it is
						// cast to Integer and decoded.
						final Object dv = null == dic ? v : dic.read((Integer) v);
						// Once BIG distinct values are held, nothing more is counted, not even
						// rows of values already present, so later counts are partial.
						if (rowsByValue.size() < BIG) {
							rowsByValue.adjustOrPutValue(dv, 1, 1);
						}
						return true;
					}
				});
			}
		}

		out.println("Field " + fieldName + ": ");
		final Printer shift = out.shift();
		final String s = indexToString.toString();
		if (!s.isEmpty()) {
			shift.println("Indexes : " + s);
		}
		printCountMap(rowsByValue, shift);
		if (null != dic) {
			shift.println("Dictionary size: " + dic.size());
		}
	}

	protected void printReference(int ownerStoreId, int referenceId, Printer out) {
		final IStoreVersion owner = this.schema.getStore(ownerStoreId);
		final IReferenceMetadata metadata = owner.getMetadata().getReferencesMetadata().get(referenceId);
		out.println("Reference " + metadata.getName() + " from store " + metadata.getOwnerStoreName()
		+ " to store " + metadata.getTargetStoreName());
		final Printer shift = out.shift();
		shift.println("From fields " + metadata.getOwnerFieldNames() + " to fields " + metadata.getTargetFieldNames());

		// Summed across all owner partitions.
		int refNothing = 0;
		for (int partitionId = 0; partitionId < owner.getMaxPartitionId() + 1; partitionId++) {
			final IStorePartitionVersion partition = owner.getPartition(partitionId);
			if (null != partition) {
				final IConcreteReferenceVersion concretRef = partition.getConcreteReference(referenceId);
				// The target partition is the one this partition's concrete reference points to,
				// looked up by target store name.
				final IStorePartitionVersion targetPartition = this.schema.getStore(concretRef.getMetadata().getTargetStoreName())
						.getPartition(concretRef.getTargetPartitionId());
				final IBitmap notInReference = concretRef.getOuterReferencingRows(partition, targetPartition,
						ResultMerger.createEmptyBitmap(1));
				// A null bitmap adds nothing to the count.
				if (notInReference != null) {
					refNothing += notInReference.cardinality();
				}
			}
		}
		shift.println("Number of owner rows that references no rows: " + refNothing);
	}

	/**
	 * For example, 5 keys are printed as the whole map, 50 keys give "Possible values: 50", and
	 * 10,000 keys give "10000+"; counts 3 and 5 give an average of 4.
	 */
	protected static void printCountMap(TObjectIntMap<?> map, Printer out) {
		if (map.size() < SMALL) {
			out.println("Value - numRows " + map);
		} else {
			final int size = map.size();
			final String p = size < BIG ? String.valueOf(size) : (BIG + "+");
			out.println("Possible values: " + p);
		}
		out.println("Each value is in average " + formatter.format(Arrays.stream(map.values()).sum() / (double) map.size())
				+ " rows.");

	}

	/**
	 * fields and values are parallel arrays; each value is decoded with the dictionary of the
	 * field at the same position, and values.length sets the result size.
	 */
	protected static Object[] undictionarize(IDictionaryProvider dictionaries, final int[] fields, int[] values) {
		final Object[] answer = new Object[values.length];
		for (int f = 0; f < values.length; f++) {
			answer[f] = dictionaries.getDictionary(fields[f]).read(values[f]);
		}
		return answer;
	}

	protected void printSecondaryIndex(int storeId, int indexId, Printer out) {
		final IStoreVersion store = this.schema.getStore(storeId);
		final IDictionaryProvider dictionaries = this.schema.getDictionaries()
				.getStoreDictionaries(store.getMetadata().getName());
		// Store field ids of this index, in index order, aligned with the int points that getPoint
		// returns.
		final int[] fields = store.getMetadata().getSecondaryFields()[indexId].toArray();

		out.println("Secondary index on fields "
				+ store.getFieldNames(store.getMetadata().getSecondaryFields()[indexId]));
		final Printer shift = out.shift();
		final TObjectIntMap<ObjectArrayWrapper> counter = new TObjectIntHashMap<>();
		for (int partitionId = 0; partitionId < store.getMaxPartitionId() + 1; partitionId++) {
			final IStorePartitionVersion partition = store.getPartition(partitionId);
			if (null != partition) {
				final ISecondaryRecordIndexVersion index = partition.getSecondaryIndexes()[indexId];
				// Covers every row of the partition, so the scan visits all records.
				final IBitmap allRows = QFSBitmap.ones(partition.getRecords().size());
				partition.getRecords().scan(new IRecordProcedure() {

					@Override
					public boolean process(int row, IRecordReader record) {
						final int[] point = index.getPoint(record);
						final IBitmap rows = index.getRows(point);
						if (null != rows) {
							final int num = rows.cardinality();
							// Each key is the decoded point, and its count is the number of rows
							// the index holds for that point, so repeated points just overwrite
							// the same value.
							counter.put(new ObjectArrayWrapper(undictionarize(dictionaries, fields, point)),
									num);
						}
						// Reports false once BIG distinct points have been collected.
						return counter.size() < BIG;
					}
				}, allRows);
			}
		}
		printCountMap(counter, shift);
	}


	/**
	 * Gives an Object[] content-based equals and hashCode so that decoded index points with equal
	 * elements share a single map key.
	 */
	protected static class ObjectArrayWrapper {
		protected final Object[] inta;

		public ObjectArrayWrapper(Object[] inta) {
			super();
			this.inta = inta;
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(this.inta);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ObjectArrayWrapper && Arrays.equals(this.inta, ((ObjectArrayWrapper) obj).inta);
		}

		@Override
		public String toString() {
			return Arrays.toString(this.inta);
		}
	}

	/**
	 * Immutable line writer; shift() returns a new printer with five more spaces of prefix, so
	 * sibling sections opened from the same printer share the same indentation.
	 */
	protected static class Printer {

		protected static final String SPACE = "     ";
		protected final PrintStream out;
		protected final String prefix;

		public Printer(PrintStream out, String prefix) {
			super();
			this.out = out;
			this.prefix = prefix;
		}

		public Printer shift() {
			return new Printer(this.out, this.prefix + SPACE);
		}

		public void println(String s) {
			this.out.println(this.prefix + s);
		}
	}

}
