package com.selsaren.monitoring.statistic.memory.impl;

import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.BooleanStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.IntegerStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.LongStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.StringStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the memory statistics: holds the name, the shallow footprint, the attributes and the
 * children. The retained footprint is the shallow one plus the retained footprint of the
 * children.
 */
public abstract class AMemoryStatistic implements IMemoryStatistic {

	private static final long serialVersionUID = 1L;

	/** Size of an object header, in bytes. */
	protected static final int OBJECT_HEADER = 16;

	/** Size of a reference, in bytes. */
	protected static final int REFERENCE_SIZE = 8;

	/** The name. */
	protected String name;

	/** The shallow off-heap size. */
	protected long offHeap;

	/** The shallow on-heap size. */
	protected long onHeap;

	/** The attributes, in insertion order. */
	protected final Map<String, IStatisticAttribute> attributes = new LinkedHashMap<>();

	/** The children. */
	protected final List<IMemoryStatistic> children = new ArrayList<>();

	/** The creator classes. */
	protected final List<Class<?>> creatorClasses = new ArrayList<>();

	/**
	 * Estimates the on-heap size of an array.
	 *
	 * @param componentType the type of the elements
	 * @param length the length of the array
	 * @return the size, in bytes, rounded up to 8 bytes
	 */
	public static long arrayHeapFootPrint(final Class<?> componentType, final int length) {
		final long elementSize;
		if (componentType == long.class || componentType == double.class) {
			elementSize = 8;
		} else if (componentType == int.class || componentType == float.class) {
			elementSize = 4;
		} else if (componentType == short.class || componentType == char.class) {
			elementSize = 2;
		} else if (componentType == byte.class || componentType == boolean.class) {
			elementSize = 1;
		} else {
			elementSize = REFERENCE_SIZE;
		}
		final long size = OBJECT_HEADER + elementSize * length;
		return (size + 7) & ~7L;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IMemoryStatistic setName(final String name) {
		this.name = name;
		return this;
	}

	@Override
	public Map<String, IStatisticAttribute> getAttributes() {
		return attributes;
	}

	@Override
	public IStatisticAttribute getAttribute(final String name) {
		return attributes.get(name);
	}

	@Override
	public List<IMemoryStatistic> getChildren() {
		return children;
	}

	@Override
	public IMemoryStatistic append(final IMemoryStatistic child) {
		if (child != null) {
			children.add(child);
		}
		return this;
	}

	@Override
	public List<Class<?>> getCreatorClasses() {
		return creatorClasses;
	}

	@Override
	public long getShallowOffHeap() {
		return offHeap;
	}

	@Override
	public long getShallowOnHeap() {
		return onHeap;
	}

	@Override
	public long getRetainedOffHeap() {
		long size = offHeap;
		for (final IMemoryStatistic child : children) {
			size += child.getRetainedOffHeap();
		}
		return size;
	}

	@Override
	public long getRetainedOnHeap() {
		long size = onHeap;
		for (final IMemoryStatistic child : children) {
			size += child.getRetainedOnHeap();
		}
		return size;
	}

	@Override
	public String toString() {
		return name + attributes + "[offHeap=" + getRetainedOffHeap() + ", onHeap=" + getRetainedOnHeap()
				+ ", children=" + children.size() + "]";
	}

	/**
	 * Converts a value into a statistic attribute.
	 *
	 * @param value the value
	 * @return the attribute
	 */
	protected static IStatisticAttribute toAttribute(final Object value) {
		if (value instanceof IStatisticAttribute) {
			return (IStatisticAttribute) value;
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return new IntegerStatisticAttribute(((Number) value).intValue());
		} else if (value instanceof Long) {
			return new LongStatisticAttribute((Long) value);
		} else if (value instanceof Boolean) {
			return new BooleanStatisticAttribute((Boolean) value);
		} else if (value != null && value.getClass().isArray()) {
			final Object[] elements = new Object[Array.getLength(value)];
			for (int i = 0; i < elements.length; i++) {
				elements[i] = Array.get(value, i);
			}
			return new StringStatisticAttribute(Arrays.toString(elements));
		} else {
			return new StringStatisticAttribute(String.valueOf(value));
		}
	}

	/**
	 * Base of the builders of statistics.
	 *
	 * @param <S> the type of the built statistic
	 */
	public abstract static class ABuilder<S extends AMemoryStatistic> implements IMemoryStatisticBuilder {

		/** The statistic being built. */
		protected final S statistic;

		/**
		 * Constructor.
		 *
		 * @param statistic the statistic being built
		 */
		protected ABuilder(final S statistic) {
			this.statistic = statistic;
		}

		@Override
		public IMemoryStatisticBuilder withName(final String name) {
			statistic.name = name;
			return this;
		}

		@Override
		public IMemoryStatisticBuilder withCreatorClasses(final Class<?>... classes) {
			statistic.creatorClasses.addAll(Arrays.asList(classes));
			return this;
		}

		@Override
		public IMemoryStatisticBuilder withMemoryFootPrint(final long offHeap, final long onHeap) {
			statistic.offHeap = offHeap;
			statistic.onHeap = onHeap;
			return this;
		}

		@Override
		public IMemoryStatisticBuilder withAttribute(final String name, final Object value) {
			statistic.attributes.put(name, toAttribute(value));
			return this;
		}

		@Override
		public IMemoryStatisticBuilder withCurrentDate() {
			return withAttribute("date", System.currentTimeMillis());
		}

		@Override
		public IMemoryStatisticBuilder withChild(final IMemoryStatistic child) {
			statistic.append(child);
			return this;
		}

		@Override
		public IMemoryStatisticBuilder withChildren(final IMemoryStatistic... children) {
			return withChildren(children == null ? Collections.emptyList() : Arrays.asList(children));
		}

		@Override
		public IMemoryStatisticBuilder withChildren(final Collection<? extends IMemoryStatistic> children) {
			children.forEach(statistic::append);
			return this;
		}

		@Override
		public IMemoryStatistic build() {
			return statistic;
		}
	}

}
