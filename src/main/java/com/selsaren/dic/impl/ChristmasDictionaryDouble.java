package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.Types;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A Christmas dictionary where primitive double values of data are mapped and stored.
 */
public class ChristmasDictionaryDouble extends AChristmasDictionary<Double> implements IWritableDictionary.IDoubleDictionary {

	/** The default value for null values. */
	public static final double DEFAULT_NULL_VALUE = Double.NaN;
	/**
	 * Kept as a primitive so map and lookup compare it without boxing; NaN is compared with Double.compare.
	 */
	protected double nullValue;

	public ChristmasDictionaryDouble() {
		this(16);
	}

	public ChristmasDictionaryDouble(final int initialChunkSize) {
		this(initialChunkSize, DEFAULT_NULL_VALUE);
	}

	public ChristmasDictionaryDouble(final int initialChunkSize, final double nullValue) {
		super(initialChunkSize, nullValue);
		
		this.nullValue = nullValue;
	}

	@Override
	public Double getNullValue() {
		return this.nullValue;
	}

	@Override
	protected void initializeKeyChunk(final IChunk<Double> keyChunk, final Double nullValue) {
		final IChunkDouble chunk = (IChunkDouble) keyChunk;

		// A new key chunk is filled entirely with the null value, which marks free slots; map
		// therefore rejects that value as a key.
		chunk.fill(nullValue);
	}

	
	
	@Override
	public long map(Double key, IConcurrentDictionary.IDictionaryAction<Double> mappingAction, IConcurrentDictionary.IDictionaryAction<Double> existingKeyAction) {
		// A null key throws NullPointerException on unboxing, before the sentinel check.
		final double k = key;
		if (Double.compare(k, nullValue) == 0) {
			throw new IllegalArgumentException("Cannot map the null value: " + key);
		}
		// The double is first folded to an int by hashDouble, then regularized; every map and lookup
		// path must hash the same way, or stored keys cannot be found.
		final int h = regularizeHash(hashDouble(k));
		return this.dictionary.mapDouble(k, h, mappingAction, existingKeyAction);
	}

	@Override
	public int map(final Double object) {
		final double k = object;
		if (Double.compare(k, nullValue) == 0) {
			throw new IllegalArgumentException("Cannot map the null value: " + object);
		}
		final int h = regularizeHash(hashDouble(k));
		return (int) this.dictionary.mapDouble(k, h, null, null);
	}

	@Override
	public int mapDouble(final double k) {
		if (Double.compare(k, nullValue) == 0) {
			throw new IllegalArgumentException("Cannot map the null value: " + k);
		}
		final int h = regularizeHash(hashDouble(k));
		return (int) this.dictionary.mapDouble(k, h, null, null);
	}

	@Override
	public Double read(final int position) {
		return this.dictionary.readDouble(position, nullValue);
	}

	@Override
	public double readDouble(final int position) {
		return this.dictionary.readDouble(position, nullValue);
	}

	@Override
	public int getPosition(final Double key) {
		if (key == null) {
			// Null is never stored, so it is reported absent without probing.
			return -1;
		}
		final double k = key;
		final int h = regularizeHash(hashDouble(k));
		return this.dictionary.getDoublePosition(k, h);
	}

	@Override
	public int getDoublePosition(double k) {
		if (Double.compare(k, nullValue) == 0) {
			// The sentinel is never a stored key, so no probe is needed.
			return -1;
		}
		final int h = regularizeHash(hashDouble(k));
		return this.dictionary.getDoublePosition(k, h);
	}

	
	@Override
	protected InnerChristmasDictionary<Double> createInnerDictionary(final int chunkSize, final Double nullValue) {
		return new InnerChristmasDictionary<>(this, chunkSize, Types.TYPE_DOUBLE, nullValue);
	}

	// --- SERIALIZATION METHODS ---

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The null value must precede the parent state: readExternal needs it before the inner
		// dictionary is rebuilt.
		out.writeDouble(this.nullValue);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.nullValue = in.readDouble();
		super.readExternal(in, this.nullValue);// let's get the actual Double value rather than an Object
	}

	@Override
	protected void readAndMapSerializedKeys(final ObjectInput in, final InnerChristmasDictionary<Double> innerDic, final int numKeys) throws IOException, ClassNotFoundException {
		innerDic.readAndMapSerializedDoubleKeys(in, numKeys);
	}
}
