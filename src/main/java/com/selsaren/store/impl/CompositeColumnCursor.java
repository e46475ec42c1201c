package com.selsaren.store.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.IInternalCompositeColumnCursor;
import com.selsaren.memory.impl.ActiveCollector;

/**
 * A cursor over the aggregation buffers of a composite column. Once moved to a row, the position
 * given to the read and write methods is the index of a value in the buffer of that row.
 */
public class CompositeColumnCursor implements IInternalCompositeColumnCursor {

	/** The column the cursor moves on */
	protected final ICompositeColumn column;

	/** Whether the column is transient: reads of a non-transient column need fencing */
	protected final boolean isTransient;

	/** The allocation settings of the vectors of the buffers, <code>null</code> for the non vector values */
	protected final IAllocationSettings[] vectorSettings;

	/** Mask giving the position of a row within its chunk */
	protected final int chunkMask;

	/** The default values of the buffers, written by {@link #resetValues(int)} */
	protected final IArrayReader defaultValues;

	/** The chunk set holding the buffer of the current row */
	protected ChunkSet chunkSet;

	/** The position of the current row in {@link #chunkSet} */
	protected int row = -1;

	/**
	 * Constructor.
	 *
	 * @param column the column the cursor moves on
	 * @param isTransient whether the column is transient
	 * @param vectorSettings the allocation settings of the vectors of the buffers
	 * @param chunkMask mask giving the position of a row within its chunk
	 * @param defaultValues the default values of the buffers
	 */
	public CompositeColumnCursor(
			final ICompositeColumn column,
			final boolean isTransient,
			final IAllocationSettings[] vectorSettings,
			final int chunkMask,
			final IArrayReader defaultValues) {
		this.column = column;
		this.isTransient = isTransient;
		this.vectorSettings = vectorSettings;
		this.chunkMask = chunkMask;
		this.defaultValues = defaultValues;
	}

	@Override
	public void moveToRow(final int row) {
		this.column.getChunk(row).moveCursor(this, row & this.chunkMask);
	}

	@Override
	public void move(final ChunkSet chunkSet, final int chunkPosition) {
		this.chunkSet = chunkSet;
		this.row = chunkPosition;
	}

	@Override
	public void resetValues(final int row) {
		moveToRow(row);
		final int count = this.chunkSet.getColumnCount();
		for (int i = 0; i < count; i++) {
			this.chunkSet.write(this.row, i, this.defaultValues.read(i));
		}
	}

	@Override
	public boolean isNull(final int position) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunkSet.isNull(this.row, position);
	}

	@Override
	public Object read(final int position) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunkSet.read(this.row, position);
	}

	@Override
	public boolean readBoolean(final int position) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunkSet.readBoolean(this.row, position);
	}

	@Override
	public int readInt(final int position) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunkSet.readInt(this.row, position);
	}

	@Override
	public long readLong(final int position) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunkSet.readLong(this.row, position);
	}

	@Override
	public float readFloat(final int position) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunkSet.readFloat(this.row, position);
	}

	@Override
	public double readDouble(final int position) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunkSet.readDouble(this.row, position);
	}

	@Override
	public void write(final int position, final Object value) {
		this.chunkSet.write(this.row, position, value);
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		this.chunkSet.writeBoolean(this.row, position, value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		this.chunkSet.writeInt(this.row, position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		this.chunkSet.writeLong(this.row, position, value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		this.chunkSet.writeDouble(this.row, position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		this.chunkSet.writeFloat(this.row, position, value);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		this.chunkSet.writeLong(this.row, position, this.chunkSet.readLong(this.row, position) + addedValue);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		this.chunkSet.writeInt(this.row, position, this.chunkSet.readInt(this.row, position) + addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		this.chunkSet.writeDouble(this.row, position, this.chunkSet.readDouble(this.row, position) + addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		this.chunkSet.writeFloat(this.row, position, this.chunkSet.readFloat(this.row, position) + addedValue);
	}

}
