package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * An acceptor writing the transferred records into the consecutive rows of a block, starting at a
 * given row. Nested transfers write into the same row: the row moves on when the outermost transfer
 * completes.
 */
public class WritableRecordBlockAcceptor implements IRecordAcceptor {

	/** The block written to */
	protected final IWritableRecordBlock<?> block;

	/** The row the current record is written to */
	protected int row;

	/** The depth of the nested transfers in progress */
	protected int depth;

	/**
	 * Constructor.
	 *
	 * @param block the block to write to
	 * @param firstRow the row the first record is written to
	 */
	public WritableRecordBlockAcceptor(final IWritableRecordBlock<?> block, final int firstRow) {
		this.block = block;
		this.row = firstRow;
	}

	@Override
	public void transferStarted(final int length) {
		if (this.depth++ == 0) {
			this.block.ensureCapacity(this.row + 1);
			this.block.writeStarted(this.row);
		}
	}

	@Override
	public void transferComplete() {
		if (--this.depth == 0) {
			this.block.writeComplete(this.row);
			this.row++;
		}
	}

	@Override
	public void write(final int position, final Object value) {
		this.block.write(this.row, position, value);
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		this.block.writeBoolean(this.row, position, value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		this.block.writeInt(this.row, position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		this.block.writeLong(this.row, position, value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		this.block.writeDouble(this.row, position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		this.block.writeFloat(this.row, position, value);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		this.block.writeLong(this.row, position, this.block.readLong(this.row, position) + addedValue);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		this.block.writeInt(this.row, position, this.block.readInt(this.row, position) + addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		this.block.writeDouble(this.row, position, this.block.readDouble(this.row, position) + addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		this.block.writeFloat(this.row, position, this.block.readFloat(this.row, position) + addedValue);
	}

}
