package com.selsaren.dic;

import com.selsaren.chunk.IAllocationSettings;

/**
 * Callers get wildcard-typed dictionaries and must already know the key type each method produces.
 * The size passed to createSingle is only a hint.
 */
public interface IDictionaryFactory {

	/**
	 * Creates a 'single' dictionary, i.e. one that stores one value per key.
	 *
	 * @param size Hint as to the size of the dictionary. Ignored if the dictionary can be expanded.
	 * @return The dictionary
	 */
	IWritableDictionary<?> createSingle(int size, IAllocationSettings allocationSettings);

	/**
	 * Creates a dictionary that stores points, i.e. collection of coordinates. Coordinates are all in Integer type for the
	 * moment.
	 */
	IWritableDictionary<?> createPointDictionary(boolean allowsReuseOfInputSingularPoints, int length);

}
