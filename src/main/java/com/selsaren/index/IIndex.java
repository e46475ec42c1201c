package com.selsaren.index;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;

import java.util.function.Supplier;

/**
 * Read side of an index from int keys to bitmaps of values. Lookups either return a bitmap or
 * append to one obtained from the supplier.
 */
public interface IIndex {

	/**
	 * Returns the collection of values for the requested key. This is an immutable bitmap.
	 *
	 * @param key the key to look the values for.
	 * @return an immutable bitmap containing all the data associated to given key. If
	 *     no data is associated to this key an empty bitmap is returned. The length of the
	 *     returned bitmap is the position of the last set bit and may not match the data
	 *     location length.
	 */
	IBitmap getValues(int key);

	/**
	 * Fetches the collection of values for the requested key. Fetched data is added to given
	 * {@link IClearableBitmap}.
	 *
	 * @param key the key to look the values for.
	 * @param result the supplier of output data for the fetch operation. Data is always appended
	 *     to given bitmap. If no data is associated to this key nothing is appended.
	 */
	void fetchValues(int key, Supplier<IClearableBitmap> result);

	/**
	 * Fetches the collection of values for the requested keys and adds them to the given
	 * {@link IClearableBitmap}. This method is convenient to look up several keys at once.
	 *
	 * @param keys the array of keys to look the values for. Note that keys equal to -1
	 *     are ignored.
	 * @param result the supplier of output data for the fetch operation. Data is always appended
	 *     to given bitmap. If no data is associated to one of the provided key nothing is appended.
	 */
	default void fetchValues(int[] keys, Supplier<IClearableBitmap> result) {
		for (final int key : keys) {
			// -1 marks a missing key and is skipped. Every other key is fetched once per
			// occurrence, duplicates included, into the same supplier's bitmap.
			if (key != -1) {
				this.fetchValues(key, result);
			}
		}
	}
}
