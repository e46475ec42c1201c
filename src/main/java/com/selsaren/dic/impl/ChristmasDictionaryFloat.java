package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.Types;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A Christmas dictionary where primitive float values of data are mapped and stored.
 */
public class ChristmasDictionaryFloat extends AChristmasDictionary<Float> implements IWritableDictionary.IFloatDictionary {

	/** The default value for null values. */
	public static final float DEFAULT_NULL_VALUE = Float.NaN;
	/**
	 * Kept as a primitive so map and lookup compare it without boxing; NaN is compared with Float.compare.
	 */
	protected float nullValue;

	public ChristmasDictionaryFloat() {
		this(16);
	}

	public ChristmasDictionaryFloat(final int initialChunkSize) {
		this(initialChunkSize, DEFAULT_NULL_VALUE);
	}

	public ChristmasDictionaryFloat(final int initialChunkSize, final float nullValue) {
		super(initialChunkSize, nullValue);
		
		this.nullValue = nullValue;
	}

	@Override
	public Float getNullValue() {
		return this.nullValue;
	}

	@Override
	protected void initializeKeyChunk(final IChunk<Float> keyChunk, final Float nullValue) {
		final IChunkFloat chunk = (IChunkFloat) keyChunk;

		// A new key chunk is filled entirely with the null value, which marks free slots; map
		// therefore rejects that value as a key.
		chunk.fill(nullValue);
	}

	
	
	@Override
	public long map(Float key, IConcurrentDictionary.IDictionaryAction<Float> mappingAction, IConcurrentDictionary.IDictionaryAction<Float> existingKeyAction) {
		// A null key throws NullPointerException on unboxing, before the sentinel check.
		final float k = key;
		if (Float.compare(k, nullValue) == 0) {
			throw new IllegalArgumentException("Cannot map the null value: " + key);
		}
		// The float is first folded to an int by hashFloat, then regularized; every map and lookup
		// path must hash the same way, or stored keys cannot be found.
		final int h = regularizeHash(hashFloat(k));
		return this.dictionary.mapFloat(k, h, mappingAction, existingKeyAction);
	}

	@Override
	public int map(final Float object) {
		final float k = object;
		if (Float.compare(k, nullValue) == 0) {
			throw new IllegalArgumentException("Cannot map the null value: " + object);
		}
		final int h = regularizeHash(hashFloat(k));
		return (int) this.dictionary.mapFloat(k, h, null, null);
	}

	@Override
	public int mapFloat(final float k) {
		if (Float.compare(k, nullValue) == 0) {
			throw new IllegalArgumentException("Cannot map the null value: " + k);
		}
		final int h = regularizeHash(hashFloat(k));
		return (int) this.dictionary.mapFloat(k, h, null, null);
	}

	@Override
	public Float read(final int position) {
		return this.dictionary.readFloat(position, nullValue);
	}

	@Override
	public float readFloat(final int position) {
		return this.dictionary.readFloat(position, nullValue);
	}

	@Override
	public int getPosition(final Float key) {
		if (key == null) {
			// Null is never stored, so it is reported absent without probing.
			return -1;
		}
		final float k = key;
		final int h = regularizeHash(hashFloat(k));
		return this.dictionary.getFloatPosition(k, h);
	}

	@Override
	public int getFloatPosition(float k) {
		if (Float.compare(k, nullValue) == 0) {
			// The sentinel is never a stored key, so no probe is needed.
			return -1;
		}
		final int h = regularizeHash(hashFloat(k));
		return this.dictionary.getFloatPosition(k, h);
	}

	
	@Override
	protected InnerChristmasDictionary<Float> createInnerDictionary(final int chunkSize, final Float nullValue) {
		return new InnerChristmasDictionary<>(this, chunkSize, Types.TYPE_FLOAT, nullValue);
	}

	// --- SERIALIZATION METHODS ---

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The null value must precede the parent state: readExternal needs it before the inner
		// dictionary is rebuilt.
		out.writeFloat(this.nullValue);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.nullValue = in.readFloat();
		super.readExternal(in, this.nullValue);// let's get the actual Float value rather than an Object
	}

	@Override
	protected void readAndMapSerializedKeys(final ObjectInput in, final InnerChristmasDictionary<Float> innerDic, final int numKeys) throws IOException, ClassNotFoundException {
		innerDic.readAndMapSerializedFloatKeys(in, numKeys);
	}
}
