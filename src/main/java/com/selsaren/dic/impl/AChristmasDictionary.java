package com.selsaren.dic.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Concurrent hash dictionary. The table lives in a volatile inner dictionary that is replaced on
 * resize or clear. The size counter is only raised by CAS in tryIncrementSize.
 */
public abstract class AChristmasDictionary<K> implements IConcurrentDictionary<K>, Externalizable {

	/**
	 * Fixed so that streams written earlier can still be read. Changing it makes deserialization
	 * of those streams fail.
	 */
	private static final long serialVersionUID = 50_800L;

	/** The unique identifier of the dictionary. */
	protected final long dictionaryId;

	/**
	 * Sixteen volatile ints (64 bytes) before size keep the heavily CAS-updated counter off the
	 * cache lines of the fields declared before it.
	 */
	protected volatile int paddingA0, paddingA1, paddingA2, paddingA3;
	protected volatile int paddingA4, paddingA5, paddingA6, paddingA7;
	protected volatile int paddingA8, paddingA9, paddingA10, paddingA11;
	protected volatile int paddingA12, paddingA13, paddingA14, paddingA15;

	/** The size of the dictionary */
	protected volatile int size;

	/**
	 * Padding after size, together with the block below, puts 128 bytes between the counter and
	 * dictionary/resizeAction, which every mapping reads.
	 */
	protected volatile int paddingB0, paddingB1, paddingB2, paddingB3;
	protected volatile int paddingB4, paddingB5, paddingB6, paddingB7;
	protected volatile int paddingB8, paddingB9, paddingB10, paddingB11;
	protected volatile int paddingB12, paddingB13, paddingB14, paddingB15;

	protected volatile int paddingC0, paddingC1, paddingC2, paddingC3;
	protected volatile int paddingC4, paddingC5, paddingC6, paddingC7;
	protected volatile int paddingC8, paddingC9, paddingC10, paddingC11;
	protected volatile int paddingC12, paddingC13, paddingC14, paddingC15;

	/** Inner representation of the dictionary. */
	protected volatile InnerChristmasDictionary<K> dictionary;

	/**
	 * The pair of resizing actions between the current dictionary and its predecessor if ongoing. {@code null} if no
	 * resizing is ongoing.
	 */
	protected volatile ChristmasDictionaryResizeAction<K> resizeAction;

	/** The transient/permanent allocator this object uses. */
	protected IChunkAllocator allocator;

	/** Default constructor for {@link Externalizable}. */
	protected AChristmasDictionary() {
		// This is the deserialization path. It uses a null nullValue and the default allocator,
		// and readExternal then replaces both the allocator and the inner dictionary.
		this(DEFAULT_INITIAL_CAPACITY, null);
	}

	/**
	 * Constructor for a christmas dictionary.
	 *
	 * @param initialCapacity the initial capacity that will be corrected to be a power of 2,
	 */
	protected AChristmasDictionary(final int initialCapacity, K nullValue) {
		// false is the same flag writeExternal records for an allocator that is not its own
		// transient allocator.
		this(initialCapacity, nullValue, Chunks.allocator(false));
	}

	/**
	 * Constructor allowing for a different type of allocation than the default one.
	 */
	protected AChristmasDictionary(
		final int initialCapacity,
		K nullValue,
		final IChunkAllocator allocator
	) {
		// The allocator is assigned first so createInnerDictionary, an overridable call, can
		// already see it. Subclass fields are not yet initialized when that call runs.
		this.allocator = allocator;
		this.resizeAction = null;
		// The inner table holds 1 << order slots, which is the bound resize compares size against.
		this.dictionary = this.createInnerDictionary(UnsafeUtil.getOrder(initialCapacity), nullValue);
		// Every instance, including a deserialized one, gets a fresh id, because readExternal
		// never restores dictionaryId.
		this.dictionaryId = ID_GENERATOR.getAsLong();
	}

	protected abstract InnerChristmasDictionary<K> createInnerDictionary(int order, K nullValue);

	/**
	 * Returns the object that represents the null value in this dictionary.
	 */
	public K getNullValue() {
		// At the moment, this dictionary does not support null values
		return null;
	}

	/**
	 * A plain volatile read; concurrent mappings may raise the value right after it is returned.
	 */
	@Override
	public int size() {
		return size;
	}

	/**
	 * Synchronized on the same monitor that resize holds while starting a resize, so the two
	 * cannot interleave. size drops to 0 first, so a resizing thread that still holds the old
	 * table sees size below its capacity and throws instead of migrating.
	 */
	@Override
	public synchronized void clear() {
		size = 0;

		// Read once into a local because the volatile field may change. Cancelling stops helper
		// threads from migrating into a table that is about to be dropped.
		final ChristmasDictionaryResizeAction<K> resizeAction = this.resizeAction;
		if (resizeAction != null) {
			resizeAction.cancel();
		}
		this.resizeAction = null;
		this.dictionary = this.createInnerDictionary(UnsafeUtil.getOrder(DEFAULT_INITIAL_CAPACITY), this.getNullValue());
	}

	/**
	 * Always false, consistent with getNullValue returning null.
	 */
	@Override
	public boolean isNullable() {
		// At the moment, this dictionary does not support null values
		return false;
	}

	@Override
	public void destroy() {
		this.dictionary.destroy();
	}

	/**
	 * Only the current inner dictionary is compressed.
	 */
	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		return this.dictionary.compress(destroyOnly);
	}

	/**
	 * Restores the dictionary into its serialized state.
	 */
	public void readExternal(ObjectInput in, final K nullValue) throws IOException, ClassNotFoundException {
		// Must be the first read: writeExternal writes the allocator flag first, then the size,
		// then the keys.
		this.allocator = Chunks.allocator(in.readBoolean()); // deserialize the allocator

		final int size = in.readInt(); // deserialize the size of the map
		final InnerChristmasDictionary<K> dic;
		if (size > 0) {
			// a bit larger to prevent any resizing
			dic = createInnerDictionary(UnsafeUtil.getOrder(size), nullValue);
		} else {
			// needed to avoid allocating null chunks
			dic = createInnerDictionary(UnsafeUtil.getOrder(DEFAULT_INITIAL_CAPACITY), nullValue);
		}

		// Keys are read only when size > 0, mirroring writeExternal, which stops right after
		// writing a zero size.
		if (size > 0) {
			this.readAndMapSerializedKeys(in, dic, size);
		}

		// Fields are assigned only after every key is mapped. If reading throws, the previous
		// inner dictionary and size stay in place.
		this.dictionary = dic;
		this.size = size;
	}

	/**
	 * Implementations must consume exactly the size keys that writeSerializedKeys wrote, in the
	 * same order, and map them into dic.
	 */
	protected abstract void readAndMapSerializedKeys(
		ObjectInput in,
		final InnerChristmasDictionary<K> dic,
		final int size
	) throws IOException, ClassNotFoundException;

	/**
	 * Stream layout: a boolean allocator flag, an int size, then the keys only when size > 0.
	 * readExternal(ObjectInput, Object) reads it back in this order.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// write the type of allocator.
		out.writeBoolean(allocator.getTransientAllocator() == allocator);

		// Read once so the written count and the empty test use the same value while mappings may
		// continue.
		final int size = this.size;
		out.writeInt(size);
		if (size == 0) {
			// empty map ... it's all done
			return;
		}

		// sequential storage of all keys
		this.dictionary.writeSerializedKeys(out);
	}

	/**
	 * The key's own equals and hashCode are used. A null key throws NullPointerException in map;
	 * getPosition returns -1 before reaching here.
	 */
	protected boolean equalsKeys(K key1, K key2) {
		return key1.equals(key2);
	}

	protected int hash(K key) {
		return key.hashCode();
	}

	/**
	 * Same folding as Long.hashCode: the high 32 bits are xored into the low 32. For example, 1L
	 * << 32 hashes to 1.
	 */
	protected int hashLong(long key) {
		return (int) (key ^ (key >>> 32));
	}

	/**
	 * Same as Double.hashCode: all NaNs hash alike, while 0.0 and -0.0 hash differently.
	 */
	protected int hashDouble(double key) {
		return Double.valueOf(key).hashCode();
	}

	/**
	 * Same as Float.hashCode: all NaNs hash alike, while 0.0f and -0.0f hash differently.
	 */
	protected int hashFloat(float key) {
		return Float.valueOf(key).hashCode();
	}

	/**
	 * Applies a supplemental hash function to a given hashCode, which defends against poor quality hash functions. This is
	 * critical because open address tables use power-of-two masking, and we need the lower bits to be effective.
	 *
	 * This method is public so that external {@link InnerChristmasDictionary} implementations can use it.
	 */
	public static final int regularizeHash(int h) {
		// MurmurHash3's 32-bit finalization mix. The xor-shifts fold high bits into the low bits
		// that masking keeps, and int overflow in the multiplications is intended.
		// regularizeHash(0) is 0.
		h ^= (h >>> 16);
		h *= 0x85ebca6b;
		h ^= (h >>> 13);
		h *= 0xc2b2ae35;
		h ^= (h >>> 16);
		return h;
	}

	protected int getHash(final long slotVal) {
		return InnerChristmasDictionary.getHash(slotVal);
	}

	/**
	 * Initializes the key chunk {@code K[]} used in the inner dictionary hash map.
	 */
	abstract protected void initializeKeyChunk(IChunk<K> keys, K value);

	/**
	 * The result carries NEW_MAPPING at bit 32 and the position in the low 32 bits. Either action
	 * may be null.
	 */
	@Override
	public long map(
		K key,
		IConcurrentDictionary.IDictionaryAction<K> mappingAction,
		IConcurrentDictionary.IDictionaryAction<K> existingKeyAction
	) {
		// Must use the same regularizeHash(hash(key)) as getPosition, or lookups would miss keys
		// that are mapped.
		final int h = regularizeHash(hash(key));
		return this.dictionary.mapObject(key, h, mappingAction, existingKeyAction);
	}

	/**
	 * The int cast keeps the low 32 bits and drops the flag. For example, a new key at position 5
	 * gives (1L << 32) | 5, which casts to 5.
	 */
	@Override
	public int map(K key) {
		// the 64 bits mapping returns position and boolean flag.
		// Here we are only interested in position.
		return (int) this.map(key, null, null);
	}

	/**
	 * This base class only maps, reads and looks up objects; every primitive variant throws
	 * UnsupportedOperationException.
	 */
	@Override
	public int mapDouble(double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapFloat(float key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapInt(int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapLong(long key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public K read(int position) {
		return this.dictionary.readObject(position);
	}

	@Override
	public double readDouble(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float readFloat(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int readInt(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long readLong(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPosition(K key) {
		// Returning -1 avoids hash(null), which would throw; null is never mapped, since
		// isNullable is false.
		if (key == null) {
			return -1; // impossible to say what position it is :'(
		}
		final int h = regularizeHash(hash(key));
		return this.dictionary.getObjectPosition(key, h);
	}

	@Override
	public int getDoublePosition(double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFloatPosition(float key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getIntPosition(int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLongPosition(long key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Resizes the {@link #dictionary}.
	 *
	 * @return the dictionary replacing the original one
	 */
	protected InnerChristmasDictionary<K> resize(final InnerChristmasDictionary<K> originalDictionary) {
		// At this step the captured dictionary has full capacity
		InnerChristmasDictionary<K> currentDictionary;
		// while we haven't augmented the order of the storage
		while ((currentDictionary = dictionary) == originalDictionary) {
			// if this condition isn't met, the cursor has to be set below the original
			if (size < (1 << currentDictionary.order)) {
				// this is a bug. it means a clear has happened.
				throw new IllegalStateException("The dictionary that you are attempting to resize has most likely been cleared meanwhile. We therefore stop here because mapping keys would corrupt the dictionary. Ensure you do not attempt to modify the dictionary while clearing it.");
			}
			// we perform the initial resizing if no one has already done it.
			if (this.resizeAction == null) {
				// only one thread shall modify this at a moment
				synchronized (this) {
					// to prevent all threads that were waiting before the synchronized block from resizing in
					// raw.
					if (this.resizeAction == null && originalDictionary.order >= dictionary.order) {
						// performs or create the resize action used to migrate data to the new dictionary.
						this.performOrCreateResizeAction(dictionary);
					}
				}
			}
			// Read once into a local because completeResizeAction may null the field at any
			// moment.
			final ChristmasDictionaryResizeAction<K> resizeAction = this.resizeAction;
			if (resizeAction != null) {
				// Threads waiting for the swap help migrate rather than spin. The loop ends once
				// dictionary no longer refers to the original table.
				resizeAction.helpComplete();
			}
		}
		// a replacement that is not larger means the dictionary was cleared meanwhile
		if (currentDictionary.order <= originalDictionary.order) {
			throw new IllegalStateException("The dictionary that you are attempting to resize has most likely been cleared meanwhile. We therefore stop here because mapping keys would corrupt the dictionary. Ensure you do not attempt to modify the dictionary while clearing it.");
		}
		// The caller retries its mapping on this larger table.
		return currentDictionary;
	}

	/**
	 * Performs or creates the resize action depending on the size of the original dictionary.
	 */
	protected void performOrCreateResizeAction(final InnerChristmasDictionary<K> dictionary) {
		// Each resize raises the order by one, doubling capacity: order 10 (1024 slots) becomes
		// order 11 (2048 slots).
		final int originalOrder = dictionary.order;
		final int newOrder = originalOrder + 1;
		// this method should ONLY be called once the destination of the migration will have enough capacity.
		final InnerChristmasDictionary<K> resizedDictionary =
				this.createInnerDictionary(newOrder, this.getNullValue());
		// Small tables are rehashed at once by the calling thread while it holds the monitor.
		// Larger ones get a shared action that other threads join through helpComplete.
		if (ChristmasDictionaryResizeAction.useParallelResizing(originalOrder)) {
			// create the resize action that will do the resizing through multiple iterations.
			this.resizeAction = new ChristmasDictionaryResizeAction<>(
					dictionary,
					resizedDictionary,
					newOrder,
					this::completeResizeAction);
		} else {
			// the migration is not so complex, it can be done in raw.
			resizedDictionary.rehash(dictionary);
			// On the sequential path the swap happens before resize releases the monitor, so no
			// action is ever published.
			this.completeResizeAction(resizedDictionary);
		}
	}

	/**
	 * Completes the resize action with the given resized dictionary. This must be called only once per resizing action.
	 */
	protected void completeResizeAction(InnerChristmasDictionary<K> resizedDictionary) {
		// perform the last expansion resizing which moves out-of-key chunks to in-place ones.
		// we reuse as much chunks as possible from the initial dic.
		resizedDictionary.expandKeys(this.dictionary);

		// complete the resize action by replacing the dictionaries ...
		this.dictionary = resizedDictionary;
		// Cleared only after dictionary is published. Otherwise a thread in resize could see the
		// old table with no action and start a second resize of it.
		this.resizeAction = null;
	}

	/** Used to perform CAS when modifying the size of the dictionary. */
	protected static final long sizeOffset = UnsafeUtil.getFieldOffset(AChristmasDictionary.class, "size");

	/**
	 * Increments the size of the dictionary if it doesn't overflows. <br>
	 * Returns {@code true} if the dictionary was successfully increased.
	 *
	 * @param dic         the dictionary to augment
	 * @param currentSize the actual size to perform the CAS.
	 * @return {@code true}: successful, dictionary has been increased <br>
	 * {@code false}: unsuccessful, redo the operation
	 */
	protected static final boolean tryIncrementSize(final AChristmasDictionary<?> dic, int currentSize) {
		currentSize += 1;
		// Integer.MAX_VALUE + 1 wraps to a negative number, so the dictionary stops at
		// Integer.MAX_VALUE entries. The check throws even if the CAS would have failed.
		if (currentSize < 0) {
			// an error that shouldn't be ignored.
			throw new IxdaRoRuntimeException(
					"The dictionary " + dic + " has reached it's maximum size. No more values "
							+ "can be added to it. To prevent this from happening please split your high cardinality "
							+ "fields in several fields, or reuse their values.");
		}
		// Moves size from the caller's snapshot to snapshot + 1, for example 7 to 8. It fails if
		// another thread changed size first, and the caller must then re-read and retry.
		return UnsafeUtil.compareAndSwapInt(dic, sizeOffset, currentSize - 1, currentSize);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Covers only the current inner dictionary; a resize target still being filled is not
		// counted.
		return AbstractDictionary.createDefaultMemoryStatistics(this)
				.withChild(
						this.dictionary.getMemoryStatistic().setName("InnerDictionary")
				)
				.build();
	}

	@JmxAttribute(desc = "The order of the dictionary.")
	@Override
	public int getOrder() {
		// Reads the volatile inner dictionary, so during a resize this reports the old order.
		return this.dictionary.order;
	}

	@JmxAttribute(desc = "The unique identifier of the dictionary.")
	@Override
	public long getDictionaryId() {
		return this.dictionaryId;
	}

	@Override
	public String toString() {
		// Builds up to 100 formatted entries through getFirstElements, so each call reads the
		// dictionary.
		return this.getType() + "[size:" + this.getSize() + ",order:" + this.getOrder() + "] "
				+ this.getFirstElements();
	}

}
