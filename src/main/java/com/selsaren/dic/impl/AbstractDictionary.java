package com.selsaren.dic.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DictionaryStatistic;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Default abstract implementation of {@link IDictionary}, based on the hash table of
 * {@link AbstractHash}.
 *
 * @param <K> the key type for the Dictionary
 */
public abstract class AbstractDictionary<K> extends AbstractHash implements IWritableDictionary<K> {

    /** Serial Version UID. */
    private static final long serialVersionUID = -6277169515624038508L;

    /**
     * The order of the dictionary.
     */
    protected int order;

    /**
     * Unique identifier of the dictionary.
     */
    protected final long dictionaryId;

    /** Constructor. */
    protected AbstractDictionary() {
        // Defaults: key capacity 16, transient.
        this(16, true);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity the initial key capacity of the dictionary.
     * @param isTransient the transience of the underlying data store
     */
    protected AbstractDictionary(long initialCapacity, boolean isTransient) {
        super(initialCapacity, isTransient);
        this.order = computeOrder(initialCapacity);
        // Each instance draws its own identifier at construction.
        this.dictionaryId = ID_GENERATOR.getAsLong();
    }

    @Override
    public boolean supportConcurrentReads() {
        return true;
    }

    @Override
    public boolean supportConcurrentWrites() {
        // map changes the hash table, key storage and size with no locking, so writes must come
        // from one thread at a time.
        return false;
    }

    @Override
    @JmxAttribute(desc = "The order of the dictionary.")
    public int getOrder() {
        // ensure that order is valid
        size();
        return this.order;
    }

    @Override
    @JmxAttribute(desc = "The unique identifier of the dictionary.")
    public long getDictionaryId() {
        return this.dictionaryId;
    }

    @Override
    public IMemoryStatistic getMemoryStatistic() {
        return createDefaultMemoryStatistics(this)
            .withChild(super.getMemoryStatistic().setName("HashTable"))
            .build();
    }

    @Override
    public int getPosition(final K key) {
        // A null key is absent unless a subclass makes the dictionary nullable; in this class
        // isNullable is always false.
        if (key == null && !isNullable()) {
            return -1;
        }
        return getPosition(key, hashCode(key));
    }

    /**
     * (flyweight method) Return the position of the key in the individual storage. Return -1 if key
     * not found.
     *
     * @param key the key to get
     * @param hash the hash of the key
     * @return the address of the key
     */
    public int getPosition(final K key, final int hash) {
        final int size = size();
        final HashTable hashTable = this.hashTable;
        final int mask = hashTable.mask();

        // Probing ends at an empty slot, which map guarantees by keeping the table at most half
        // full.
        for (int slot = hash & mask; ; ++slot, slot &= mask) {
            final int recordedAddress = hashTable.read(slot);

            if (recordedAddress == -1) {
                return -1; // key never stored in hash table
            }

            if ((recordedAddress >= size)) {
                return -1; //// key was stored, but later removed from storage
            }

            final int recordedHash = readHashCode(recordedAddress);
            if ((recordedHash == hash) && equals(key, recordedAddress)) {
                // found!
                return recordedAddress;
            }
        }
    }

    @Override
    public int map(final K key) {
        // With the default hashCode, a null key throws NullPointerException here; map has no null
        // check.
        return map(key, hashCode(key));
    }

    /**
     * Helper method for {@link IDictionary#map(Object)}. Should not be used, except by subclasses.
     *
     * @param key the key to map
     * @param hash the hash of the key
     * @return the address of the key
     */
    protected int map(final K key, final int hash) {
        final int currentSize = size();

        final HashTable hashTable = this.hashTable;
        final int mask = hashTable.mask();
        for (int slot = hash & mask; ; ++slot, slot &= mask) {
            final int recordedAddress = hashTable.read(slot);

            if (recordedAddress == -1) {
                // after this point, the key has to be stored

                // check that the new size respects the maximum capacity of the dictionary
                if (currentSize >= keyCapacity()) {
                    // Addresses are ints, so Integer.MAX_VALUE keys is the hard ceiling.
                    if (currentSize == Integer.MAX_VALUE) {
                        throw new IxdaRoRuntimeException(
                            "Cannot map the key, the maximum key capacity ("
                                + Integer.MAX_VALUE
                                + ") has already been reached.");
                    }
                    expandKeys(currentSize + 1); // expand the key vector
                }

                // now check if the hash list is sparse enough
                // must be at most 50%
                if (currentSize >= (hashTable.length() >> 1)) {
                    // if not sparse enough, recompute
                    this.hashTable = expandHashTable(hashTable);
                    // Retries in the grown table and recomputes the hash with hashCode(key). The
                    // hash passed in must therefore equal hashCode(key), or after a resize the key
                    // is stored under a different hash.
                    return map(key);
                }

                // ok, there is still space for a new key
                storeKey(currentSize, key, hash);
                // Key first, slot second, size last. Lookups ignore addresses at or above size, so
                // a half-written key is never returned.
                hashTable.write(slot, currentSize);

                setSize(currentSize + 1);
                return currentSize;
            }

            final int recordedHash = readHashCode(recordedAddress);
            if ((recordedHash == hash) && equals(key, recordedAddress)) {
                // found!
                return recordedAddress;
            }
        }
    }

    @Override
    public int mapDouble(final double key) {
        // Primitive mapping, reading and lookup are unsupported in this base class and throw
        // unless overridden.
        throw new UnsupportedOperationException();
    }

    @Override
    public int mapFloat(final float key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int mapInt(final int key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int mapLong(final long key) {
        throw new UnsupportedOperationException();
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
    public int getDoublePosition(final double key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFloatPosition(final float key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getIntPosition(final int key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLongPosition(final long key) {
        throw new UnsupportedOperationException();
    }

    public long mapAndHash(final K key) {
        final int h = hashCode(key);
        // Returns hash and position together in one long, so the caller needs no second hashCode
        // call.
        return Bits.pack(h, map(key, h));
    }

    /**
     * (flyweight method) Return true if the given key is equal to the one at the given address.
     *
     * @param key the key
     * @param recordedAddress the address of the previously encoded key in the dictionary
     * @return true iff equal
     */
    protected abstract boolean equals(K key, int recordedAddress);

    @Override
    public boolean isNullable() {
        return false;
    }

    /**
     * @param address address to use to store the key
     * @param key the key
     * @param hash the hash for the key
     */
    protected abstract void storeKey(int address, K key, int hash);

    /**
     * Return a hash for the given key avalanche method.
     *
     * @param key the key
     * @return the hashcode of the key
     */
    protected int hashCode(K key) {
        // avalanche hash (MurmurHash3 finalizer)
        int h = key.hashCode();
        // Mixing spreads high bits into low ones, because slots use only hash & mask. Without it,
        // Integer keys 0x10000 and 0x20000 would both land in slot 0 of a 16-slot table.
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h;
    }

    @Override
    public String toString() {
        // getOrder calls size() before reading order.
        return getType() + "[size:" + getSize() + ",order:" + getOrder() + "] " + getFirstElements();
    }


    /**
     * Nothing is written; readExternal rebuilds order from the key capacity alone.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // nothing to store
    }


    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        final int capacity = keyCapacity();
        // order becomes the smallest n >= 1 with 2^n >= capacity: 16 gives 4, 17 gives 5, and 0 or
        // 1 gives 1.
        this.order = 1;
        while ((1 << this.order) < capacity) {
            this.order++;
        }
    }

    /**
     * Returns the statistics of the dictionary.
     *
     * @return the statistics of the dictionary
     *
     * @param dictionary the dictionary
     */
    public static IMemoryStatisticBuilder createDefaultMemoryStatistics(IDictionary<?> dictionary) {
        // Values are read when the builder is created; length is the current size().
        return new DictionaryStatistic.Builder() // NOSONAR
                .withName("Dictionary")
                .withCreatorClasses(dictionary.getClass())
                .withAttribute("class", dictionary.getClass().getSimpleName())
                .withAttribute("length", dictionary.size())
                .withAttribute("order", dictionary.getOrder())
                .withAttribute("dictionaryId", dictionary.getDictionaryId());
    }
}
