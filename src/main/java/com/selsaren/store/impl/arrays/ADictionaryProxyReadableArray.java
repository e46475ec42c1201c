/*
 * Reads an array where some positions hold dictionary codes instead of values. Each read looks up
 * the dictionary registered for that position; if there is one, it reads the stored int from the
 * underlying reader and decodes it through that dictionary, otherwise it forwards the typed read
 * unchanged. The dictionaries array is fixed at construction, while the underlying reader is
 * swapped through setUnderlying, so one proxy can be reused over successive readers. setUnderlying
 * has to be called before any read, or the reads throw NullPointerException.
 */
package com.selsaren.store.impl.arrays;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IDictionary;

/**
 * {@link IArrayReader} that proxify an underlying {@link IArrayReader} holding integers in an array (not dictionary aware)
 * .
 * with a {@link IDictionary} mapping each position in this array to a dictionary.
 */
public class ADictionaryProxyReadableArray<UnderlyingReaderT extends IArrayReader, DictionaryT extends IDictionary<Object>> implements IArrayReader {

	protected UnderlyingReaderT underlying;
	/**
	 * Indexed by position, and a null entry marks a position stored as a plain value; a position
	 * beyond its length fails with an index error.
	 */
	protected final DictionaryT[] dictionaries;

	public ADictionaryProxyReadableArray(final DictionaryT[] dictionaries) {
		this.dictionaries = dictionaries;
	}

	public void setUnderlying(UnderlyingReaderT underlying) {
		this.underlying = underlying;
	}

	@Override
	public boolean isNull(final int position) {
		return underlying.isNull(position);
	}

	@Override
	public Object read(final int position) {
		final DictionaryT dic = this.dictionaries[position];
		return dic != null ? dic.read(this.underlying.readInt(position)) : this.underlying.read(position);
	}

	@Override
	public boolean readBoolean(final int position) {
		final DictionaryT dic = this.dictionaries[position];
		// Booleans are decoded through the generic read and cast, so the dictionary must hold a
		// Boolean at that code or a ClassCastException follows.
		return dic != null ? (Boolean) dic.read(this.underlying.readInt(position)) : this.underlying.readBoolean(position);
	}

	@Override
	public int readInt(final int position) {
		final DictionaryT dic = this.dictionaries[position];
		return dic != null ? dic.readInt(this.underlying.readInt(position)) : this.underlying.readInt(position);
	}

	@Override
	public long readLong(final int position) {
		final DictionaryT dic = this.dictionaries[position];
		return dic != null ? dic.readLong(this.underlying.readInt(position)) : this.underlying.readLong(position);
	}

	@Override
	public float readFloat(final int position) {
		final DictionaryT dic = this.dictionaries[position];
		return dic != null ? dic.readFloat(this.underlying.readInt(position)) : this.underlying.readFloat(position);
	}

	@Override
	public double readDouble(final int position) {
		final DictionaryT dic = this.dictionaries[position];
		return dic != null ? dic.readDouble(this.underlying.readInt(position)) : this.underlying.readDouble(position);
	}

}
