/*
 * Holds a comparator choice immutably, either as a full comparator description or as a plugin key
 * with a list of order descriptions. Each with method returns a new builder. toDescription returns
 * the full description when one is set, otherwise builds one from the plugin key and its orders,
 * and returns null when neither is set. withFirstObjects and withLastObjects fall back to the
 * Custom plugin key when no key is set yet, then add a named order.
 */
package com.ixdaro.builders.dimensions;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.impl.Empty;
import com.ixdaro.desc.build.dimensions.ICanHaveComparator;
import com.syvirel.biz.pivot.definitions.IComparatorDescription;
import com.syvirel.biz.pivot.definitions.IComparatorOrderDescription;
import com.syvirel.biz.pivot.definitions.impl.ComparatorDescription;
import com.syvirel.biz.pivot.definitions.impl.ComparatorOrderDescription;

import java.util.Arrays;

public class AllAlternativesComparatorBuilder
		implements ICanHaveComparator<AllAlternativesComparatorBuilder> {

	// --- Fields ---

	/** Full comparator description (not to be modified) */
	protected final IComparatorDescription fullDescription;

	/** Plugin key for the comparator */
	protected final String pluginKey;

	/** List of additional order descriptions */
	protected final ImmutableList<IComparatorOrderDescription> orders;

	// --- Constructors ---

	/**
	 * Constructor
	 */
	public AllAlternativesComparatorBuilder() {
		this(null, null, Empty.list());
	}

	/**
	 * Constructor
	 */
	public AllAlternativesComparatorBuilder(
			final IComparatorDescription fullDescription,
			final String pluginKey,
			final ImmutableList<IComparatorOrderDescription> orders) {
		this.fullDescription = fullDescription;
		this.pluginKey = pluginKey;
		this.orders = orders;
	}

	// --- Additional methods ---

	/**
	 * Converts the comparator definition into a {@link IComparatorDescription} instance.
	 * @return a description if one has been defined, null else
	 */
	public IComparatorDescription toDescription() {
		// A full description takes precedence over a plugin key, so the gathered orders are only
		// used when no full description is set.
		if (this.fullDescription == null && this.pluginKey == null) {
			return null;
		} else if (this.fullDescription != null) {
			return this.fullDescription;
		} else {
			assert this.pluginKey != null;
			final IComparatorDescription result = new ComparatorDescription(this.pluginKey);
			// Orders are set only when some were added, so a plugin key alone gives a description
			// with no orders applied.
			if (this.orders.isNotEmpty()) {
				result.setOrders(this.orders.toList());
			}
			return result;
		}
	}

	// --- ICanHaveComparator implementation ---

	@Override
	public AllAlternativesComparatorBuilder withComparator(final String newPluginKey) {
		// Setting a plugin key clears any full description but keeps orders already gathered.
		return new AllAlternativesComparatorBuilder(null, newPluginKey, this.orders);
	}

	@Override
	public AllAlternativesComparatorBuilder withComparator(final IComparatorDescription comparator) {
		return new AllAlternativesComparatorBuilder(comparator, null, this.orders);
	}

	@Override
	public AllAlternativesComparatorBuilder withComparatorOrder(
			final String name,
			Object... values) {
		// Orders belong to a plugin comparator, so a key must already be present; after
		// withComparator(IComparatorDescription) the key is null and this throws.
		if (this.pluginKey == null) {
			throw new IllegalArgumentException(
					"You need to define a comparator plugin key before defining its children orders. "
							+ "Call #withComparator(String) first.");
		}
		// Adding an order always clears the full description, so toDescription then builds from
		// the plugin key and orders.
		return new AllAlternativesComparatorBuilder(
				null,
				this.pluginKey,
				this.orders.add(new ComparatorOrderDescription(name, Arrays.asList(values))));
	}

	/**
	 * Returns this same builder when a key is already set; otherwise it returns a copy that uses
	 * the Custom key and keeps the full description and the orders.
	 */
	protected AllAlternativesComparatorBuilder useCustomComparatorIfNoComparatorDefinedYet() {
		if (this.pluginKey != null) {
			return this;
		} else {
			return new AllAlternativesComparatorBuilder(this.fullDescription, "Custom", this.orders);
		}
	}

	@Override
	public AllAlternativesComparatorBuilder withFirstObjects(final Object... newFirstObjects) {
		// If no other comparator was previously defined, use the custom one.
		return this.useCustomComparatorIfNoComparatorDefinedYet().withComparatorOrder(
				"firstObjects",
				newFirstObjects);
	}

	@Override
	public AllAlternativesComparatorBuilder withLastObjects(final Object... newLastObjects) {
		// If no other comparator was previously defined, use the custom one.
		return this.useCustomComparatorIfNoComparatorDefinedYet().withComparatorOrder(
				"lastObjects",
				newLastObjects);
	}

}
