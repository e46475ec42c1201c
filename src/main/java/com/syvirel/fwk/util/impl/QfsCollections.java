package com.syvirel.fwk.util.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.util.impl.StreamUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Standard functional methods applied on {@link Collection}s.
 *
 */
@InternalApi(since="6.0.4")
public class QfsCollections {

	/**
	 * Private constructor
	 */
	private QfsCollections() {
	}

	/**
	 * Convenient method to use filter uppon different types of collection
	 *
	 * @param list  to filter
	 * @param filter The filtering predicate
	 * @return filtered list
	 */
	public static <T> List<T> filter(Collection<T> list, Predicate<T> filter) {
		return list.stream().filter(filter).collect(Collectors.toList());
	}

	/**
	 * Transforms a {@link Collection} into another, according to the transformation passed as parameter.
	 *
	 * @param collection to transform
	 * @param mapper     the transformation to apply to each element of the collection.
	 * @return transformed collection
	 */
	public static <I, O> List<O> map(Collection<? extends I> collection, Function<I, O> mapper) {
		return collection.stream().map(mapper).collect(Collectors.toList());
	}

	/**
	 * Transforms the keys of a {@link Map} into another, according to the transformation passed as parameter.
	 *
	 * @param map to transform
	 * @param transformation transformation to apply to each key of the map.
	 * @return the transformed map, unmodifiable
	 */
	public static <OldKeyT, NewKeyT, ValueT> Map<NewKeyT, ValueT> mapKeys(Map<OldKeyT, ValueT> map, Function<OldKeyT, NewKeyT> transformation) {
		// toUnmodifiableMap throws IllegalStateException when two keys transform to the same new
		// key, and NullPointerException on a null key or value.
		return map.entrySet().stream().collect(Collectors.toUnmodifiableMap(e -> transformation.apply(e.getKey()), Map.Entry::getValue));
	}

	/**
	 * Transforms the values of a {@link Map} into another, according to the transformation passed as parameter.
	 *
	 * @param map to transform
	 * @param transformation transformation to apply to each value of the map.
	 * @return the transformed map, unmodifiable
	 */
	public static <KeyT, OlValueT, NewValueT> Map<KeyT, NewValueT> mapValues(Map<KeyT, OlValueT> map, Function<OlValueT, NewValueT> transformation) {
		// A transformation that returns null makes this throw NullPointerException.
		return map.entrySet().stream().collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> transformation.apply(e.getValue())));
	}

	/** Performs both a filtering and map operation on the stream.
	 *
	 * @param elements elements in the stream
	 * @param clazz of the instances to retain
	 * @return the list of instances of clazz
	 */
	public static <T> List<T> filterAndCast(Collection<?> elements, Class<T> clazz) {
		return StreamUtil.filter(elements.stream(), clazz).collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Reduce a collection of T to a result of type R.
	 * 
	 * <p>
	 * Example:
	 * 
	 * <pre>
	 * 	{@code
	 * 	List<MDXSelect> mdxSelects = query.getSelects();
	 * 	Set<IField> measures = reduce(mdxSelects, new HashSet<IField>(), (s, existingFields) -> { s.getFields(existingFields); return existingFields; });
	 * }
	 * </pre>
	 * 
	 * @param <T> Type of inputs
	 * @param <ResultT> The type of the resulting reduced object. Could be a list or any other binded value
	 * @param items The collection to reduce
	 * @param initial Initial result object
	 * @param accumulator The accumulation function
	 * @return The result object. This is not necessarily a new object as
	 *         the function could be bound to it
	 */
    public static <T, ResultT> ResultT reduce(Collection<T> items, ResultT initial, BiFunction<T, ResultT, ResultT> accumulator) {
		// For an empty collection the initial value is returned unchanged.
		ResultT result = initial;
        for (T i : items) {
            result = accumulator.apply(i, result);
        }
        return result;
    }
    
    /**
     * Reduce a collection of T to a result of type R
     * @param items The collection to reduce
     * @param action Action to call for each items - with the reducer as the second parameter returned by <code>apply</code>
	 * @param initial Initial result object
	 * @param <T> Type of inputs
     * @param <ResultT> The type of the resulting reduced object. Could be a list or any other binded value
     * @return The result object. This is not necessarily a new object as
	 *         the function could be bound to it
     */
    public static <T, ResultT> ResultT reduce(Collection<T> items, BiFunction<T, ResultT, Void> action, ResultT initial) {
    	// The action's return value is ignored. It must mutate initial in place, and initial
    	// itself is returned.
    	for (T i : items) {
    		action.apply(i, initial);
    	}
    	return initial;
    }

	/**
	 * This function will cast an object to collection.
	 * @param operand the object to be casted
	 * @return the set contains elements from the given object
	 * @throws IllegalArgumentException is thrown when the object is not a valid collection neither a set.
	 */
	@SuppressWarnings("unchecked")
	public static Set<Object> castToSet(Object operand) {
		final Set<Object> set;
		// A Set operand is returned as is, not copied, so changes to the result reach the caller's
		// set. Arrays and other collections are copied into a new HashSet, which drops duplicates.
		// Primitive arrays and null are not matched and end in the exception.
		if (operand instanceof Object[]) {
			final Object[] arrayOperand = (Object[]) operand;
			set = new HashSet<Object>(Arrays.asList(arrayOperand));
		} else if (operand instanceof Set) {
			set = (Set<Object>) operand;
		} else if (operand instanceof Collection) {
			set = new HashSet<Object>((Collection<Object>) operand);
		} else {
			throw new IllegalArgumentException(operand + "is neither a collection nor a set.");
		}
		return set;
	}

	/**
	 * Make sure a set is not null and add the element to it.
	 *
	 * @param set The set
	 * @param elem The element
	 * @return The given set, possibly modified or new, but initialized
	 */
	public static <T> Set<T> addToSet(Set<T> set, T elem) {
		// A null set is replaced by a new one, so callers must keep the returned set.
		if (set == null) {
			set = new HashSet<>();
		}
		set.add(elem);
		return set;
	}
	/**
	 * Check that the collection is not null and not empty (otherwise throws a {@link NullPointerException} or an {@link IllegalArgumentException}).
	 *
	 * @param obj The collection to check.
	 * @return The collection, if not null or empty.
	 * @throws NullPointerException If the collection is null
	 * @throws IllegalArgumentException If the collection is empty
	 */
	public static <T> Collection<T> requireNonEmpty(Collection<T> obj, String message) throws NullPointerException, IllegalArgumentException {
		Objects.requireNonNull(obj, message);
		if(obj.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
		return obj;
	}

	/**
	 * Merge two collections handling null cases.
	 * @param c1
	 *            A collection, or null
	 * @param c2
	 *            Another collection, or null
	 * @return if c1 is null it will take c2's value, if c1 is not null but c2 is it will take c1, and if both are null it will return null
	 */
	public static <E> Collection<? extends E> merge(final Supplier<Collection<E>> colConstructor, Collection<? extends E> c1, Collection<? extends E> c2) {
		// When one side is null the other collection itself is returned, not a copy, so
		// colConstructor is only called when both are non-null. Duplicates survive if it builds a
		// list.
		if (c1 == null) {
			return c2; // return all
		}

		if (c2 == null) {
			return c1;
		}

		final Collection<E> result = colConstructor.get();
		result.addAll(c1);
		result.addAll(c2);
		return result;
	}

	/**
	 * Merges iterators together
	 * @param <E> the underlying type of the elements
	 * @param iterators the iterators to merge
	 * @return an iterator that iterates over all underlying iterators successively
	 */
	@SafeVarargs
	public static <E> Iterator<E> merge(final Iterator<? extends E>... iterators) {
		return new MergeIterator<E>(iterators);
	}

	/**
	 * Returns an iterator able to iterate over several iterables
	 * @param <E> the underlying type of the elements
	 * @param iterables the iterables to iterate over
	 * @return an iterator that iterates over the iterables successively
	 */
	@SuppressWarnings("unchecked")
	public static <E> Iterator<? extends E> iterator(Iterable<? extends E>... iterables) {
		// A single iterable returns its own iterator. Zero iterables give a merged iterator with
		// no elements.
		if (iterables.length == 1) {
			return iterables[0].iterator();
		}
		final Iterator<? extends E>[] iters = new Iterator[iterables.length];
		for (int i = 0; i < iters.length; ++i) {
			iters[i] = iterables[i].iterator();
		}
		return merge(iters);
	}

	/**
	 * Iterator that plies through several iterators successively
	 * 
	 */
	protected static class MergeIterator<E> implements Iterator<E> {

		/**
		 * Iterator underlying in the merger
		 */
		protected final Iterator<? extends E>[] underlyings;

		/**
		 * Current index of the current used iterator
		 */
		protected int current;

		/**
		 * Last index of an iterator used in a next call
		 */
		protected int last;

		/**
		 * Constructor
		 * @param iterators
		 */
		@SafeVarargs
		public MergeIterator(final Iterator<? extends E>... iterators) {
			super();
			this.underlyings = iterators;
			this.current = 0;
			this.last = -1;
		}

		@Override
		public boolean hasNext() {
			// Advances current past exhausted iterators, and current never moves back. The
			// recursion depth grows with each run of consecutive empty iterators.
			if (current < underlyings.length) {
				if (underlyings[current].hasNext()) {
					return true;
				} else {
					++current;
					return hasNext();
				}
			}
			return false;
		}

		@Override
		public E next() {
			if (hasNext()) {
				// last remembers which iterator produced the element, so remove targets it even
				// after hasNext moved current on. For example, with [a] and [b], after next()
				// returns a and hasNext() moves to 1, remove() still removes a.
				last = current;
				return underlyings[current].next();
			} else {
				throw new NoSuchElementException();
			}
		}

		@Override
		public void remove() {
			// Calling remove before any next throws. Repeated removes are left to the underlying
			// iterator to accept or reject.
			if (last < 0) {
				throw new IllegalStateException();
			}
			underlyings[last].remove();
		}
	}

	/**
	 * Find the duplicates values of the given collection.
	 * 
	 * @param inputValues
	 *            Values of the collection to find duplicates from.
	 * @return Duplicates values.
	 */
	public static <T> Set<T> findDuplicates(Collection<T> inputValues) {
		return inputValues.stream().collect(StreamUtil.toDuplicatesCollector());
	}

	
	public static <T> boolean startsWith(List<T> values, List<T> prefixSequence) {
		// An empty prefix always matches. Elements compare with Objects.equals, so nulls match
		// nulls; for example [1, 2, 3] starts with [1, 2].
		if (values.size() < prefixSequence.size()) {
			return false;
		}

		Iterator<T> valueIt = values.iterator();
		for (T t : prefixSequence) {
			T actual = valueIt.next();
			if (!Objects.equals(actual, t)) {
				return false;
			}
		}
		return true;
	}

	public static <K, T> Map<K, T> indexBy(Collection<T> values, Function<T, K> keyExtractor) {
		// Two values with the same key make Collectors.toMap throw IllegalStateException, and a
		// null element throws NullPointerException.
		return values.stream().collect(Collectors.toMap(keyExtractor, Function.identity()));
	}
}
