package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.dic.impl.AbstractHash;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.Arrays;

/**
 * The purpose of this class is to create a list of {@link ILocation locations} from an existing location list.
 * <p>
 * Locations contained in this list have an identical signature specified by the input pattern. Note that only
 * locations which are different in this "projected" world are recorded.
 */
public class ExactLocationDictionary extends AbstractHash implements ILocationList {

	/** Exact location signature */
	protected final ILocationPattern pattern;

	/** Number of coordinates for each key */
	protected final int coordinateCount;

	/** Source list */
	protected final ILocationList source;

	/** Array of arrays of keys */
	protected Object[][] keys;

	/** Array of hashes */
	protected int[] hashes;

	/**
	 * Default constructor
	 */
	public ExactLocationDictionary() {
		pattern = null;
		coordinateCount = -1;
		source = null;
	}

	/**
	 * Constructor
	 *
	 * @param pattern
	 *            Exact location signature
	 * @param source
	 *            Source location list
	 * @param isTransient
	 *            True if transient facility is enabled
	 */
	public ExactLocationDictionary(ILocationPattern pattern, ILocationList source, boolean isTransient) {
		super(isTransient);

		this.pattern = pattern;
		this.source = source;

		this.coordinateCount = pattern.getPatternCount();

		final int capacity = 16;
		this.keys = new Object[capacity][];
		this.hashes = new int[capacity];
	}

	/**
	 * Transfer coordinates
	 *
	 * @param sourcePosition
	 *            Position in source list
	 * @param coordinates
	 *            Array
	 */
	public void transferCoordinates(int sourcePosition, Object[] coordinates) {
		for (int i = 0; i < coordinateCount; i++) {
			final Object element = source.getCoordinate(sourcePosition, pattern.getHierarchy(i), pattern.getLevel(i));

			coordinates[i] = element;
		}
	}

	public int computeHashCode(Object[] coordinates) {
		int h = 1;
		final int patternCount = pattern.getPatternCount();
		for (int i = 0; i < patternCount; i++) {
			final Object element = coordinates[i];

			// A null coordinate adds a fixed constant instead of failing.
			h = 31 * h + (element == null ? -1589750632 : element.hashCode());
		}

		// Mixes high bits into low ones, because the slot keeps only the bits under the table
		// mask.
		h ^= h >>> 16;
		h *= -2048144789;

		h ^= h >>> 13;
		h *= -1028477387;

		return h;
	}

	/**
	 * Entries match when every coordinate is equal by value, so two equal but distinct objects
	 * share one entry, consistent with their hash codes.
	 */
	protected boolean equals(int position, Object[] coordinates) {
		final Object[] record = keys[position];
		for (int i = 0; i < coordinateCount; i++) {
			final Object storedElement = record[i];
			final Object element = coordinates[i];

			if (storedElement != element && (storedElement == null || !storedElement.equals(element))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Lookup only, never inserts; returns -1 when absent. The buffer is overwritten and needs at
	 * least coordinateCount slots.
	 */
	public int getPosition(int sourcePointPosition, Object[] buffer) {
		final int size = size();
		final HashTable hashTable = this.hashTable;

		transferCoordinates(sourcePointPosition, buffer);

		final int hash = computeHashCode(buffer);

		int position = hash;
		final int maxSlot = hashTable.mask();

		for (;;) {
			position &= maxSlot;

			int recordedAddress = hashTable.read(position);

			if (recordedAddress == -1) {
				return -1;

			} else if (recordedAddress >= size) {
				return -1;
			}

			final int recordedHash = readHashCode(recordedAddress);

			if (recordedHash == hash) {
				if (equals(recordedAddress, buffer)) {
					return recordedAddress;
				}
			}

			++position;
		}
	}

	/**
	 * Returns the existing position, or appends the location and returns its new position, which
	 * equals the previous size.
	 */
	public int map(int sourcePointPosition, Object[] buffer) {
		HashTable hashTable = this.hashTable;

		transferCoordinates(sourcePointPosition, buffer);

		final int hash = computeHashCode(buffer);

		final int mask = hashTable.mask();

		final int currentSize = size();

		int slot = hash;

		for (;;) {
			slot &= mask;

			int recordedAddress = hashTable.read(slot);

			if (recordedAddress == -1) {
				if (currentSize >= keyCapacity()) {
					expandKeys(currentSize + 1);
				}

				// Write address (address = size of indices here, as they are
				// always linear)
				storeKey(currentSize, buffer);
				hashTable.write(slot, currentSize);
				hashes[currentSize] = hash;

				// Growing once the table is half full keeps an empty (-1) slot for every probe
				// loop to stop at.
				if (currentSize >= (hashTable.length() >> 1)) {
					hashTable = expandHashTable(hashTable);
					this.hashTable = hashTable;
				}

				// The size is raised last, after key, slot and hash are stored, so counted entries
				// are always complete.
				setSize(currentSize + 1);
				return currentSize;

			} else {
				final int recordedHash = hashes[recordedAddress];

				if (recordedHash == hash) {

					if (equals(recordedAddress, buffer)) {
						return recordedAddress;
					}
				}
			}

			++slot;
		}
	}

	protected void storeKey(int position, Object[] coordinates) {
		// Copied so callers can reuse the buffer.
		final Object[] record = new Object[coordinateCount];

		for (int i = 0; i < coordinateCount; i++) {
			record[i] = coordinates[i];
		}

		keys[position] = record;
	}

	/**
	 * Doubles the keys and hashes arrays when they cannot hold the given capacity
	 *
	 * @param capacity
	 *            the expected arrays size
	 */
	@Override
	protected void expandKeys(int capacity) {
		final int[] oldHashes = hashes;
		final Object[][] oldKeys = keys;

		int currentCapacity = oldHashes.length;

		if (currentCapacity < capacity) {
			// Doubles the capacity, e.g. 16 to 32, capped at Integer.MAX_VALUE.
			hashes = Arrays.copyOf(oldHashes, ((int) Math.min((long) oldHashes.length * 2L, (long) Integer.MAX_VALUE)));
			keys = Arrays.copyOf(oldKeys, ((int) Math.min((long) oldKeys.length * 2L, (long) Integer.MAX_VALUE)));
		}
	}

	/** {@inheritDoc} */
	@Override
	public int readHashCode(int position) {
		return hashes[position];
	}

	/** {@inheritDoc} */
	@Override
	public int keyCapacity() {
		return keys.length;
	}

	/** {@inheritDoc} */
	@Override
	public int getLocationCount() {
		return size();
	}

	/** {@inheritDoc} */
	@Override
	public int getHierarchyCount(final int position) {
		// Every location shares the pattern, so the position is ignored.
		return pattern.getHierarchyCount();
	}

	/** {@inheritDoc} */
	@Override
	public int getLevelDepth(final int position, final int hierarchyIdx) {
		return pattern.getLevelDepth(hierarchyIdx);
	}

	/** {@inheritDoc} */
	@Override
	public Object getCoordinate(final int position, final int hierarchyIdx, final int levelIndex) {
		final int coordinateIndex = pattern.getPatternIndex(hierarchyIdx, levelIndex);
		return keys[position][coordinateIndex];
	}

	/** {@inheritDoc} */
	@Override
	public ILocation getLocation(int position) {
		return pattern.generate(keys[position]);
	}

	/** {@inheritDoc} */
	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		final int numLocations = size();

		for (int i = 0; i < numLocations; i++) {
			// Stops at the first false; locations added during iteration are not visited.
			if (procedure.execute(i) == false) {
				break;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		final int numLocations = size();

		for (int i = 0; i < numLocations; i++) {
			if (procedure.execute(getLocation(i), i) == false) {
				break;
			}
		}
	}
}
