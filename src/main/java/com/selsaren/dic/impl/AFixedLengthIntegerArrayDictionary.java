package com.selsaren.dic.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IPoint;
import com.selsaren.dic.IPointList;
import com.selsaren.index.impl.Bits;
import com.selsaren.util.impl.PointHashing;

/**
 * And abstract implementation of {@link IFixedLengthIntegerArrayDictionary}.
 *
 */
public abstract class AFixedLengthIntegerArrayDictionary extends AbstractDictionary<int[]> implements
        IFixedLengthIntegerArrayDictionary {

    /** The length of the int arrays. */
    protected final int pointLength;

    /**
     * The capacity, ie the maximum size of the dictionary without re-hashing.
     */
    protected int capacity;

    /**
     * Constructor. Protected, once constructed the length of the key can no longer be changed, use a
     * new dictionary instead. Furthermore, we expect the subclasses to initialize the capacity
     * themselves, depending on the type of the point
     */
    protected AFixedLengthIntegerArrayDictionary() {
        // Point length 0, capacity 1, transient. pointLength is final, so points read from a
        // dictionary built this way have no coordinates.
        this(0, 1, true);
    }

    /**
     * Constructor. Protected, once constructed the length of the key can no longer be changed, use a
     * new dictionary instead.
     *
     * @param pointLength the length of points stored in the list
     * @param initialCapacity initial capacity of the dictionary
     * @param isTransient the transience of the dictionary
     */
    protected AFixedLengthIntegerArrayDictionary(
            final int pointLength,
            final long initialCapacity,
            final boolean isTransient) {
        super(initialCapacity, isTransient);
        this.pointLength = pointLength;
    }

    @Override
    public final int getPointLength() {
        return this.pointLength;
    }

    @Override
    public final int[] read(final int position) {
        // Each call allocates a new array of pointLength entries, so callers may keep or modify
        // it.
        return readCoordinates(position);
    }


    @Override
    public final IPoint readPoint(final int position) {
        return new Point(readCoordinates(position));
    }


    @Override
    public final int[] readCoordinates(int position) {
        final int[] coordinates = new int[this.pointLength];
        transferCoordinates(position, coordinates);
        return coordinates;
    }


    @Override
    public final boolean equals(int position1, int position2, int coordinate) {
        return this.readCoordinate(position1, coordinate) == this.readCoordinate(position2, coordinate);
    }


    @Override
    public final boolean equals(int position1, int position2, int[] filter) {
        // Only the coordinates listed in filter are compared; an empty filter always yields true.
        for (int c : filter) {
            if (!equals(position1, position2, c)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public final boolean equals(int position, int[] coordinates) {
        // coordinates needs at least pointLength entries or this throws
        // ArrayIndexOutOfBoundsException; extra entries are ignored.
        for (int i = 0; i < this.pointLength; i++) {
            if (coordinates[i] != readCoordinate(position, i)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public final boolean equals(int position, int[] filter, int[] coordinates) {
        // coordinates follows filter order, not point order. With filter {2, 0} and coordinates
        // {7, 5}, stored coordinate 2 must be 7 and coordinate 0 must be 5.
        for (int i = 0; i < filter.length; i++) {
            if (coordinates[i] != this.readCoordinate(position, filter[i])) {
                return false;
            }
        }
        return true;
    }


    protected final boolean equals(IPointList source, int sourcePosition, int address) {
        // Compares every coordinate with no hash check; getPosition(IPointList, int) compares
        // hashes before calling this.
        for (int c = 0; c < this.pointLength; c++) {
            if (source.readCoordinate(sourcePosition, c) != readCoordinate(address, c)) {
                return false;
            }
        }
        return true;
    }


    /**
     * (abstract / flyweight method) Return true if the key to be added is equal to the key at the
     * given address in the underlying storage. Note the mapping argument is never null, AND this
     * dictionary never checks if keys MUST be nullable.
     *
     * @param key the key
     * @param address the address of key in vector store
     * @return true if equality otherwise false
     */
    protected abstract boolean equals(int[] key, int address, int[] mapping);


    @Override
    protected int hashCode(int[] key) {
        assert (key.length == this.pointLength);
        return PointHashing.hashCode(key);
    }


    /**
     * getPosition and map with a mapping both hash through here, so the hash a lookup compares is
     * the one map recorded.
     */
    protected int hashCode(int[] key, int[] mapping) {
        assert (key.length == this.pointLength);
        return PointHashing.hashCode(key, mapping);
    }


    protected int getPosition(int[] key, int[] mapping) {
        if (key == null && !isNullable()) {
            return -1;
        }
        return getPosition(key, hashCode(key, mapping), mapping);
    }


    protected int getPosition(int[] key, final int hash, int[] mapping) {
        assert (key.length == this.pointLength);
        final int size = size();
        final HashTable hashTable = this.hashTable;
        final int mask = hashTable.mask();

        // Linear probing from hash & mask, wrapping to slot 0 past the end. The loop has no exit
        // condition of its own: it ends because map keeps the table at most half full, so an empty
        // slot (-1) is always reached.
        for (int slot = hash & mask; ; ++slot, slot &= mask) {
            final int recordedAddress = hashTable.read(slot);

            if (recordedAddress == -1) {
                return -1; // key never stored in hash table
            }

            if ((recordedAddress >= size)) {
                return -1; //// key was stored, but later removed from storage
            }

            // The stored hash is checked before the coordinates, so most non-matching slots are
            // skipped without reading the key.
            final int recordedHash = readHashCode(recordedAddress);
            if ((recordedHash == hash) && equals(key, recordedAddress, mapping)) {
                // found!
                return recordedAddress;
            }
        }
    }


    public int getPosition(IPointList source, int sourcePosition) {
        // The hash is taken from the source list, not recomputed. It must equal what this
        // dictionary records for the same point, or the point is never found.
        final int hash = source.readHashCode(sourcePosition);

        final int size = size();
        final HashTable hashTable = this.hashTable;
        final int mask = hashTable.mask();

        for (int slot = hash & mask; ; ++slot, slot &= mask) {
            final int recordedAddress = hashTable.read(slot);

            if (recordedAddress == -1) {
                return -1; // key never stored in hash table
            }

            if ((recordedAddress >= size)) {
                return -1; //// key was stored, but later removed from storage
            }

            final int recordedHash = readHashCode(recordedAddress);
            if ((recordedHash == hash) && equals(source, sourcePosition, recordedAddress)) {
                // found!
                return recordedAddress;
            }
        }
    }


    @Override
    public final long mapWithFlags(final int[] key) {
        final int currentSize = size();

        // A new key always receives the address equal to the size before the call, while existing
        // keys sit below it, so comparing with currentSize tells a new key apart.
        long retVal = map(key);

        if (retVal == currentSize) {
            // flag: the key was newly mapped
            retVal = Bits.setFlags(retVal, NEW_MAPPING);
        }
        // The constants are 2^33 and 2^34, above every int position. This second flag is set on
        // every result, new key or not.
        retVal = Bits.setFlags(retVal, REUSABLE_INPUT);

        return retVal;
    }


    protected int map(int[] key, int[] mapping) {
        return map(key, hashCode(key, mapping), mapping);
    }


    protected int map(int[] key, final int hash, int[] mapping) {
        assert (key.length == this.pointLength);
        final int currentSize = size();

        final HashTable hashTable = this.hashTable;
        final int mask = hashTable.mask();
        for (int slot = hash & mask; ; ++slot, slot &= mask) {
            final int recordedAddress = hashTable.read(slot);

            if (recordedAddress == -1) {
                // after this point, the key has to be stored

                // check that the new size respects the maximum capacity of the dictionary
                if (currentSize >= keyCapacity()) {
                    // At Integer.MAX_VALUE keys the next address would overflow int, so mapping
                    // stops here.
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
                    // The slot found belongs to the old table, so probing restarts in the expanded
                    // one; the retry also sees the key capacity grown above.
                    return map(key, mapping);
                }

                // ok, there is still space for a new key
                storeKey(currentSize, key, hash, mapping);
                // Order matters for readers: the key is written first, then its slot, then the
                // size. A reader that reaches the slot before the size grows sees an address >=
                // size and treats the key as absent.
                hashTable.write(slot, currentSize);

                setSize(currentSize + 1);
                // Addresses are handed out consecutively from 0.
                return currentSize;
            }

            final int recordedHash = readHashCode(recordedAddress);
            if ((recordedHash == hash) && equals(key, recordedAddress, mapping)) {
                // found!
                return recordedAddress;
            }
        }
    }


    @Override
    public boolean canReuseInput() {
        return true;
    }


    @Override
    public abstract AFixedLengthIntegerArrayDictionary clone(); // override type


    /**
     * Expected subclass to provide method to extract the key (eg int[]) from a given address
     *
     * @param address the address mapped to the key
     * @param mapping an optional mapping for the point's coordinate, values in mapping can be null, but
     *     the mapping itself cannot. Set to null if you do not want to use a mapping.
     * @return the key
     */
    protected abstract int[] readKey(int address, int[] mapping);

    /**
     * Expected subclass to provide a method to store the key of type int[]
     *
     * @param address address to use to store the key
     * @param key the key
     * @param hash the hash for the key
     * @param mapping an optional mapping for the point's coordinate, null the mapping itself cannot.
     *     Set to null if you do not want to use a mapping.
     */
    protected abstract void storeKey(int address, int[] key, int hash, int[] mapping);

}
