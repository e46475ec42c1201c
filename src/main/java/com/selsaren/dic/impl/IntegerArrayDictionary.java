package com.selsaren.dic.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.util.impl.PointHashing;

import java.util.Arrays;

/**
 * A dictionary of integer arrays (or points).
 */
public class IntegerArrayDictionary extends Dictionary<int[]> implements IPointList, IWritableIntegerArrayDictionary {

	/** Serial version UID for serialization */
	private static final long serialVersionUID = -1236277509L;

	/**
	 * Constructs an empty IntegerArrayDictionary
	 */
	public IntegerArrayDictionary() {
		super();
	}

	/**
	 * Constructs an empty IntegerArrayDictionary with the specified initial
	 * capacity.
	 * 
	 * @param initialCapacity
	 *            How much space is allocated in the dictionary. The dictionary
	 *            will need to resize if it is filled beyond the initial
	 *            capacity.
	 */
	public IntegerArrayDictionary(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	protected int hashCode(int[] buffer) {
		// The hash covers every coordinate of the buffer.
		return PointHashing.hashCode(buffer);
	}

	/**
	 * Returns the hash code of the {@link Point}.
	 * 
	 * @param point
	 *            The point whose hash code is queried.
	 * @return The hash code.
	 */
	protected int hashCode(Point point) {
		return point.hashCode;
	}

	@Override
	public Point readPoint(int pointPosition) {
		return new Point(read(pointPosition));
	}

	@Override
	public int readLength(int pointPosition) {
		return read(pointPosition).length;
	}

	@Override
	public int[] readCoordinates(int position) {
		// The stored array itself is returned. Changing it would change a key without updating its
		// stored hash.
		return this.read(position);
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		return read(pointPosition)[coordinateIndex];
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		final int[] array = read(pointPosition);
		// coordinates.length entries are copied, so coordinates must not be longer than the stored
		// point.
		System.arraycopy(array, 0, coordinates, 0, coordinates.length);
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		final int[] array = read(pointPosition);
		for (int i = 0; i < filter.length; i++) {
			final int c = filter[i];
			coordinates[i] = array[c];
		}
	}

	@Override
	protected boolean equals(int[] buffer, int address) {
		return Arrays.equals(buffer, this.read(address));
	}

	@Override
	public boolean equals(int position1, int position2, int coordinate) {
		return read(position1)[coordinate] == read(position2)[coordinate];
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		final int[] point1 = read(position1);
		final int[] point2 = read(position2);
		for (int c : filter) {
			if (point1[c] != point2[c]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] coordinates) {
		final int[] point = read(position);
		// The loop runs over the stored point's length. Extra entries in coordinates are ignored.
		for(int i = 0; i < point.length; i++) {
			if (coordinates[i] != point[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] filter, int[] coordinates) {
		final int[] point = read(position);
		for(int i = 0; i < filter.length; i++) {
			if (coordinates[i] != point[filter[i]]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public long mapWithFlags(int[] array) {
		final int currentSize = size();
		// map returns either the existing position or a new one equal to the size before the call.
		// Equality with currentSize therefore means the key was just added.
		long retVal = map(array);

		// Decide on the operation performed
		if(retVal == currentSize) {
			// key added
			retVal = Bits.setFlags(retVal, NEW_MAPPING);
		} else {
			// key retrieved
			retVal = Bits.setFlags(retVal, REUSABLE_INPUT);
		}

		return retVal;
	}

	
	public long getMemoryFootprint() {
		long footprint = 16L;
		footprint += 32L;

		// Then the array key which includes the bucket of points
		footprint += this.keys.length * 8L;
		final int size = this.size();
		for (int p = 0; p < size; p++) {
			// 4 * the size of the array plus the array overhead
			footprint += 20L + 4L * read(p).length;
		}

		// Hash table
		footprint += 4L * this.hashTable.length();

		// Hash map as ints
		footprint += 4L * this.hashes.length;

		return footprint;
	}

	@Override
	public IntegerArrayDictionary clone() {
		throw new UnsupportedOperationException();
	}
	
	public IntegerArrayDictionary clone(IArrayReader selection) {
		final int sizeBefore = size();
		// The selected keys get new consecutive positions from 0 in source order. Their ids differ
		// from the source once any key is skipped.
		final IntegerArrayDictionary clone = new IntegerArrayDictionary(sizeBefore); // do not pay for any resize
		for(int p=0; p<sizeBefore; p++) {
			if(selection.readBoolean(p)) {
				clone.map(read(p)); 
			}
		}
		return clone;
	}


}
