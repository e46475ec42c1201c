/*
 * Supplies a base for record readers that hold their fields as objects. Every typed primitive
 * read, the hash read, the name-based read, transfer and the format lookup throw
 * UnsupportedOperationException, so a subclass overrides only the accessors it can back. Each
 * subclass must also implement clone.
 */
package com.selsaren.pivot.util.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

public abstract class AObjectRecordReader implements IRecordReader {

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordReader#readBoolean(int)
	 */
	@Override
	public boolean readBoolean(int position) {
		// No false default is returned, so an unbacked boolean read fails at the call instead of
		// passing silently.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordReader#readInt(int)
	 */
	@Override
	public int readInt(int position) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordReader#readLong(int)
	 */
	@Override
	public long readLong(int position) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordReader#readDouble(int)
	 */
	@Override
	public double readDouble(int position) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordReader#readFloat(int)
	 */
	@Override
	public float readFloat(int position) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordReader#transfer(com.selsaren.store.record.IRecordAcceptor)
	 */
	@Override
	public void transfer(IRecordAcceptor acceptor) {
		// Transfer is not built from the read methods here; a subclass that copies records into an
		// acceptor must implement it.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordReader#clone()
	 */
	@Override
	public abstract IRecord clone();

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordReader#getFormat()
	 */
	@Override
	public IRecordFormat getFormat() {
		throw new UnsupportedOperationException();
	}


	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordReader#readHashCode(int)
	 */
	@Override
	public int readHashCode(int fieldIndex) {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordReader#read(java.lang.String)
	 */
	@Override
	public Object read(String fieldName) {
		// This class keeps no format, so nothing here can map a field name to a position.
		throw new UnsupportedOperationException();
	}

}
