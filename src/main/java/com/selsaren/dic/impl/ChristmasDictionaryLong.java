/*
 * Maps primitive long keys to int positions through an InnerChristmasDictionary created with long
 * key storage, and reads keys back by position. Each map and lookup path folds the 64-bit key into
 * an int with hashLong, then applies regularizeHash, before calling the inner dictionary's long
 * methods. A sentinel value, Long.MIN_VALUE unless given, fills empty key slots and cannot be
 * mapped. writeExternal and readExternal handle the sentinel ahead of the base class state.
 */
package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.Types;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A Christmas dictionary where primitive long values of data are mapped and stored.
 */
public class ChristmasDictionaryLong extends AChristmasDictionary<Long> implements IWritableDictionary.ILongDictionary {

	/** The default value for null values. */
	public static final long DEFAULT_NULL_VALUE = Long.MIN_VALUE;
	/**
	 * Sentinel marking an empty key slot, held as a primitive long for comparisons without
	 * unboxing.
	 */
	protected long nullValue;

	public ChristmasDictionaryLong() {
		this(16);
	}

	public ChristmasDictionaryLong(final int initialChunkSize) {
		this(initialChunkSize, DEFAULT_NULL_VALUE);
	}

	public ChristmasDictionaryLong(final int initialChunkSize, final long nullValue) {
		// The base class receives the same sentinel and uses it when it creates and fills the
		// inner key chunks.
		super(initialChunkSize, nullValue);
		
		this.nullValue = nullValue;
	}

	@Override
	public Long getNullValue() {
		return this.nullValue;
	}

	@Override
	protected void initializeKeyChunk(final IChunk<Long> keyChunk, final Long nullValue) {
		final IChunkLong chunk = (IChunkLong) keyChunk;

		// New key chunks are filled with the sentinel, which is why a key equal to it is refused.
		chunk.fill(nullValue);
	}

	
	
	@Override
	public long map(Long key, IConcurrentDictionary.IDictionaryAction<Long> mappingAction, IConcurrentDictionary.IDictionaryAction<Long> existingKeyAction) {
		// Unboxing a null key throws a NullPointerException before the sentinel check.
		final long k = key;
		if (k == nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + key);
		}
		// A long key does not fit in an int hash, so hashLong reduces it to 32 bits first and
		// regularizeHash is applied after that.
		final int h = regularizeHash(hashLong(k));
		return this.dictionary.mapLong(k, h, mappingAction, existingKeyAction);
	}

	@Override
	public int map(final Long object) {
		final long k = object;
		if (k == nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + object);
		}
		final int h = regularizeHash(hashLong(k));
		// The long result of mapLong is narrowed to the int position.
		return (int) this.dictionary.mapLong(k, h, null, null);
	}

	@Override
	public int mapLong(final long k) {
		if (k == nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + k);
		}
		final int h = regularizeHash(hashLong(k));
		return (int) this.dictionary.mapLong(k, h, null, null);
	}

	@Override
	public Long read(final int position) {
		return this.dictionary.readLong(position, nullValue);
	}

	@Override
	public long readLong(final int position) {
		return this.dictionary.readLong(position, nullValue);
	}

	@Override
	public int getPosition(final Long key) {
		// A null key is absent and reports -1.
		if (key == null) {
			return -1;
		}
		final long k = key;
		final int h = regularizeHash(hashLong(k));
		return this.dictionary.getLongPosition(k, h);
	}

	@Override
	public int getLongPosition(long k) {
		// The sentinel is never stored as a key, so it reports -1 without probing.
		if (k == nullValue) {
			return -1;
		}
		final int h = regularizeHash(hashLong(k));
		return this.dictionary.getLongPosition(k, h);
	}

	
	@Override
	protected InnerChristmasDictionary<Long> createInnerDictionary(final int chunkSize, final Long nullValue) {
		// TYPE_LONG selects long key storage in the inner dictionary.
		return new InnerChristmasDictionary<>(this, chunkSize, Types.TYPE_LONG, nullValue);
	}

	// --- SERIALIZATION METHODS ---

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeLong(this.nullValue);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// The sentinel is read first, because writeExternal wrote it first.
		this.nullValue = in.readLong();
		super.readExternal(in, this.nullValue);// let's get the actual Long value rather than an Object
	}

	@Override
	protected void readAndMapSerializedKeys(final ObjectInput in, final InnerChristmasDictionary<Long> innerDic, final int numKeys) throws IOException, ClassNotFoundException {
		innerDic.readAndMapSerializedLongKeys(in, numKeys);
	}
}
