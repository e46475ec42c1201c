package com.ixdaro.util.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Helpers for {@link Stream}s and their {@link Collector}s.
 */
public class StreamUtil {

	/**
	 * Private constructor
	 */
	private StreamUtil() {
	}

	/**
	 * Keeps the elements of a stream that are instances of a class, cast to that class.
	 *
	 * @param stream the stream to filter
	 * @param clazz the class the kept elements are instances of
	 * @param <T> the type of the kept elements
	 * @return the stream of the kept elements
	 */
	public static <T> Stream<T> filter(final Stream<?> stream, final Class<T> clazz) {
		return stream.filter(clazz::isInstance).map(clazz::cast);
	}

	/**
	 * Streams the elements of a collection that are instances of a class, cast to that class.
	 *
	 * @param collection the collection to filter
	 * @param clazz the class the kept elements are instances of
	 * @param <T> the type of the kept elements
	 * @return the stream of the kept elements
	 */
	public static <T> Stream<T> filter(final Collection<?> collection, final Class<T> clazz) {
		return filter(collection.stream(), clazz);
	}

	/**
	 * Streams the indexes of an array, from 0 to its length (excluded).
	 *
	 * @param array the array
	 * @return the stream of its indexes
	 */
	public static IntStream ofIndexes(final Object[] array) {
		return IntStream.range(0, array.length);
	}

	/**
	 * Streams the indexes of a collection, from 0 to its size (excluded).
	 *
	 * @param collection the collection
	 * @return the stream of its indexes
	 */
	public static IntStream ofIndexes(final Collection<?> collection) {
		return IntStream.range(0, collection.size());
	}

	/**
	 * Collects {@link Map.Entry entries} into an unmodifiable map.
	 * <p>
	 * As with {@link Collectors#toUnmodifiableMap(java.util.function.Function, java.util.function.Function)},
	 * a duplicated key, a null key or a null value is refused.
	 *
	 * @param <K> the type of the keys
	 * @param <V> the type of the values
	 * @param <E> the type of the entries
	 * @return the collector
	 */
	@SuppressWarnings("unchecked")
	public static <K, V, E extends Map.Entry<? extends K, ?>> Collector<E, ?, Map<K, V>> entriesToUnmodifiableMap() {
		// The values are not bound, so that entries whose value type is raw (a raw dictionary for
		// instance) can fill a map of a parameterized value type.
		return Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> (V) e.getValue());
	}

	/**
	 * Collects {@link Map.Entry entries} into a modifiable map which, unlike
	 * {@link Collectors#toMap(java.util.function.Function, java.util.function.Function)}, accepts null
	 * values (and a null key). A duplicated key is refused.
	 *
	 * @param <K> the type of the keys
	 * @param <V> the type of the values
	 * @param <E> the type of the entries
	 * @return the collector
	 */
	public static <K, V, E extends Map.Entry<? extends K, ? extends V>> Collector<E, ?, Map<K, V>> toMapWithNulls() {
		return Collector.of(
				HashMap::new,
				(map, entry) -> putUniq(map, entry.getKey(), entry.getValue()),
				(left, right) -> {
					right.forEach((k, v) -> putUniq(left, k, v));
					return left;
				});
	}

	private static <K, V> void putUniq(final Map<K, V> map, final K key, final V value) {
		if (map.containsKey(key)) {
			throw new IllegalStateException("Duplicate key " + key + " (values " + map.get(key) + " and " + value + ")");
		}
		map.put(key, value);
	}

	/**
	 * Collects the elements that appear more than once in a stream.
	 *
	 * @param <T> the type of the elements
	 * @return the collector, giving the set of the duplicated elements (empty when there is none)
	 */
	public static <T> Collector<T, ?, Set<T>> toDuplicatesCollector() {
		// Each accumulator holds the elements seen so far and the duplicates among them.
		final class Seen {
			final Set<T> all = new HashSet<>();
			final Set<T> duplicates = new HashSet<>();

			void add(final T element) {
				if (!all.add(element)) {
					duplicates.add(element);
				}
			}
		}
		return Collector.of(
				Seen::new,
				Seen::add,
				(left, right) -> {
					right.all.forEach(left::add);
					left.duplicates.addAll(right.duplicates);
					return left;
				},
				seen -> seen.duplicates);
	}

	/**
	 * A merge function for {@link Collectors#toMap(java.util.function.Function, java.util.function.Function, BinaryOperator, java.util.function.Supplier)}
	 * when keys are expected to be unique: it fails on any duplicated key.
	 *
	 * @param <T> the type of the values
	 * @return the merge function
	 */
	public static <T> BinaryOperator<T> uniqKeysMergeFunction() {
		return (left, right) -> {
			throw new IllegalStateException("Duplicate key (values " + left + " and " + right + ")");
		};
	}

	/**
	 * A combiner for {@link Stream#reduce(Object, java.util.function.BiFunction, BinaryOperator)} on
	 * a sequential stream, where partial results are never combined: it fails if called.
	 *
	 * @param <T> the type of the partial results
	 * @return the combiner
	 */
	public static <T> BinaryOperator<T> noParallelReduction() {
		return (left, right) -> {
			throw new IllegalStateException("This reduction cannot run on a parallel stream");
		};
	}

}
