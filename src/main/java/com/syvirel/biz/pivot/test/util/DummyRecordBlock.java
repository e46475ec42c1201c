/*
 * Wraps a list of record readers as a record block. Each row-and-column read fetches the record at
 * that row and hands the column read to it. Built from a list, the block takes its format from the
 * first record. Built from a format, it starts with an empty list. Both immutability methods
 * throw.
 */
package com.syvirel.biz.pivot.test.util;

import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple {@link IRecordBlock} implementation backed by a list of records.
 */
public class DummyRecordBlock implements IRecordBlock<IRecordReader> {

	/**
	 * List of records
	 */
	protected final List<? extends IRecordReader> records;

	/**
	 * Record format
	 */
	protected final IRecordFormat format;
	
	/**
	 * The list is kept by reference, so later changes to it show through size, iteration and
	 * reads. An empty list, or a first record whose getFormat throws, prints the stack trace and
	 * leaves the format null.
	 */
	public DummyRecordBlock(List<? extends IRecordReader> records) {
		this.records = records;
		IRecordFormat format;
		try {
			format = records.get(0).getFormat();
		} catch (Exception e) {
			e.printStackTrace();
			format = null;
		}
		this.format = format;
	}

	/**
	 * Gives a block of the given format with zero rows, unless a subclass fills the protected
	 * list.
	 */
	public DummyRecordBlock(IRecordFormat format) {
		this.format = format;
		this.records = new ArrayList<>();
	}

	@Override
	public int size() {
		return records.size();
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		final Iterator<? extends IRecordReader> uncheckedIterator = records.iterator();
		// The cast only widens the element type that next() returns, since every element is
		// already some IRecordReader subtype.
		final Iterator<IRecordReader> checkedIterator = (Iterator<IRecordReader>) uncheckedIterator;
		return checkedIterator;
	}

	@Override
	public boolean isNull(int row, int column) {
		// Every row-and-column reader here follows this pattern: list get by row, then the column
		// call on that record. A row outside 0..size-1 throws IndexOutOfBoundsException from the
		// list.
		return records.get(row).isNull(column);
	}

	@Override
	public Object read(int row, int column) {
		return records.get(row).read(column);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return records.get(row).readBoolean(column);
	}

	@Override
	public int readInt(int row, int column) {
		return records.get(row).readInt(column);
	}

	@Override
	public long readLong(int row, int column) {
		return records.get(row).readLong(column);
	}

	@Override
	public double readDouble(int row, int column) {
		return records.get(row).readDouble(column);
	}

	@Override
	public float readFloat(int row, int column) {
		return records.get(row).readFloat(column);
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return format;
	}

	@Override
	public boolean isImmutable() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void markImmutable() {
		throw new UnsupportedOperationException();
	}

}
