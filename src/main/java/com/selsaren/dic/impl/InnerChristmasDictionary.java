package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.Types;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The table of an {@link AChristmasDictionary}: an open-addressing hash table with linear probing,
 * whose slots are split in chunks, and the chunks of the keys, stored by position.
 * <p>
 * The table holds {@code 2^(order + 1)} slots for at most {@code 2^order} keys. Each slot holds a long:
 * the hash of the key in its high 32 bits (the key itself for int keys) and the position of the key in
 * its low 32 bits, or {@link #EMPTY}. The positions are given in mapping order and never change, so the
 * keys chunks of a table are reused by the larger table replacing it.
 * <p>
 * Lookups read the slots without locking. Mappings of new keys are serialized on the table; a slot is
 * published only once its key is written.
 *
 * @param <K> the type of the keys
 */
public class InnerChristmasDictionary<K> {

	/** Value of an empty slot */
	protected static final long EMPTY = -1L;

	/** Maximum order of the number of slots of a chunk of the table */
	protected static final int MAX_HT_CHUNK_ORDER = 16;

	/** Maximum order of the number of keys of a keys chunk */
	protected static final int MAX_KEY_CHUNK_ORDER = 12;

	/** The dictionary owning this table */
	protected final AChristmasDictionary<K> owner;

	/** The table holds at most {@code 2^order} keys */
	protected final int order;

	/** The type of the keys, one of {@link Types} */
	protected final int type;

	/** The value of the keys chunks at the positions without key */
	protected final K nullValue;

	/** Order of the number of slots of a chunk of the table */
	protected final int htChunkOrder;

	/** The chunks of the table */
	protected final IConcurrentChunkLong[] hashTable;

	/** Order of the number of keys of a keys chunk */
	protected final int keyChunkOrder;

	/** The keys chunks, allocated when a first key is stored in them */
	protected volatile IChunk<K>[] keys;

	/**
	 * Constructor.
	 *
	 * @param owner the dictionary owning this table
	 * @param order the table holds at most {@code 2^order} keys
	 * @param type the type of the keys, one of {@link Types}
	 * @param nullValue the value of the keys chunks at the positions without key
	 */
	@SuppressWarnings("unchecked")
	public InnerChristmasDictionary(final AChristmasDictionary<K> owner, final int order, final int type,
			final K nullValue) {
		this.owner = owner;
		this.order = order;
		this.type = type;
		this.nullValue = nullValue;
		final int slotOrder = order + 1;
		this.htChunkOrder = Math.min(slotOrder, MAX_HT_CHUNK_ORDER);
		this.hashTable = new IConcurrentChunkLong[1 << (slotOrder - this.htChunkOrder)];
		for (int i = 0; i < this.hashTable.length; i++) {
			this.hashTable[i] = owner.allocator.allocateConcurrentChunkLong(1 << this.htChunkOrder, EMPTY);
		}
		this.keyChunkOrder = Math.min(order, MAX_KEY_CHUNK_ORDER);
		this.keys = new IChunk[1 << (order - this.keyChunkOrder)];
	}

	/**
	 * @param slotVal the value of a slot
	 * @return the hash, or the int key, it holds
	 */
	public static int getHash(final long slotVal) {
		return (int) (slotVal >>> 32);
	}

	/**
	 * @param slotVal the value of a slot
	 * @return the position it holds
	 */
	protected static int getPosition(final long slotVal) {
		return (int) slotVal;
	}

	/**
	 * @param hash the hash, or the int key
	 * @param position the position of the key
	 * @return the value of the slot
	 */
	protected static long slot(final int hash, final int position) {
		return ((long) hash << 32) | (position & 0xFFFFFFFFL);
	}

	/**
	 * @return the mask of the indexes of the slots
	 */
	protected int slotMask() {
		return (1 << (this.order + 1)) - 1;
	}

	/**
	 * @param index the index of a slot
	 * @return the value of the slot
	 */
	protected long readSlot(final int index) {
		return this.hashTable[index >>> this.htChunkOrder].readLongVolatile(index & ((1 << this.htChunkOrder) - 1));
	}

	/**
	 * Sets an empty slot.
	 *
	 * @param index the index of the slot
	 * @param value its new value
	 * @return whether the slot was empty
	 */
	protected boolean casSlot(final int index, final long value) {
		return this.hashTable[index >>> this.htChunkOrder].compareAndSet(index & ((1 << this.htChunkOrder) - 1), EMPTY,
				value);
	}

	// --- Keys ---

	/**
	 * @param position a position
	 * @return the keys chunk of the position, or null if none was allocated
	 */
	protected IChunk<K> keyChunk(final int position) {
		final IChunk<K>[] k = this.keys;
		final int chunkId = position >>> this.keyChunkOrder;
		return position < 0 || chunkId >= k.length ? null : k[chunkId];
	}

	/**
	 * @param position a position
	 * @return the keys chunk of the position, allocated if needed
	 */
	protected IChunk<K> keyChunkForWrite(final int position) {
		final int chunkId = position >>> this.keyChunkOrder;
		IChunk<K> chunk = this.keys[chunkId];
		if (chunk == null) {
			chunk = this.owner.allocator.allocateChunk(Types.setNonNullable(this.type), 1 << this.keyChunkOrder);
			this.owner.initializeKeyChunk(chunk, this.nullValue);
			this.keys[chunkId] = chunk;
		}
		return chunk;
	}

	/**
	 * @param position a position
	 * @return the index of the position in its keys chunk
	 */
	protected int keyIndex(final int position) {
		return position & ((1 << this.keyChunkOrder) - 1);
	}

	/**
	 * @param position a position
	 * @return the key at this position, or null
	 */
	public K readObject(final int position) {
		final IChunk<K> chunk = keyChunk(position);
		return chunk == null ? this.nullValue : chunk.read(keyIndex(position));
	}

	/**
	 * @param position a position
	 * @param nullValue the value returned when there is no key at this position
	 * @return the int key at this position
	 */
	public int readInt(final int position, final int nullValue) {
		final IChunk<K> chunk = keyChunk(position);
		return chunk == null ? nullValue : chunk.readInt(keyIndex(position));
	}

	/**
	 * @param position a position
	 * @param nullValue the value returned when there is no key at this position
	 * @return the long key at this position
	 */
	public long readLong(final int position, final long nullValue) {
		final IChunk<K> chunk = keyChunk(position);
		return chunk == null ? nullValue : chunk.readLong(keyIndex(position));
	}

	/**
	 * @param position a position
	 * @param nullValue the value returned when there is no key at this position
	 * @return the float key at this position
	 */
	public float readFloat(final int position, final float nullValue) {
		final IChunk<K> chunk = keyChunk(position);
		return chunk == null ? nullValue : chunk.readFloat(keyIndex(position));
	}

	/**
	 * @param position a position
	 * @param nullValue the value returned when there is no key at this position
	 * @return the double key at this position
	 */
	public double readDouble(final int position, final double nullValue) {
		final IChunk<K> chunk = keyChunk(position);
		return chunk == null ? nullValue : chunk.readDouble(keyIndex(position));
	}

	// --- Lookups ---

	/**
	 * Compares the key at a position with a searched key.
	 */
	@FunctionalInterface
	protected interface IKeyMatcher {

		/**
		 * @param slotVal the value of a slot of the same hash
		 * @return whether the key of the slot is the searched one
		 */
		boolean matches(long slotVal);

	}

	/**
	 * @param key a key
	 * @param h its regularized hash
	 * @return its position, or -1
	 */
	public int getObjectPosition(final K key, final int h) {
		return find(h, h, s -> this.owner.equalsKeys(key, readObject(getPosition(s))));
	}

	/**
	 * @param key an int key
	 * @param h its regularized hash
	 * @return its position, or -1
	 */
	public int getIntPosition(final int key, final int h) {
		// The slots of int keys hold the keys themselves.
		return find(key, h, s -> true);
	}

	/**
	 * @param key a long key
	 * @param h its regularized hash
	 * @return its position, or -1
	 */
	public int getLongPosition(final long key, final int h) {
		return find(h, h, s -> readLong(getPosition(s), 0L) == key);
	}

	/**
	 * @param key a float key
	 * @param h its regularized hash
	 * @return its position, or -1
	 */
	public int getFloatPosition(final float key, final int h) {
		return find(h, h, s -> Float.compare(readFloat(getPosition(s), 0f), key) == 0);
	}

	/**
	 * @param key a double key
	 * @param h its regularized hash
	 * @return its position, or -1
	 */
	public int getDoublePosition(final double key, final int h) {
		return find(h, h, s -> Double.compare(readDouble(getPosition(s), 0d), key) == 0);
	}

	// --- Mappings ---

	/**
	 * Writes a key at a position.
	 */
	@FunctionalInterface
	protected interface IKeyWriter<K> {

		/**
		 * @param chunk the keys chunk
		 * @param index the index in the chunk
		 */
		void write(IChunk<K> chunk, int index);

	}

	/**
	 * Maps a key, if it is not already mapped.
	 *
	 * @param key the key, given to the actions
	 * @param h the regularized hash of the key, giving its first slot
	 * @param slotHash what the slot of the key holds in its high bits
	 * @param matcher the comparison of the keys of the slots of the same hash
	 * @param writer the writer of the key
	 * @param mappingAction run when the key is mapped, may be null
	 * @param existingKeyAction run when the key was already mapped, may be null
	 * @return the position, with {@link IConcurrentDictionary#NEW_MAPPING} when the key is new
	 */
	protected long doMap(final K key, final int h, final int slotHash, final IKeyMatcher matcher,
			final IKeyWriter<K> writer, final IConcurrentDictionary.IDictionaryAction<K> mappingAction,
			final IConcurrentDictionary.IDictionaryAction<K> existingKeyAction) {
		int position = find(slotHash, h, matcher);
		if (position < 0) {
			synchronized (this) {
				position = find(slotHash, h, matcher);
				if (position < 0) {
					final int size = this.owner.size;
					if (size < (1 << this.order)) {
						writer.write(keyChunkForWrite(size), keyIndex(size));
						publish(h, slot(slotHash, size));
						if (!AChristmasDictionary.tryIncrementSize(this.owner, size)) {
							throw new IllegalStateException("The size of " + this.owner + " changed while mapping " + key
									+ ". The dictionary must not be cleared while it is mapped.");
						}
						if (mappingAction != null) {
							mappingAction.execute(key, size, 1);
						}
						return IConcurrentDictionary.NEW_MAPPING | size;
					}
				}
			}
			if (position < 0) {
				// This table is full: the mapping goes on in the table replacing it.
				return remap(this.owner.resize(this), key, h, mappingAction, existingKeyAction);
			}
		}
		if (existingKeyAction != null) {
			existingKeyAction.execute(key, position, 0);
		}
		return position;
	}

	/**
	 * Maps a key in the table that replaced this one.
	 */
	@SuppressWarnings("unchecked")
	private long remap(final InnerChristmasDictionary<K> resized, final K key, final int h,
			final IConcurrentDictionary.IDictionaryAction<K> mappingAction,
			final IConcurrentDictionary.IDictionaryAction<K> existingKeyAction) {
		switch (Types.getContentType(this.type)) {
		case Types.CONTENT_INT:
			return resized.mapInt((Integer) key, h, mappingAction, existingKeyAction);
		case Types.CONTENT_LONG:
			return resized.mapLong((Long) key, h, mappingAction, existingKeyAction);
		case Types.CONTENT_FLOAT:
			return resized.mapFloat((Float) key, h, mappingAction, existingKeyAction);
		case Types.CONTENT_DOUBLE:
			return resized.mapDouble((Double) key, h, mappingAction, existingKeyAction);
		default:
			return resized.mapObject(key, h, mappingAction, existingKeyAction);
		}
	}

	/**
	 * Probes the table for a key.
	 *
	 * @param slotHash what the slot of the key holds in its high bits
	 * @param h the regularized hash of the key, giving its first slot
	 * @param matcher the comparison of the keys of the slots holding the same high bits
	 * @return its position, or -1
	 */
	protected int find(final int slotHash, final int h, final IKeyMatcher matcher) {
		final int mask = slotMask();
		for (int i = h & mask, probes = 0; probes <= mask; i = (i + 1) & mask, probes++) {
			final long slotVal = readSlot(i);
			if (slotVal == EMPTY) {
				return -1;
			}
			if (getHash(slotVal) == slotHash && matcher.matches(slotVal)) {
				return getPosition(slotVal);
			}
		}
		return -1;
	}

	/**
	 * Puts a slot value in the first empty slot from the one of a hash.
	 *
	 * @param h the regularized hash, giving the first slot
	 * @param slotVal the value of the slot
	 */
	protected void publish(final int h, final long slotVal) {
		final int mask = slotMask();
		for (int i = h & mask, probes = 0; probes <= mask; i = (i + 1) & mask, probes++) {
			if (readSlot(i) == EMPTY && casSlot(i, slotVal)) {
				return;
			}
		}
		throw new IllegalStateException("No empty slot left in " + this);
	}

	/**
	 * Maps an object key.
	 *
	 * @param key the key
	 * @param h its regularized hash
	 * @param mappingAction run when the key is mapped, may be null
	 * @param existingKeyAction run when the key was already mapped, may be null
	 * @return the position, with {@link IConcurrentDictionary#NEW_MAPPING} when the key is new
	 */
	public long mapObject(final K key, final int h, final IConcurrentDictionary.IDictionaryAction<K> mappingAction,
			final IConcurrentDictionary.IDictionaryAction<K> existingKeyAction) {
		return doMap(key, h, h, s -> this.owner.equalsKeys(key, readObject(getPosition(s))),
				(c, i) -> c.write(i, key), mappingAction, existingKeyAction);
	}

	/**
	 * Maps an int key, which its slot holds in place of its hash.
	 *
	 * @param key the key
	 * @param h its regularized hash
	 * @param mappingAction run when the key is mapped, may be null
	 * @param existingKeyAction run when the key was already mapped, may be null
	 * @return the position, with {@link IConcurrentDictionary#NEW_MAPPING} when the key is new
	 */
	@SuppressWarnings("unchecked")
	public long mapInt(final int key, final int h, final IConcurrentDictionary.IDictionaryAction<K> mappingAction,
			final IConcurrentDictionary.IDictionaryAction<K> existingKeyAction) {
		return doMap((K) Integer.valueOf(key), h, key, s -> true, (c, i) -> ((IChunkInteger) c).writeInt(i, key),
				mappingAction, existingKeyAction);
	}

	/**
	 * Maps a long key.
	 *
	 * @param key the key
	 * @param h its regularized hash
	 * @param mappingAction run when the key is mapped, may be null
	 * @param existingKeyAction run when the key was already mapped, may be null
	 * @return the position, with {@link IConcurrentDictionary#NEW_MAPPING} when the key is new
	 */
	@SuppressWarnings("unchecked")
	public long mapLong(final long key, final int h, final IConcurrentDictionary.IDictionaryAction<K> mappingAction,
			final IConcurrentDictionary.IDictionaryAction<K> existingKeyAction) {
		return doMap((K) Long.valueOf(key), h, h, s -> readLong(getPosition(s), 0L) == key,
				(c, i) -> ((IChunkLong) c).writeLong(i, key), mappingAction, existingKeyAction);
	}

	/**
	 * Maps a float key.
	 *
	 * @param key the key
	 * @param h its regularized hash
	 * @param mappingAction run when the key is mapped, may be null
	 * @param existingKeyAction run when the key was already mapped, may be null
	 * @return the position, with {@link IConcurrentDictionary#NEW_MAPPING} when the key is new
	 */
	@SuppressWarnings("unchecked")
	public long mapFloat(final float key, final int h, final IConcurrentDictionary.IDictionaryAction<K> mappingAction,
			final IConcurrentDictionary.IDictionaryAction<K> existingKeyAction) {
		return doMap((K) Float.valueOf(key), h, h, s -> Float.compare(readFloat(getPosition(s), 0f), key) == 0,
				(c, i) -> ((IChunkFloat) c).writeFloat(i, key), mappingAction, existingKeyAction);
	}

	/**
	 * Maps a double key.
	 *
	 * @param key the key
	 * @param h its regularized hash
	 * @param mappingAction run when the key is mapped, may be null
	 * @param existingKeyAction run when the key was already mapped, may be null
	 * @return the position, with {@link IConcurrentDictionary#NEW_MAPPING} when the key is new
	 */
	@SuppressWarnings("unchecked")
	public long mapDouble(final double key, final int h, final IConcurrentDictionary.IDictionaryAction<K> mappingAction,
			final IConcurrentDictionary.IDictionaryAction<K> existingKeyAction) {
		return doMap((K) Double.valueOf(key), h, h, s -> Double.compare(readDouble(getPosition(s), 0d), key) == 0,
				(c, i) -> ((IChunkDouble) c).writeDouble(i, key), mappingAction, existingKeyAction);
	}

	// --- Resizing ---

	/**
	 * Copies into this table the slots of a range of a chunk of a smaller table. Several ranges can be
	 * copied at the same time.
	 *
	 * @param oldDic the smaller table
	 * @param oldChunk a chunk of its slots
	 * @param from the first index in the chunk
	 * @param to the last index in the chunk, included
	 */
	public void partialRehash(final InnerChristmasDictionary<K> oldDic, final IConcurrentChunkLong oldChunk,
			final int from, final int to) {
		for (int i = from; i <= to; i++) {
			final long slotVal = oldChunk.readLongVolatile(i);
			if (slotVal != EMPTY) {
				publish(this.owner.getHash(slotVal), slotVal);
			}
		}
	}

	/**
	 * Copies into this table all the slots of a smaller table.
	 *
	 * @param oldDic the smaller table
	 */
	public void rehash(final InnerChristmasDictionary<K> oldDic) {
		final int chunkSize = 1 << oldDic.htChunkOrder;
		for (final IConcurrentChunkLong chunk : oldDic.hashTable) {
			partialRehash(oldDic, chunk, 0, chunkSize - 1);
		}
	}

	/**
	 * Takes over the keys of the smaller table this table replaces: its keys chunks are reused when
	 * they have the size of the chunks of this table, their keys are copied otherwise.
	 *
	 * @param oldDic the smaller table
	 */
	public void expandKeys(final InnerChristmasDictionary<K> oldDic) {
		final IChunk<K>[] oldKeys = oldDic.keys;
		if (oldDic.keyChunkOrder == this.keyChunkOrder) {
			System.arraycopy(oldKeys, 0, this.keys, 0, oldKeys.length);
		} else {
			// The keys of the old chunks are copied in place, at their positions.
			final int oldChunkSize = 1 << oldDic.keyChunkOrder;
			for (int c = 0; c < oldKeys.length; c++) {
				final IChunk<K> oldChunk = oldKeys[c];
				if (oldChunk != null) {
					for (int i = 0; i < oldChunkSize; i++) {
						final int position = c * oldChunkSize + i;
						keyChunkForWrite(position).write(keyIndex(position), oldChunk.read(i));
					}
				}
			}
		}
	}

	// --- Life cycle ---

	/**
	 * Frees the memory of the table and of the keys.
	 */
	public void destroy() {
		for (final IConcurrentChunkLong chunk : this.hashTable) {
			chunk.destroy().run();
		}
		for (final IChunk<K> chunk : this.keys) {
			if (chunk != null) {
				chunk.destroy().run();
			}
		}
	}

	/**
	 * The table and the keys are stored compactly already.
	 *
	 * @param destroyOnly whether only the destructions are requested
	 * @return no task
	 */
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return TasksPerNumaNode.empty();
	}

	/**
	 * @return the memory used by the table and the keys
	 */
	public IMemoryStatistic getMemoryStatistic() {
		final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(getClass())
				.withAttribute("order", this.order);
		for (final IConcurrentChunkLong chunk : this.hashTable) {
			builder.withChild(chunk.getMemoryStatistic());
		}
		for (final IChunk<K> chunk : this.keys) {
			if (chunk != null) {
				builder.withChild(chunk.getMemoryStatistic());
			}
		}
		return builder.build();
	}

	// --- Serialization ---

	/**
	 * Writes the keys, in the order of their positions.
	 *
	 * @param out the output
	 * @throws IOException on failure of the output
	 */
	public void writeSerializedKeys(final ObjectOutput out) throws IOException {
		final int size = this.owner.size;
		for (int position = 0; position < size; position++) {
			switch (Types.getContentType(this.type)) {
			case Types.CONTENT_INT:
				out.writeInt(readInt(position, 0));
				break;
			case Types.CONTENT_LONG:
				out.writeLong(readLong(position, 0L));
				break;
			case Types.CONTENT_FLOAT:
				out.writeFloat(readFloat(position, 0f));
				break;
			case Types.CONTENT_DOUBLE:
				out.writeDouble(readDouble(position, 0d));
				break;
			default:
				out.writeObject(readObject(position));
			}
		}
	}

	/**
	 * Maps int keys written by {@link #writeSerializedKeys(ObjectOutput)}.
	 *
	 * @param in the input
	 * @param numKeys the number of keys
	 * @throws IOException on failure of the input
	 */
	public void readAndMapSerializedIntKeys(final ObjectInput in, final int numKeys) throws IOException {
		for (int i = 0; i < numKeys; i++) {
			final int key = in.readInt();
			mapInt(key, AChristmasDictionary.regularizeHash(key), null, null);
		}
	}

	/**
	 * Maps long keys written by {@link #writeSerializedKeys(ObjectOutput)}.
	 *
	 * @param in the input
	 * @param numKeys the number of keys
	 * @throws IOException on failure of the input
	 */
	public void readAndMapSerializedLongKeys(final ObjectInput in, final int numKeys) throws IOException {
		for (int i = 0; i < numKeys; i++) {
			final long key = in.readLong();
			mapLong(key, AChristmasDictionary.regularizeHash(this.owner.hashLong(key)), null, null);
		}
	}

	/**
	 * Maps float keys written by {@link #writeSerializedKeys(ObjectOutput)}.
	 *
	 * @param in the input
	 * @param numKeys the number of keys
	 * @throws IOException on failure of the input
	 */
	public void readAndMapSerializedFloatKeys(final ObjectInput in, final int numKeys) throws IOException {
		for (int i = 0; i < numKeys; i++) {
			final float key = in.readFloat();
			mapFloat(key, AChristmasDictionary.regularizeHash(this.owner.hashFloat(key)), null, null);
		}
	}

	/**
	 * Maps double keys written by {@link #writeSerializedKeys(ObjectOutput)}.
	 *
	 * @param in the input
	 * @param numKeys the number of keys
	 * @throws IOException on failure of the input
	 */
	public void readAndMapSerializedDoubleKeys(final ObjectInput in, final int numKeys) throws IOException {
		for (int i = 0; i < numKeys; i++) {
			final double key = in.readDouble();
			mapDouble(key, AChristmasDictionary.regularizeHash(this.owner.hashDouble(key)), null, null);
		}
	}

	/**
	 * Maps object keys written by {@link #writeSerializedKeys(ObjectOutput)}.
	 *
	 * @param in the input
	 * @param numKeys the number of keys
	 * @throws IOException on failure of the input
	 * @throws ClassNotFoundException when the class of a key is unknown
	 */
	@SuppressWarnings("unchecked")
	public void readAndMapSerializedObjectKeys(final ObjectInput in, final int numKeys)
			throws IOException, ClassNotFoundException {
		for (int i = 0; i < numKeys; i++) {
			final K key = (K) in.readObject();
			mapObject(key, AChristmasDictionary.regularizeHash(this.owner.hash(key)), null, null);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [order=" + this.order + ", type=" + Types.toString(this.type) + "]";
	}

}
