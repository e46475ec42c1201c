package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.IIntersectable;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueStore;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Utilities on context values and snapshots.
 */
public final class ContextUtils {

	private ContextUtils() {
	}

	/**
	 * Gets a context value from a store, without failing.
	 *
	 * @param store the store, may be {@code null}
	 * @param type the context interface
	 * @param <T> the type of the value
	 * @return the value, or {@code null} if the store is {@code null} or holds none
	 */
	public static <T extends IContextValue> T tryGetContext(final IContextValueStore store, final Class<T> type) {
		return store == null ? null : store.get(type);
	}

	/**
	 * Finds the value of a context interface in a collection of context values.
	 *
	 * @param values the context values, may be {@code null}
	 * @param type the context interface
	 * @param <T> the type of the value
	 * @return the last value of that interface, or {@code null}
	 */
	public static <T extends IContextValue> T getContextValue(final Collection<? extends IContextValue> values, final Class<T> type) {
		T result = null;
		if (values != null) {
			for (final IContextValue value : values) {
				if (value != null && type.equals(value.getContextInterface())) {
					result = type.cast(value);
				}
			}
		}
		return result;
	}

	/**
	 * Puts each value of a collection under its context interface. A later value of the same
	 * interface is combined with the earlier one as by
	 * {@link #addToContext(Class, IContextValue, Map, Map)}.
	 *
	 * @param values the context values
	 * @return the values by context interface
	 */
	public static Map<Class<? extends IContextValue>, IContextValue> toMap(final Collection<? extends IContextValue> values) {
		final Map<Class<? extends IContextValue>, IContextValue> map = new HashMap<>();
		if (values != null) {
			for (final IContextValue value : values) {
				addToContext(value.getContextInterface(), value, map, map);
			}
		}
		return map;
	}

	/**
	 * Adds a value to a context map: when the existing values already hold an intersectable value
	 * of the same interface, the intersection of both is added, else the value replaces it.
	 *
	 * @param type the context interface
	 * @param value the value
	 * @param existing the values already defined
	 * @param target the map receiving the value
	 */
	public static void addToContext(
			final Class<? extends IContextValue> type,
			final IContextValue value,
			final Map<Class<? extends IContextValue>, IContextValue> existing,
			final Map<Class<? extends IContextValue>, IContextValue> target) {
		target.put(type, combine(value, existing.get(type)));
	}

	/**
	 * Merges two maps of context values: a value in both maps is the intersection of both when they
	 * are intersectable, else the value of the first map.
	 *
	 * @param first the values that take precedence
	 * @param second the other values
	 * @return a new map with the merged values
	 */
	public static Map<Class<? extends IContextValue>, IContextValue> mergeIntersectable(
			final Map<Class<? extends IContextValue>, IContextValue> first,
			final Map<Class<? extends IContextValue>, IContextValue> second) {
		final Map<Class<? extends IContextValue>, IContextValue> result = new HashMap<>(second);
		for (final Map.Entry<Class<? extends IContextValue>, IContextValue> e : first.entrySet()) {
			addToContext(e.getKey(), e.getValue(), second, result);
		}
		return result;
	}

	/**
	 * Intersects the values of two snapshots, as by {@link #mergeIntersectable(Map, Map)}.
	 *
	 * @param oldSnapshot the first snapshot
	 * @param newSnapshot the second snapshot, whose values take precedence
	 * @return the intersection
	 */
	public static IContextSnapshot intersectContextValues(final IContextSnapshot oldSnapshot, final IContextSnapshot newSnapshot) {
		if (oldSnapshot == null) {
			return newSnapshot;
		}
		return new ContextSnapshot(
				mergeIntersectable(newSnapshot.getContextValues(), oldSnapshot.getContextValues()),
				oldSnapshot.isRestrictedToLocalAccess() || newSnapshot.isRestrictedToLocalAccess());
	}

	/**
	 * @param context a context, may be {@code null}
	 * @return the snapshot of the user values of the context of the current thread, or {@code null}
	 */
	public static IContextSnapshot snapshotUserContext(final IContext context) {
		return context == null ? null : context.getAllUser();
	}

	/**
	 * @param values context values by context interface
	 * @return the text of each value, as {@code interface=value}
	 */
	public static String[] contextValuesToStrings(final Map<Class<? extends IContextValue>, IContextValue> values) {
		return values.entrySet().stream()
				.map(e -> e.getKey().getSimpleName() + "=" + e.getValue())
				.sorted()
				.toArray(String[]::new);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static IContextValue combine(final IContextValue value, final IContextValue existing) {
		if (existing != null && value != null && existing != value
				&& value instanceof IIntersectable && existing instanceof IIntersectable) {
			return (IContextValue) ((IIntersectable) value).intersect(existing);
		}
		return value;
	}

}
