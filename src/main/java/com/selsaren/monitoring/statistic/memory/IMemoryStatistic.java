package com.selsaren.monitoring.statistic.memory;

import com.selsaren.monitoring.statistic.IStatisticAttribute;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A node of a tree of memory statistics: its own (shallow) footprint, its attributes and its
 * children, whose footprints add up to the retained footprint of this node.
 */
public interface IMemoryStatistic extends Serializable {

	/**
	 * Returns the name of this statistic.
	 *
	 * @return the name
	 */
	String getName();

	/**
	 * Renames this statistic.
	 *
	 * @param name the new name
	 * @return this statistic
	 */
	IMemoryStatistic setName(String name);

	/**
	 * Returns the modifiable attributes of this statistic, by name.
	 *
	 * @return the attributes
	 */
	Map<String, IStatisticAttribute> getAttributes();

	/**
	 * Returns an attribute of this statistic.
	 *
	 * @param name the attribute name
	 * @return the attribute, or {@code null} if there is none under this name
	 */
	IStatisticAttribute getAttribute(String name);

	/**
	 * Returns the children of this statistic, in the order they were added.
	 *
	 * @return the children
	 */
	List<IMemoryStatistic> getChildren();

	/**
	 * Adds a child to this statistic.
	 *
	 * @param child the child to add, ignored if {@code null}
	 * @return this statistic
	 */
	IMemoryStatistic append(IMemoryStatistic child);

	/**
	 * Returns the classes of the components that created this statistic.
	 *
	 * @return the creator classes
	 */
	List<Class<?>> getCreatorClasses();

	/**
	 * Returns the off-heap memory used by this component alone.
	 *
	 * @return the shallow off-heap size, in bytes
	 */
	long getShallowOffHeap();

	/**
	 * Returns the on-heap memory used by this component alone.
	 *
	 * @return the shallow on-heap size, in bytes
	 */
	long getShallowOnHeap();

	/**
	 * Returns the off-heap memory of this component and of all its children.
	 *
	 * @return the retained off-heap size, in bytes
	 */
	long getRetainedOffHeap();

	/**
	 * Returns the on-heap memory of this component and of all its children.
	 *
	 * @return the retained on-heap size, in bytes
	 */
	long getRetainedOnHeap();

}
