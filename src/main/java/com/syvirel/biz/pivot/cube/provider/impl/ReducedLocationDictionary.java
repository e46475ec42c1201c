package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.dic.impl.AbstractHash;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.Arrays;

/**
 * Implementation of a reduced location dictionary.
 * 
 *
 */
public class ReducedLocationDictionary extends AbstractHash implements ILocationList {

	/**
	 * Only the hierarchy and level pairs listed by the pattern define equality. Source rows equal
	 * on them share one reduced position.
	 */
	protected final ILocationPattern pattern;

	protected final ILocationList source;

	/**
	 * keys[address] holds the source row of the first occurrence, and hashes[address] its hash.
	 * Both arrays start at 16 entries and grow together.
	 */
	protected int[] keys;	

	protected int[] hashes;	
	
	public ReducedLocationDictionary() {
		this(null, null);
	}
	
	public ReducedLocationDictionary(ILocationPattern pattern, ILocationList source) {
		this(pattern, source, true);
	}
	
	public ReducedLocationDictionary(ILocationPattern pattern, ILocationList source, boolean isTransient) {
		super(isTransient);
		
		this.pattern = pattern;
		this.source = source;

		this.keys = new int[16];
		this.hashes = new int[16];
	}

	public void transferCoordinates(int sourcePosition, Object[] coordinates) {
	}

	public int computeHashCode(int sourcePointPosition) {
		int h = 1;
		int patternCount = pattern.getPatternCount();
		for (int i=0; i<patternCount; i++) {
						
			// Retrieve and hash the coordinate
			Object element = source.getCoordinate(sourcePointPosition,pattern.getHierarchy(i),pattern.getLevel(i));
			
			// This is a 31-multiplier combination in pattern order, with null hashed as 0.
			h = 31 * h + (element== null? 0 : element.hashCode());
		}
		
		// Apply a second hash function to better spread the hashcodes
		h += (h <<  15) ^ 0xffffcd7d;
        h ^= (h >>> 10);
        h += (h <<  3);
        h ^= (h >>>  6);
        h += (h <<  2) + (h << 14);
        return (h ^ (h >>> 16));
	}

	protected boolean equals(int sourcePosition1, int sourcePosition2) {
		
		int patternCount = pattern.getPatternCount();
		
		/*
		 * Compare every coordinate selected by the pattern
		 */
		for (int i=0; i<patternCount; i++) {
				
			int hier = pattern.getHierarchy(i);
			int lev  = pattern.getLevel(i);
			Object a = source.getCoordinate(sourcePosition1, hier, lev);
			Object b = source.getCoordinate(sourcePosition2, hier, lev);
			// Coordinates are equal when they are the same reference or equal by equals. Two nulls
			// are equal.
			if (a != null ? a != b && !a.equals(b) : b != null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Retrieves the position of a given location.
	 * @param sourcePointPosition the row in the source location list.
	 * @return the internal row of the equivalent coordinate.
	 */
	public int getPosition(int sourcePointPosition) {
		return getPosition(sourcePointPosition,computeHashCode(sourcePointPosition));
	}

	public int getPosition(int sourcePointPosition, int hash) {
		int size = size();

		HashTable hashTable = this.hashTable;

		// Probing is linear from the masked hash. reduce grows the table at half load, so an empty
		// slot is always reached.
		int position = hash;
		int maxSlot = hashTable.mask();

		/* Lookup the entry in the table */
		while (true) {
			/* Locate an entry using linear probing */
			position &= maxSlot;
			int recordedAddress = hashTable.read(position);

			if (recordedAddress == -1) {
				/* The entry in the table is empty, the key does not exists */
				return -1;
			}

			else if (recordedAddress >= size) {
				/* The entry has not been found so far but was added concurrently */
				return -1;
			} else {
				/* The recorded value is correct, check the keys */
				int recordedHash = readHashCode(recordedAddress);
				int recordedPosition = keys[recordedAddress];
				if (recordedHash == hash
						&& equals(sourcePointPosition, recordedPosition)) {
					/* Found the matching key */
					return recordedAddress;
				}
			}

			/* Check the next entry */
			position++;
		}
	}
	
	/**
	 * Reduces a location.
	 * @param sourcePointPosition the row in the source location list.
	 * @return the internal row of the equivalent coordinate.
	 */
	public int reduce(int sourcePointPosition) {
		return reduce(sourcePointPosition,computeHashCode(sourcePointPosition));
	}

	public int reduce(int sourcePointPosition, int hash) {
		HashTable hashTable = this.hashTable;
		/* The table's mask, used to find an empty slot */
		int mask = hashTable.mask();

		/* The table's recorded size */
		int currentSize = size();

		int slot = hash;
		while (true) {
			/* Locate an empty slot using linear probing */
			slot &= mask;
			int recordedAddress = hashTable.read(slot);

			if (recordedAddress == -1) {
				/* The slot is empty, add the entry to it */

				/* Store the new key in the key store */
				if (currentSize >= keyCapacity()) {
					expandKeys(currentSize + 1);
				}
				// The key and hash are written before the size, so getPosition ignores the new
				// address (it is >= size) until both are stored.
				storeKey(sourcePointPosition, currentSize);

				/* Write the new position in the table at the empty slot. */
				hashTable.write(slot, currentSize);
				// The cached hash lets probing compare ints before calling equals.
				hashes[currentSize] = hash;

				/*
				 * Increase the table size whenever its load factor reaches
				 * 50%, to maintain a good hit rate.
				 */
				if (currentSize >= hashTable.length() >> 1) {
					hashTable = expandHashTable(hashTable);
					this.hashTable = hashTable;
				}
				setSize(currentSize + 1);

				// Addresses are dense from 0: each new entry gets the previous size.
				return currentSize;
			}

			/* The recorded value is correct, check the keys */
			int recordedHash = hashes[recordedAddress];
			int recordedPosition = keys[recordedAddress];
			if (recordedHash == hash
					&& equals(sourcePointPosition,recordedPosition)) {
				/* Found the matching key */
				return recordedAddress;
			}

			/* Check the next entry */
			slot++;
		}
	}
	
	protected void storeKey(int sourcePosition, int address) {
		keys[address] = sourcePosition;
	}

	@Override
	protected void expandKeys(int capacity) {
		int[] hashes = this.hashes;
		int[] keys = this.keys;

		int currentCapacity = hashes.length;
		if (currentCapacity < capacity) {
			// Capacity doubles, for example 16 to 32. The long arithmetic caps it at
			// Integer.MAX_VALUE instead of overflowing. reduce asks for one more slot only when
			// full, so one doubling suffices.
			this.hashes = Arrays.copyOf(hashes,
					(int) Math.min(hashes.length * 2L, Integer.MAX_VALUE));
			this.keys = Arrays.copyOf(keys,
					(int) Math.min(keys.length * 2L, Integer.MAX_VALUE));
		}
	}

	@Override
	public int readHashCode(int position) {
		return hashes[position];
	}

	@Override
	public int keyCapacity() {
		return keys.length;
	}

	@Override
	public int getLocationCount() {
		return size();
	}

	@Override
	public int getHierarchyCount(int position) {
		return source.getHierarchyCount(keys[position]);
	}

	@Override
	public int getLevelDepth(int position,int hierarchyIdx) {
		return source.getLevelDepth(keys[position],hierarchyIdx);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		return source.getCoordinate(keys[position],hierarchyIdx,levelIndex);
	}

	@Override
	public ILocation getLocation(int position) {
		// The location is built from the first-occurrence source row, projected through the
		// pattern.
		return pattern.generate(source,keys[position]);
	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		int numLocations = getLocationCount();
		for (int i=0;i<numLocations;i++) {
			// Iteration stops as soon as the procedure returns false.
			if (!procedure.execute(i)) {
				return;
			}
		}
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		int numLocations = getLocationCount();
		for (int i=0;i<numLocations;i++) {
			if (!procedure.execute(getLocation(i),i)) {
				return;
			}
		}		
	}

}
