package com.ixdaro.database.commons.internal.query;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.impl.ChunkDictionary;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IDictionary;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.ARecordBlock;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Record block having a point column like an aggregate store. The fields after the points have
 * no index (they act as measure fields).
 *
 */
public class PointIndexedRecordBlock extends ARecordBlock<IRecordReader>
												implements IWritableRecordBlock<IRecordReader>, IMemoryMonitored {

	/** Maximal number of elements in the record block */
	protected final int capacity;
	/** {@link IRecordFormat} of the rows */
	protected final IRecordFormat format;
	/** Number of fields in the points (i.e. the fields that can be indexed) */
	protected final int pointSize;

	/** Name of all the columns */
	protected final List<String> columnNames;
	/** Columns of the block */
	protected final IChunk<?>[] columns;

	/**
	 * Measure columns by field name. These are the same chunk objects as in columns, so a write
	 * through either one is seen by both.
	 */
	protected final Map<String, IChunk<?>> mesureFieldColumns;
	/** Dictionaries for the columns not present in the coordinate */
	protected final IDictionary<Object>[] dictionaries;

	/**
	 * Maps a field name to its column index. The map is built with -1 as its no-entry value, so an
	 * unknown name gives -1.
	 */
	protected final TObjectIntMap<String> columnIndex;

	/** Size of the block, i.e. the number of rows written in the chunk */
	protected int size = 0;

	/**
	 * Constructor.
	 *
	 * @param cursorFormat
	 *            Format of the rows of the block.
	 * @param pointSize
	 *            Number of fields in the points (i.e. the fields that have an index)
	 * @param fieldDictionaries
	 *            Dictionaries of the columns for which there is one
	 * @param capacity
	 *            Maximum number of elements in the {@link IRecordBlock}
	 */
	public PointIndexedRecordBlock(
			IRecordFormat cursorFormat,
			int pointSize,
			Map<String, IDictionary<Object>> fieldDictionaries,
			int capacity) {

		// Capacity is fixed here: the chunks are allocated once with this size and ensureCapacity
		// never grows them.
		this.capacity = capacity;
		this.pointSize = pointSize;
		this.format = cursorFormat;

		int numFields = cursorFormat.getFieldCount();

		List<String> columnNamesToRegister = new ArrayList<>(numFields);
		// Slot i holds the dictionary of field i. Point slots and measure slots with no entry in
		// fieldDictionaries stay null.
		IDictionary<Object>[] dictionariesToRegister = new IDictionary[numFields];
		IChunk<?>[] columnsToRegister = new IChunk[numFields];

		// The no-entry value -1 is what getColumnIndex returns for an unknown name.
		TObjectIntMap<String> columnIndexMap = new TObjectIntHashMap<>(numFields, 0.5f, -1);

		// Create the columns for the point elements (i.e. all dictionarized)
		for (int i = 0; i < pointSize; i++) {
			final String name = cursorFormat.getFieldName(i);
			final int fieldType = format.getType(i);
			// This is checked only when assertions are on. Point columns are plain int chunks, so
			// they hold dictionary positions and never decoded values.
			assert Types.isDictionary(fieldType) : "The data type of the field '" + name + "' is expected to be a dictionary type"
						+ ", instead the type is '" + Types.toString(fieldType) + "'";
			columnNamesToRegister.add(name);
			columnIndexMap.put(name, i);
			// Point columns get no dictionary, so dictionaries[i] stays null for every i below
			// pointSize.
			columnsToRegister[i] = Chunks.transientAllocator().allocateChunkInteger(capacity, false);
		}

		// Create the mesures fields
		this.mesureFieldColumns = new HashMap<>(numFields - pointSize);
		// Fields run in format order, so a field's position in columnNames equals its field index
		// and its column index.
		for(int i = pointSize; i < numFields; i++) {
			final String name = cursorFormat.getFieldName(i);
			final int fieldType = format.getType(i);

			// Save the column name
			columnNamesToRegister.add(name);
			// Register the index
			columnIndexMap.put(name, i);

			// Set the dictionary
			dictionariesToRegister[i] = fieldDictionaries.get(name);

			// Set the column
			columnsToRegister[i] = dictionariesToRegister[i] == null
					? Chunks.transientAllocator().allocateChunk(fieldType, capacity)
					: new ChunkDictionary<>(
							dictionariesToRegister[i],
							Chunks.transientAllocator().allocateChunkInteger(capacity, false));

			// The chunk registered here is the same instance stored in columns[i].
			this.mesureFieldColumns.put(name, columnsToRegister[i]);
		}

		this.columnNames = columnNamesToRegister;
		this.dictionaries = dictionariesToRegister;
		this.columns = columnsToRegister;
		this.columnIndex = columnIndexMap;
	}

	protected IChunk<?> getColumnForMeasureField(final String field) {
		return this.mesureFieldColumns.get(field);
	}

	@Override
	public List<String> getColumnNames() {
		return this.columnNames;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// Returns -1 when the name is not a field of the format.
		return this.columnIndex.get(columnName);
	}

	@Override
	public IChunk<?> getColumn(int columnIndex) {
		return this.columns[columnIndex];
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		return new Iterator<IRecordReader>() {

			/** Position of the cursor. */
			int position = 0;

			@Override
			public boolean hasNext() {
				return this.position < size();
			}

			@Override
			public IRecordReader next() {
				if (!this.hasNext()) {
					throw new NoSuchElementException();
				}
				++this.position;
				return null;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("read only iterator");
			}

		};
	}

	/**
	 * Read the point of record into the buffer
	 * @param recordIndex index of the record to read
	 * @param buffer buffer receiving the point
	 */
	public void transferPoint(final int recordIndex, final int[] buffer) {
		final int pointSize = this.pointSize;
		// The buffer must hold exactly pointSize entries. This is checked only with assertions on.
		assert buffer.length == pointSize;

		for(int i = 0; i < pointSize; i++) {
			// recordIndex is not checked against size, so rows past size read whatever the chunk
			// holds.
			buffer[i] = this.columns[i].readInt(recordIndex);
		}
	}

	@Override
	public void ensureCapacity(int capacity) {
		// This only validates the request and never reallocates. Any request at or below the fixed
		// capacity does nothing.
		if (capacity > this.capacity) {
			throw new IllegalArgumentException("Cannot exceed the current capacity of " + this.capacity);
		}
	}

	@Override
	public int getCapacity() {
		return capacity;
	}

	@Override
	public void clear() {
		// Only the size is reset. Chunk contents stay and are overwritten by later writes.
		this.size = 0;
	}

	@Override
	public void copy(IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toRecordFields) {
		// Pairs are positional: sourceFields[i] is copied into toRecordFields[i].
		assert sourceFields.length == toRecordFields.length;

		final int numFields = sourceFields.length;
		final IRecordFormat format = this.format;

		// Transfer the values, by physical type of the target field
		for(int i = 0; i < numFields; i++) {
			final int fromField = sourceFields[i];
			final int toField = toRecordFields[i];

			final int toFieldType = format.getType(toField);
			// Dispatch is on the physical type of the target field, not the source. An unsupported
			// type throws after the earlier pairs have already been written.
			switch(Types.getPhysicalType(toFieldType)) {
				case Types.PHYSICAL_BOOLEAN:
					this.writeBoolean(recordIndex, toField, sourceRecord.readBoolean(fromField));
					break;
				case Types.PHYSICAL_INT:
					this.writeInt(recordIndex, toField, sourceRecord.readInt(fromField));
					break;
				case Types.PHYSICAL_LONG:
					this.writeLong(recordIndex, toField, sourceRecord.readLong(fromField));
					break;
				case Types.PHYSICAL_FLOAT:
					this.writeFloat(recordIndex, toField, sourceRecord.readFloat(fromField));
					break;
				case Types.PHYSICAL_DOUBLE:
					this.writeDouble(recordIndex, toField, sourceRecord.readDouble(fromField));
					break;
				// Both type codes are copied as objects through read and write.
				case Types.PHYSICAL_OBJECT:
				case Types.PHYSICAL_STRING:
					this.write(recordIndex, toField, sourceRecord.read(fromField));
					break;
				default:
					throw new IxdaRoRuntimeException("Unsupported type " + toFieldType);
			}
		}
	}

	@Override
	public void writeStarted(int recordIndex) {
		// Nothing to do, overwrite values directly

	}

	@Override
	public void writeComplete(int recordIndex) {
		// Size becomes the highest completed index plus one and never shrinks. Completing index 5
		// on an empty block gives size 6, which counts rows 0 to 4 even if they were never
		// written.
		final int targetSize = recordIndex + 1;
		if(this.size < targetSize) {
			this.size = targetSize;
		}
	}

	@Override
	public boolean isNull(int recordIndex, int fieldIndex) {
		return this.columns[fieldIndex].isNull(recordIndex);
	}

	@Override
	public Object read(int recordIndex, int fieldIndex) {
		return this.columns[fieldIndex].read(recordIndex);
	}

	@Override
	public boolean readBoolean(int recordIndex, int fieldIndex) {
		return this.columns[fieldIndex].readBoolean(recordIndex);
	}

	@Override
	public int readInt(int recordIndex, int fieldIndex) {
		return this.columns[fieldIndex].readInt(recordIndex);
	}

	@Override
	public long readLong(int recordIndex, int fieldIndex) {
		return this.columns[fieldIndex].readLong(recordIndex);
	}

	@Override
	public double readDouble(int recordIndex, int fieldIndex) {
		return this.columns[fieldIndex].readDouble(recordIndex);
	}

	@Override
	public float readFloat(int recordIndex, int fieldIndex) {
		return this.columns[fieldIndex].readFloat(recordIndex);
	}

	@Override
	public void writeInt(int recordIndex, int fieldIndex, int value) {
		this.columns[fieldIndex].writeInt(recordIndex, value);
	}

	@Override
	public void write(int recordIndex, int fieldIndex, Object value) {
		this.columns[fieldIndex].write(recordIndex, value);
	}

	@Override
	public void writeDouble(int recordIndex, int fieldIndex, double value) {
		this.columns[fieldIndex].writeDouble(recordIndex, value);
	}

	@Override
	public void writeBoolean(int recordIndex, int fieldIndex, boolean value) {
		this.columns[fieldIndex].writeBoolean(recordIndex, value);
	}

	@Override
	public void writeLong(int recordIndex, int fieldIndex, long value) {
		this.columns[fieldIndex].writeLong(recordIndex, value);
	}

	@Override
	public void writeFloat(int recordIndex, int fieldIndex, float value) {
		this.columns[fieldIndex].writeFloat(recordIndex, value);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		final int size = this.size;

		sb.append(this.getClass().getSimpleName()).append(" (size=").append(size).append(", pointSize=").append(this.pointSize).append(") ");
		final IChunk<?>[] columns = this.columns;

		sb.append("{");
		for(int r = 0; r < size; r++) {
			sb.append("[");
			for(int c = 0; c < columns.length; c++) {
				sb.append(read(r, c)).append(",");
			}
			// Turns the trailing comma after the last column into the closing bracket of the row.
			sb.setCharAt(sb.length() - 1, ']');
		}
		sb.append('}');

		return sb.toString();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {

		final IMemoryStatisticBuilder builderColumns = new DefaultMemoryStatistic.Builder();
		for (final IChunk<?> column : this.columns) {
			builderColumns.withChild(column.getMemoryStatistic());
		}

		final IMemoryStatisticBuilder builderDic = new DefaultMemoryStatistic.Builder();
		for (final IDictionary<Object> dictionary : this.dictionaries) {
			// Point fields and non-dictionarized fields have no dictionary
			if (dictionary != null) {
				builderDic.withChild(dictionary.getMemoryStatistic());
			}
		}

		final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder();
		// The statistic has two children, "Columns" and "Dictionaries", each tagged with this
		// class as creator.
		builder.withChild(builderColumns.withName("Columns").withCreatorClasses(getClass()).build());
		builder.withChild(builderDic.withName("Dictionaries").withCreatorClasses(getClass()).build());
		return builder.withCreatorClasses(getClass()).build();
	}
}
