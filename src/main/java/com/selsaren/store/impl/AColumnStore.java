/*
 * Stores a table column by column in fixed-size pages held in the inherited chunks array, and
 * addresses a row by page index (row >>> chunkOrder) and offset within the page (row & chunkMask).
 * Every read first calls ActiveCollector.needsFencing with true for a non-transient store; writes
 * go straight to the page. Serialization writes and reads the page geometry, the transient flag
 * and each page in one fixed order. ColumnView exposes one column through the same addressing and
 * reads the store's fields on each call. CompositeColumnView holds an aggregation buffer per row
 * and turns it into a value through an evaluator.
 */
package com.selsaren.store.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ObjectArrayCursor;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkComposite;
import com.selsaren.chunk.IDecoratedArray;
import com.selsaren.chunk.IVectorArrayWriter;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.ChunkObject;
import com.selsaren.column.IColumn;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.serialization.SerializableFunction;
import com.selsaren.store.TypeValues;
import com.selsaren.store.Types;
import com.selsaren.vector.impl.Vectors;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Store that writes the records in a columnar fashion.
 *
 *
 */
public abstract class AColumnStore extends AColumnChunkSet implements IWritableTable, Externalizable {

	/** True if this store is transient */
	protected boolean isTransient;

	/**
	 * Constructs a new instance.
	 */
	protected AColumnStore() {
		// nothing to do
	}

	/**
	 * @param chunkSize size of each page of this store
	 * @param isTransient whether this store is transient
	 */
	protected AColumnStore(int chunkSize, boolean isTransient) {
		// The chunkOrder, chunkMask and chunks fields used by every accessor below are inherited;
		// readExternal assigns them directly instead of going through this constructor.
		super(chunkSize);
		this.isTransient = isTransient;
	}

	/**
	 * Wraps a field as an instance of {@link ColumnView} that can be given to the other components working with columns (CubeQuery, Aggregation...).
	 * @param columnIndex Index of the column to wrap
	 * @param allocationSettings
	 * @return A {@link ColumnView}
	 */
	public <T> ColumnView<T> wrapColumn(int columnIndex, IAllocationSettings allocationSettings) {
		// The view keeps a reference to this store, not to its pages, so it still reaches pages
		// added or replaced after it was created.
		return new ColumnView<>(this, columnIndex, allocationSettings);
	}

	@Override
	public boolean isNull(int row, int column) {
		// The flag is true only for a non-transient store; the same call precedes every read in
		// this class and in ColumnView, but no write.
		ActiveCollector.needsFencing(!isTransient);
		// With chunkOrder 3 (pages of 8 rows, mask 7), row 19 maps to page 19 >>> 3 = 2 at offset
		// 19 & 7 = 3. A row past the allocated pages fails on the array access or on a null page.
		return this.chunks[row >>> this.chunkOrder].isNull(row & this.chunkMask, column);
	}

	@Override
	public Object read(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return this.chunks[row >>> this.chunkOrder].read(row & this.chunkMask, column);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return this.chunks[row >>> this.chunkOrder].readBoolean(row & this.chunkMask, column);
	}

	@Override
	public int readInt(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return this.chunks[row >>> this.chunkOrder].readInt(row & this.chunkMask, column);
	}

	@Override
	public long readLong(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return this.chunks[row >>> this.chunkOrder].readLong(row & this.chunkMask, column);
	}

	@Override
	public double readDouble(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return this.chunks[row >>> this.chunkOrder].readDouble(row & this.chunkMask, column);
	}

	@Override
	public float readFloat(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return this.chunks[row >>> this.chunkOrder].readFloat(row & this.chunkMask, column);
	}

	@Override
	public void write(int row, int column, Object value) {
		// No capacity check here: the page for the row must already exist, so callers grow the
		// store before writing past its end.
		this.chunks[row >>> this.chunkOrder].write(row & this.chunkMask, column, value);
	}

	@Override
	public void writeBoolean(int row, int column, boolean value) {
		this.chunks[row >>> this.chunkOrder].writeBoolean(row & this.chunkMask, column, value);
	}

	@Override
	public void writeInt(int row, int column, int value) {
		this.chunks[row >>> this.chunkOrder].writeInt(row & this.chunkMask, column, value);
	}

	@Override
	public void writeLong(int row, int column, long value) {
		this.chunks[row >>> this.chunkOrder].writeLong(row & this.chunkMask, column, value);
	}

	@Override
	public void writeDouble(int row, int column, double value) {
		this.chunks[row >>> this.chunkOrder].writeDouble(row & this.chunkMask, column, value);
	}

	@Override
	public void writeFloat(int row, int column, float value) {
		this.chunks[row >>> this.chunkOrder].writeFloat(row & this.chunkMask, column, value);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Stream layout is chunkOrder, isTransient, page count, then each page's own data;
		// readExternal consumes exactly this order. A null page array is written as a count of 0.
		out.writeInt(this.chunkOrder);
		out.writeBoolean(this.isTransient);
		ChunkSet[] chunks = this.chunks;
		final int numChunks = (chunks != null ? chunks.length : 0);
		out.writeInt(numChunks);
		for (int cs = 0; cs < numChunks; ++cs) {
			chunks[cs].writeExternal(out);
		}
	}

	/**
	 * Writes the content of the store in the given {@link ObjectOutput}.
	 * The selected columns determine which columns will appear in the output and in which order they will appear.
	 *
	 * @param out
	 * @param selectedColumns
	 * @throws IOException
	 */
	public void writeExternal(ObjectOutput out, final int[] selectedColumns) throws IOException {
		// Same header as the full form, but each page writes only the selected columns, in the
		// order given by selectedColumns.
		out.writeInt(this.chunkOrder);
		out.writeBoolean(this.isTransient);
		final ChunkSet[] chunks = this.chunks;
		final int numChunks = (chunks != null ? chunks.length : 0);
		out.writeInt(numChunks);
		for (int cs = 0; cs < numChunks; ++cs) {
			chunks[cs].writeExternal(out, selectedColumns);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.chunkOrder = in.readInt();
		// The mask is rebuilt from the order: order 10 gives (1 << 10) - 1 = 1023, so offsets run
		// 0 to 1023.
		this.chunkMask = (1 << this.chunkOrder) - 1;
		this.isTransient = in.readBoolean();
		final int numChunks = in.readInt();
		// The page array is replaced wholesale; a count of 0 yields an empty array, not null, and
		// each page is created empty and then filled from the stream.
		this.chunks = new ChunkSet[numChunks];
		for (int cs = 0; cs < numChunks; ++cs) {
			this.chunks[cs] = new ChunkSet();
			this.chunks[cs].readExternal(in);
		}
	}

	/**
	 * Holds only the store, a column index and allocation settings; every access indexes
	 * store.chunks afresh, so the view follows any growth of the store.
	 */
	public static class ColumnView<K> implements IColumn<K>, IDecoratedArray<Object, K>, IVectorArrayWriter, Serializable {

		/** UID of this class for serialization */
		private static final long serialVersionUID = 1L;

		/** Store to back the field */
		protected final AColumnStore store;

		/** Index of the field */
		protected final int index;

		protected final IAllocationSettings allocationSettings;

		public ColumnView(final AColumnStore store, final int index, final IAllocationSettings allocationSettings) {
			this.store = store;
			this.index = index;
			this.allocationSettings = allocationSettings;
		}

		@Override
		public int ensureCapacity(final int capacity) {
			// Capacity belongs to the whole store, so growing through one view grows every column.
			return this.store.ensureCapacity(capacity);
		}

		@Override
		public int growCapacity(int targetCapacity) {
			final int capacity = getCapacity();
			if (capacity < targetCapacity) {
				// Grows to at least double: capacity 1000 with target 1200 asks for 2000, with
				// target 5000 asks for 5000. If capacity << 1 overflows to a negative number,
				// Math.max picks the target.
				final int expectedCapacity = Math.max(targetCapacity, capacity << 1);
				return ensureCapacity(expectedCapacity);
			} else {
				return capacity;
			}
		}

		@Override
		public int getCapacity() {
			return this.store.capacity();
		}

		@Override
		public boolean isNull(int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			return store.chunks[row >>> store.chunkOrder].isNull(row & store.chunkMask, this.index);
		}

		@SuppressWarnings("unchecked")
		@Override
		public K read(int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			return (K) store.chunks[row >>> store.chunkOrder].read(row & store.chunkMask, this.index);
		}

		@Override
		public boolean readBoolean(int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			return store.chunks[row >>> store.chunkOrder].readBoolean(row & store.chunkMask, this.index);
		}

		@Override
		public int readInt(int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			return store.chunks[row >>> store.chunkOrder].readInt(row & store.chunkMask, this.index);
		}

		@Override
		public long readLong(int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			// Only with assertions enabled, a missing page fails here with its page index and the
			// column index instead of a bare NullPointerException.
			assert store.chunks[row >>> store.chunkOrder] != null : (row >>> store.chunkOrder) + " " + this.index;
			return store.chunks[row >>> store.chunkOrder].readLong(row & store.chunkMask, this.index);
		}

		@Override
		public double readDouble(int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			return store.chunks[row >>> store.chunkOrder].readDouble(row & store.chunkMask, this.index);
		}

		@Override
		public float readFloat(int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			return store.chunks[row >>> store.chunkOrder].readFloat(row & store.chunkMask, this.index);
		}

		@Override
		public void write(int row, Object value) {
			final AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].write(row & store.chunkMask, this.index, value);
		}

		@Override
		public void writeBoolean(int row, boolean value) {
			final AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeBoolean(row & store.chunkMask, this.index, value);
		}

		@Override
		public void writeInt(int row, int value) {
			final AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeInt(row & store.chunkMask, this.index, value);
		}

		@Override
		public void writeLong(int row, long value) {
			final AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeLong(row & store.chunkMask, this.index, value);
		}

		@Override
		public void writeDouble(int row, double value) {
			final AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeDouble(row & store.chunkMask, this.index, value);
		}

		@Override
		public void writeFloat(int row, float value) {
			final AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeFloat(row & store.chunkMask, this.index, value);
		}

		@Override
		public void addInt(int position, int addedValue) {
			final AColumnStore store = this.store;
			// The add methods bypass the ChunkSet accessors and update the column's own chunk
			// inside the page directly.
			ChunkSet chunk = store.chunks[position >>> store.chunkOrder];
			final int addr = position & store.chunkMask;
			final int column = this.index;

			// TODO improve mutator -- how can the writer performs the loop ? the position accessor
			// + column number is only ok if there is enough space for all fields
			chunk.getChunks()[column].addInt(addr, addedValue);
		}

		@Override
		public void addLong(int position, long addedValue) {
			final AColumnStore store = this.store;
			ChunkSet chunk = store.chunks[position >>> store.chunkOrder];
			final int addr = position & store.chunkMask;
			final int column = this.index;

			// TODO improve mutator -- how can the writer performs the loop ? the position accessor
			// + column number is only ok if there is enough space for all fields
			chunk.getChunks()[column].addLong(addr, addedValue);
		}

		@Override
		public void addDouble(int position, double addedValue) {
			final AColumnStore store = this.store;
			ChunkSet chunk = store.chunks[position >>> store.chunkOrder];
			final int addr = position & store.chunkMask;
			final int column = this.index;

			// TODO improve mutator -- how can the writer performs the loop ? the position accessor
			// + column number is only ok if there is enough space for all fields
			chunk.getChunks()[column].addDouble(addr, addedValue);
		}

		@Override
		public void addFloat(int position, float addedValue) {
			final AColumnStore store = this.store;
			ChunkSet chunk = store.chunks[position >>> store.chunkOrder];
			final int addr = position & store.chunkMask;
			final int column = this.index;

			// TODO improve mutator -- how can the writer performs the loop ? the position accessor
			// + column number is only ok if there is enough space for all fields
			chunk.getChunks()[column].addFloat(addr, addedValue);
		}

		@Override
		public Object getDecoratedValue(int position) {
			final AColumnStore store = this.store;
			// Assumes the column's chunk in that page implements IDecoratedArray; any other chunk
			// type fails with a ClassCastException.
			final IDecoratedArray<?, ?> chunk = (IDecoratedArray<?, ?>) store.chunks[position >>> store.chunkOrder].getChunks()[this.index];
			return chunk.getDecoratedValue(position & store.chunkMask);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void setDecoratedValue(int position, Object object) {
			final AColumnStore store = this.store;
			final IDecoratedArray<Object, ?> chunk = (IDecoratedArray<Object, ?>) store.chunks[position >>> store.chunkOrder].getChunks()[this.index];
			chunk.setDecoratedValue(position & store.chunkMask, object);
		}

		@Override
		public boolean isTransient() {
			return this.store.isTransient;
		}

		@Override
		public IAllocationSettings getAllocationSettings() {
			return this.allocationSettings;
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			// Adds one child statistic per page for this column only; every page must be non-null.
			final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder();
			for (int i = 0; i < this.store.chunks.length; i++) {
				builder.withChild(this.store.chunks[i].chunks[this.index].getMemoryStatistic());
			}
			return builder.withName("Column")
					.withCreatorClasses(getClass())
					.withAttribute("indexWithinParent", this.index)
					.build();
		}

		@Override
		public IArrayCursor createArrayCursor() {
			return new ObjectArrayCursor(this);
		}
	}

	/**
	 * The returned view reads each row's buffer through the evaluator instead of returning the
	 * stored value.
	 */
	protected ColumnView<Object> wrapCompositeColumn(int columnIndex, IAllocationSettings allocationSettings, SerializableFunction<IArrayReader, ?> evaluator, int[] bufferTypes) {
		return new CompositeColumnView(this, columnIndex, allocationSettings, evaluator, bufferTypes);
	}

	/**
	 * @param bufferTypes
	 * @return The default values for this composite column, i.e. aggregates([]).
	 */
	public static IArrayReader createDefaultValues(final int[] bufferTypes) {
		// Builds one default per buffer slot: for example a non-nullable long slot followed by a
		// nullable slot gives [0L, null].
		int size = bufferTypes.length;
		@SuppressWarnings("unchecked")
		IChunk<?> res = new ChunkObject<Object>(size);
		for (int i = 0; i < size; i++) {
			// Nullable primitives and non-primitive types both fall to the null branch below.
			if (Types.isPrimitive(bufferTypes[i]) && !Types.isNullable(bufferTypes[i])) {// Primitive Type Case
				// Keyed on the physical type code
				switch (Types.getPhysicalType(bufferTypes[i])) {
				case Types.PHYSICAL_BOOLEAN -> res.write(i, false);
				case Types.PHYSICAL_INT -> res.write(i, 0);
				case Types.PHYSICAL_LONG -> res.write(i, 0L);
				case Types.PHYSICAL_FLOAT -> res.write(i, 0.0f);
				case Types.PHYSICAL_DOUBLE -> res.write(i, 0.0D);

				//Arrays and Objects use the default global object
				case Types.PHYSICAL_OBJECT, Types.PHYSICAL_STRING -> res.write(i, TypeValues.GLOBAL_DEFAULT_OBJECT);
				// Any physical type code not listed above cannot get a default, so construction of
				// the composite view fails.
				default -> throw new IllegalStateException("Unexpected type received. The default values of this Composite Chunk cannot be determined.");
				}
			} else {// Object Case
				res.write(i, null);
			}
		}
		return res;
	}

	/**
	 * Each row stores an aggregation buffer; reads evaluate it, writes copy a whole buffer into
	 * the row, and the decorated getter is refused.
	 */
	public static class CompositeColumnView extends ColumnView<Object> implements ICompositeColumn {
		/** UID */
		private static final long serialVersionUID = 50903L;
		/** evaluator applied to the aggregation buffer of a row to compute its value */
		private final SerializableFunction<IArrayReader, ?> evaluator;
		/** chunk order of the store */
		private final int chunkOrder;
		/** chunk mask of the store */
		private final int chunkMask;
		/* Default, empty values of the contained aggregations, to avoid returning partially empty records, or records that have fields equal to null*/
		private final IArrayReader defaultValues;

		/** vector allocation settings for each array field of the buffer. Given to the cursors. */
		private final IAllocationSettings[] vectorSettings;

		public CompositeColumnView(final AColumnStore store, final int index, IAllocationSettings allocationSettings, SerializableFunction<IArrayReader, ?> evaluator, final int[] bufferTypes) {
			super(store, index, allocationSettings);
			this.evaluator = evaluator;
			// Copied once at construction, unlike the parent view, which reads them from the store
			// on every call.
			this.chunkOrder = store.chunkOrder;
			this.chunkMask = store.chunkMask;
			this.defaultValues = createDefaultValues(bufferTypes);
			this.vectorSettings = new IAllocationSettings[bufferTypes.length];
			for (int i = 0; i < bufferTypes.length; i++) {
				int type = bufferTypes[i];
				// Only array-typed slots get vector settings; the other entries stay null.
				if (Types.isArray(type)) {
					this.vectorSettings[i] = Vectors.getDefaultAllocationSettings(Types.getContentType(type));
				}

			}
		}

		@Override
		public Object getDecoratedValue(int position) {
			throw new UnsupportedOperationException("This method should not be called for this type of Column");
		}

		@Override
		public void setDecoratedValue(int position, Object object) {
			// The object must be an IArrayReader; it is copied into the row's buffer, not stored
			// by reference.
			copy(position, (IArrayReader) object);
		}

		@Override
		public ICompositeColumnCursor createCursor() {
			// The cursor gets the same mask, defaults and vector settings as this view, and the
			// store's transient flag at the time it is created.
			return new CompositeColumnCursor(this, this.store.isTransient, this.vectorSettings, this.chunkMask, this.defaultValues);
		}

		@Override
		public Object read(int row) {
			final IArrayReader reader = doRead(row);
			// The evaluator must return a new result, not the buffer itself, which the assertion
			// checks when enabled.
			final Object r = this.evaluator.apply(reader);
			assert r != reader : "The final result of an UDAF cannot be the aggregation buffer";
			return r;
		}

		@Override
		public boolean readBoolean(int row) {
			// The typed reads unbox the evaluated result, so a null or differently typed result
			// throws.
			return ((Boolean) read(row)).booleanValue();
		}

		@Override
		public int readInt(int row) {
			return ((Integer) read(row)).intValue();
		}

		@Override
		public long readLong(int row) {
			return ((Long) read(row)).longValue();
		}

		@Override
		public double readDouble(int row) {
			return ((Double) read(row)).doubleValue();
		}

		@Override
		public float readFloat(int row) {
			return ((Float) read(row)).floatValue();
		}

		@Override
		public boolean isNull(int row) {
			// A row counts as null only when the evaluated result is null, so this check costs a
			// full evaluation.
			return read(row) == null;
		}

		@Override
		public IChunkComposite getChunk(int row) {
			// Uses a signed shift, so a negative row gives a negative page index and fails on the
			// array access.
			return (IChunkComposite) this.store.chunks[row >> this.chunkOrder].getColumn(this.index);
		}

		protected IArrayReader doRead(int row) {
			return getChunk(row).read(row & this.chunkMask);
		}

		@Override
		public void copy(final int row, final IArrayReader value) {
			// Writes the whole buffer of the row through the page's composite chunk.
			getChunk(row).copy(row & this.chunkMask, value);
		}

	}

}
