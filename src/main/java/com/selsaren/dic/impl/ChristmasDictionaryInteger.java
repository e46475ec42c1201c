/*
 * Maps primitive int keys to positions through an InnerChristmasDictionary created with int key
 * storage, and reads keys back by position. Each map and lookup path hashes the key with
 * regularizeHash and hands the key and hash to the inner dictionary's int methods. A sentinel
 * value, Integer.MIN_VALUE unless given, fills empty key slots, so the map methods reject it as a
 * key. The sentinel is serialized before the base class state and must be read back first.
 */
package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.Types;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A Christmas dictionary where primitive integer values of data are mapped and stored.
 */
public class ChristmasDictionaryInteger extends AChristmasDictionary<Integer> implements IWritableDictionary.IIntegerDictionary {

	/** The default value for null values. */
	public static final int DEFAULT_NULL_VALUE = Integer.MIN_VALUE;
	/**
	 * Sentinel marking an empty key slot, kept as a primitive int so the key checks below compare
	 * without unboxing.
	 */
	protected int nullValue;

	public ChristmasDictionaryInteger() {
		this(16);
	}

	public ChristmasDictionaryInteger(final int initialChunkSize) {
		this(initialChunkSize, DEFAULT_NULL_VALUE);
	}

	public ChristmasDictionaryInteger(final int initialChunkSize, final int nullValue) {
		// The same sentinel goes to the base class, which passes it on to createInnerDictionary
		// and initializeKeyChunk.
		super(initialChunkSize, nullValue);

		this.nullValue = nullValue;
	}

	@Override
	public Integer getNullValue() {
		return nullValue;
	}

	@Override
	protected void initializeKeyChunk(final IChunk<Integer> keyChunk, final Integer nullValue) {
		final IChunkInteger chunk = (IChunkInteger) keyChunk;

		// Every slot of a new key chunk starts out holding the sentinel, so unwritten slots read
		// as empty.
		chunk.fill(nullValue);
	}

	@Override
	protected int getHash(final long slotVal) {

		// The raw hash is taken back out of the slot value and regularized the same way as in map,
		// so a stored key and a fresh lookup of it agree.
		final int key = InnerChristmasDictionary.getHash(slotVal);
		return regularizeHash(key);
	}

	
	
	@Override
	public long map(Integer key, IConcurrentDictionary.IDictionaryAction<Integer> mappingAction, IConcurrentDictionary.IDictionaryAction<Integer> existingKeyAction) {
		// Unboxing throws a NullPointerException when the key is null.
		final int k = key;
		if (k == nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + key);
		}
		
		// An int key serves as its own raw hash before regularization; for example, key 42 starts
		// from hash 42.
		final int h = regularizeHash(k);
		return this.dictionary.mapInt(k, h, mappingAction, existingKeyAction);
	}

	@Override
	public int map(final Integer object) {
		final int k = object;
		if (k == nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + object);
		}
		final int h = regularizeHash(k);
		// The inner dictionary returns a long, and this method narrows it to the int position.
		return (int) this.dictionary.mapInt(k, h, null, null);
	}

	@Override
	public int mapInt(final int k) {
		if (k == nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + k);
		}
		final int h = regularizeHash(k);
		return (int) this.dictionary.mapInt(k, h, null, null);
	}

	@Override
	public Integer read(final int position) {
		return this.dictionary.readInt(position, nullValue);
	}


	@Override
	public int readInt(final int position) {
		return this.dictionary.readInt(position, nullValue);
	}

	@Override
	public int getPosition(final Integer key) {
		// A null reference has no position and reports -1 without hashing.
		if (key == null) {
			return -1;
		}
		final int k = key;
		final int h = regularizeHash(k);
		return this.dictionary.getIntPosition(k, h);
	}



	@Override
	public int getIntPosition(int k) {
		// The sentinel never occupies a slot as a key, so it reports -1 without probing.
		if (k == nullValue) {
			return -1;
		}
		final int h = regularizeHash(k);
		return this.dictionary.getIntPosition(k, h);
	}

	@Override
	protected InnerChristmasDictionary<Integer> createInnerDictionary(final int chunkSize, final Integer nullValue) {
		return new InnerChristmasDictionary<>(this, chunkSize, Types.TYPE_INT, nullValue);
	}

	// --- SERIALIZATION METHODS ---

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeInt(this.nullValue);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.nullValue = in.readInt();
		// The order of reads must match writeExternal: the sentinel first, then the base state,
		// which receives the sentinel.
		super.readExternal(in, this.nullValue);
	}

	@Override
	protected void readAndMapSerializedKeys(final ObjectInput in, final InnerChristmasDictionary<Integer> innerDic, final int numKeys) throws IOException, ClassNotFoundException {
		innerDic.readAndMapSerializedIntKeys(in, numKeys);
	}

}
