package com.selsaren.index;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.index.impl.RecordIndexUtil;
import com.selsaren.store.record.IRecordReader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Secondary record indices helps to find rows that correspond to vectors from a table.
 *
 */
public interface ISecondaryRecordIndex {

	/** The value denoting a missing key */
	int NO_KEY = -1;

	/**
	 * @return the field positions of this index
	 */
	int[] getFieldPositions();

	/**
	 * Returns the row mapped to the given store record.
	 *
	 * @param store the store from which the key has to be read
	 *
	 * @return the locations if any, EMPTY_BITMAP else
	 */
	default IBitmap getRows(IRecordReader store){
		// Record lookups go through getPoint, so overriding getPoint changes how every
		// record-based lookup builds its key.
		return getRows(getPoint(store));
	}

	/**
	 * Returns the row mapped to the given point.
	 *
	 * @param point key in array representation
	 *
	 * @return the locations if any, EMPTY_BITMAP else
	 */
	IBitmap getRows(final int[] point);

	/**
	 * Adds the row mapped to the given store.
	 *
	 * @param store the store from which the key has to be read
	 * @param rows result bitmap
	 */
	default void fetchRows(final IRecordReader store, final Supplier<IClearableBitmap> rows){
		// Same path as getRows: the record is turned into a point, then the point overload appends
		// its rows.
		fetchRows(getPoint(store), rows);
	}

	/**
	 * Adds the row mapped to the given store.
	 *
	 * @param point key in array representation
	 * @param rows result bitmap
	 */
	void fetchRows(final int[] point, final Supplier<IClearableBitmap> rows);

	/**
	 * Fetches the collection of values for the requested stores and adds them to the given
	 * {@link IClearableBitmap}. This method is convenient to look up several stores at once.
	 *
	 * @param stores the array of stores to look the values for.
	 * @param rows the supplier of output data for the fetch operation. Data is always appended
	 * 		to given bitmap. If no data is associated to one of the provided key nothing is appended.
	 */
	default void fetchRows(IRecordReader[] stores, final Supplier<IClearableBitmap> rows) {
		// All points are built first and then passed to the list overload, so an override of that
		// overload also serves record arrays.
		final List<int[]> points = new ArrayList<>();
		for (final IRecordReader store : stores) {
			points.add(getPoint(store));
		}
		fetchRows(points, rows);
	}

	/**
	 * Fetches the collection of values for the requested points and adds them to the given
	 * {@link IClearableBitmap}. This method is convenient to look up several points at once.
	 *
	 * @param points the list of points to look the values for.
	 * @param rows the supplier of output data for the fetch operation. Data is always appended
	 * 		to given bitmap. If no data is associated to one of the provided key nothing is appended.
	 */
	default void fetchRows(final List<int[]> points, final Supplier<IClearableBitmap> rows) {
		// Points are fetched in list order into the same supplier. An empty list never calls
		// fetchRows, leaving the bitmap untouched.
		for (final int[] point : points) {
			this.fetchRows(point, rows);
		}
	}

	/**
	 * Returns the array of keys corresponding to the field positions mapped to the given store record.
	 */
	default int[] getPoint(final IRecordReader store) {
		// The point is built from the record using getFieldPositions, one key per indexed field.
		return RecordIndexUtil.createBuffer(store, getFieldPositions());
	}
}
