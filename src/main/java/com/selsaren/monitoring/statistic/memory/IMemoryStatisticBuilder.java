package com.selsaren.monitoring.statistic.memory;

import java.util.Collection;

/**
 * Builder of {@link IMemoryStatistic}.
 */
public interface IMemoryStatisticBuilder {

	/**
	 * Sets the name of the statistic.
	 *
	 * @param name the name
	 * @return this builder
	 */
	IMemoryStatisticBuilder withName(String name);

	/**
	 * Sets the classes of the components creating the statistic.
	 *
	 * @param classes the creator classes
	 * @return this builder
	 */
	IMemoryStatisticBuilder withCreatorClasses(Class<?>... classes);

	/**
	 * Sets the shallow footprint of the statistic.
	 *
	 * @param offHeap the off-heap size, in bytes
	 * @param onHeap the on-heap size, in bytes
	 * @return this builder
	 */
	IMemoryStatisticBuilder withMemoryFootPrint(long offHeap, long onHeap);

	/**
	 * Adds an attribute. Integers, longs and booleans keep their type, any other value is stored as
	 * its string form (arrays element by element).
	 *
	 * @param name the attribute name
	 * @param value the attribute value
	 * @return this builder
	 */
	IMemoryStatisticBuilder withAttribute(String name, Object value);

	/**
	 * Records the current date, as the {@code date} attribute.
	 *
	 * @return this builder
	 */
	IMemoryStatisticBuilder withCurrentDate();

	/**
	 * Adds a child statistic. A {@code null} child is ignored.
	 *
	 * @param child the child
	 * @return this builder
	 */
	IMemoryStatisticBuilder withChild(IMemoryStatistic child);

	/**
	 * Adds child statistics. {@code null} children are ignored.
	 *
	 * @param children the children
	 * @return this builder
	 */
	IMemoryStatisticBuilder withChildren(IMemoryStatistic... children);

	/**
	 * Adds child statistics. {@code null} children are ignored.
	 *
	 * @param children the children
	 * @return this builder
	 */
	IMemoryStatisticBuilder withChildren(Collection<? extends IMemoryStatistic> children);

	/**
	 * Builds the statistic.
	 *
	 * @return the statistic
	 */
	IMemoryStatistic build();

}
