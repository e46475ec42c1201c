package com.selsaren.dic.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.ICharSequenceDictionary;
import com.selsaren.store.Types;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * A Christmas dictionary of objects, compared with their own {@code equals} and {@code hashCode}.
 *
 * @param <K> the type of the keys
 */
public class ChristmasDictionary<K> extends AChristmasDictionary<K> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a dictionary of the default capacity.
	 */
	public ChristmasDictionary() {
		this(DEFAULT_INITIAL_CAPACITY);
	}

	/**
	 * Creates a dictionary of the default capacity.
	 *
	 * @param isTransient whether its memory is allocated by the transient allocator
	 */
	public ChristmasDictionary(final boolean isTransient) {
		this(DEFAULT_INITIAL_CAPACITY, isTransient);
	}

	/**
	 * Constructor.
	 *
	 * @param initialCapacity the initial capacity, rounded up to a power of 2
	 */
	public ChristmasDictionary(final int initialCapacity) {
		super(initialCapacity, null);
	}

	/**
	 * Constructor.
	 *
	 * @param initialCapacity the initial capacity, rounded up to a power of 2
	 * @param isTransient whether its memory is allocated by the transient allocator
	 */
	public ChristmasDictionary(final int initialCapacity, final boolean isTransient) {
		super(initialCapacity, null, Chunks.allocator(isTransient));
	}

	@Override
	protected InnerChristmasDictionary<K> createInnerDictionary(final int order, final K nullValue) {
		return new InnerChristmasDictionary<>(this, order, Types.TYPE_OBJECT, nullValue);
	}

	@Override
	protected void initializeKeyChunk(final IChunk<K> keys, final K value) {
		// New object chunks hold nulls, so only another null value is written.
		if (value != null) {
			for (int i = 0; i < keys.capacity(); i++) {
				keys.write(i, value);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public int mapFromCell(final IReadableCell cell) {
		return map((K) cell.read());
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		cell.write(read(position));
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in, null);
	}

	@Override
	protected void readAndMapSerializedKeys(final ObjectInput in, final InnerChristmasDictionary<K> dic,
			final int size) throws IOException, ClassNotFoundException {
		dic.readAndMapSerializedObjectKeys(in, size);
	}

	/**
	 * A Christmas dictionary of strings, that can also be read as characters.
	 */
	public static class ChristmasDictionaryString extends ChristmasDictionary<String>
			implements ICharSequenceDictionary<String> {

		private static final long serialVersionUID = 1L;

		@Override
		public String readString(final int position) {
			return read(position);
		}

		@Override
		public int transfer(final int position, final char[] buffer) {
			final String key = read(position);
			final int length = Math.min(key.length(), buffer.length);
			key.getChars(0, length, buffer, 0);
			return length;
		}

	}

}
