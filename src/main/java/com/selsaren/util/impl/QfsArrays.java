package com.selsaren.util.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Utilities on arrays.
 */
public class QfsArrays {

	/** The empty int array. */
	public static final int[] EMPTY_INT_ARRAY = new int[0];

	private QfsArrays() {}

	/**
	 * Tells whether an array contains a value.
	 *
	 * @param array the array, may be {@code null}
	 * @param value the value
	 * @return {@code true} if the array holds the value
	 */
	public static boolean contains(final int[] array, final int value) {
		return indexOf(array, value) >= 0;
	}

	/**
	 * Tells whether an array contains a value, compared with {@link Object#equals(Object)}.
	 *
	 * @param array the array, may be {@code null}
	 * @param value the value
	 * @return {@code true} if the array holds the value
	 */
	public static boolean contains(final Object[] array, final Object value) {
		return indexOf(array, value) >= 0;
	}

	/**
	 * Tells whether an array contains all the values of another one.
	 *
	 * @param array the array
	 * @param values the searched values
	 * @return {@code true} if every value is in the array
	 */
	public static boolean containsAll(final int[] array, final int[] values) {
		for (final int value : values) {
			if (!contains(array, value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tells whether an array contains all the values of another one.
	 *
	 * @param array the array
	 * @param values the searched values
	 * @return {@code true} if every value is in the array
	 */
	public static boolean containsAll(final Object[] array, final Object[] values) {
		for (final Object value : values) {
			if (!contains(array, value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first index of a value in an array.
	 *
	 * @param array the array, may be {@code null}
	 * @param value the value
	 * @return the index, or -1 if the array does not hold the value
	 */
	public static int indexOf(final int[] array, final int value) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (array[i] == value) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the first index of a value in an array, compared with {@link Object#equals(Object)}.
	 *
	 * @param array the array, may be {@code null}
	 * @param value the value
	 * @return the index, or -1 if the array does not hold the value
	 */
	public static int indexOf(final Object[] array, final Object value) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (Objects.equals(array[i], value)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Creates an array of the given element class, typed as the caller needs (for generic element
	 * types).
	 *
	 * @param <T> the element type
	 * @param elementClass the class of the elements
	 * @param size the array length
	 * @return the new array
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] genericArray(final Class<?> elementClass, final int size) {
		return (T[]) Array.newInstance(elementClass, size);
	}

	/**
	 * Types a raw array with the generic element type the caller needs.
	 *
	 * @param <T> the element type
	 * @param array the array
	 * @return the same array
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] genericArray(final Object[] array) {
		return (T[]) array;
	}

	/**
	 * Tells whether an array is sorted in ascending order.
	 *
	 * @param array the array
	 * @return {@code true} if sorted
	 */
	public static boolean isSorted(final int[] array) {
		return isSorted(array, 0, array.length);
	}

	/**
	 * Tells whether a range of an array is sorted in ascending order.
	 *
	 * @param array the array
	 * @param from the first index, inclusive
	 * @param to the last index, exclusive
	 * @return {@code true} if sorted
	 */
	public static boolean isSorted(final int[] array, final int from, final int to) {
		for (int i = from + 1; i < to; i++) {
			if (array[i - 1] > array[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Joins the string forms of values with a separator.
	 *
	 * @param separator the separator
	 * @param values the values
	 * @return the joined string
	 */
	public static String join(final String separator, final Object... values) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * Returns the largest value of a non-empty array.
	 *
	 * @param array the array
	 * @return the maximum
	 */
	public static int max(final int[] array) {
		int max = array[0];
		for (int i = 1; i < array.length; i++) {
			max = Math.max(max, array[i]);
		}
		return max;
	}

	/**
	 * Creates a modifiable list holding the given elements.
	 *
	 * @param <T> the element type
	 * @param elements the elements
	 * @return the list
	 */
	@SafeVarargs
	public static <T> List<T> mutableList(final T... elements) {
		return new ArrayList<>(Arrays.asList(elements));
	}

	/**
	 * Creates a modifiable set holding the given elements.
	 *
	 * @param <T> the element type
	 * @param elements the elements
	 * @return the set
	 */
	@SafeVarargs
	public static <T> Set<T> mutableSet(final T... elements) {
		return new HashSet<>(Arrays.asList(elements));
	}

	/**
	 * Creates a modifiable map from alternating keys and values.
	 *
	 * @param <K> the key type
	 * @param <V> the value type
	 * @param keysAndValues key1, value1, key2, value2...
	 * @return the map, in the order of the keys
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mutableMap(final Object... keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Keys and values must come in pairs: " + Arrays.toString(keysAndValues));
		}
		final Map<K, V> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * Swaps two elements of an array.
	 *
	 * @param array the array
	 * @param i the first index
	 * @param j the second index
	 */
	public static void swap(final Object[] array, final int i, final int j) {
		final Object tmp = array[i];
		array[i] = array[j];
		array[j] = tmp;
	}

	/**
	 * Swaps two elements of an array.
	 *
	 * @param array the array
	 * @param i the first index
	 * @param j the second index
	 */
	public static void swap(final int[] array, final int i, final int j) {
		final int tmp = array[i];
		array[i] = array[j];
		array[j] = tmp;
	}

	/**
	 * Creates an array holding a first element followed by others.
	 *
	 * @param <T> the element type
	 * @param elementClass the class of the elements
	 * @param first the first element
	 * @param others the other elements
	 * @return the array
	 */
	@SafeVarargs
	public static <T> T[] toArray(final Class<T> elementClass, final T first, final T... others) {
		final T[] result = genericArray(elementClass, others.length + 1);
		result[0] = first;
		System.arraycopy(others, 0, result, 1, others.length);
		return result;
	}

	/**
	 * Maps the index of each non-null element of an array to that element.
	 *
	 * @param <T> the element type
	 * @param array the array
	 * @return the map
	 */
	public static <T> Map<Integer, T> toMap(final T[] array) {
		final Map<Integer, T> map = new HashMap<>();
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				map.put(i, array[i]);
			}
		}
		return map;
	}

}
