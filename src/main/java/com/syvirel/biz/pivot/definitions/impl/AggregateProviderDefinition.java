/*
 * Holds the settings of an aggregate provider: the plug-in key and properties inherited from
 * PluginDefinition, plus a list of partial provider definitions, a partitioning description, a
 * NUMA selector key and partial provider filters. The shorter constructors chain down to the full
 * one, passing nulls and a no-filter value for what they omit. The range-sharing limit has no
 * field of its own; it is kept as the "rangeSharing" entry of the properties. clone deep-copies
 * the partial providers and the partitioning, and validate checks the inherited settings, then
 * each partial provider in turn.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Base implementation of an Aggregate Provider definition.
 *
 */
public class AggregateProviderDefinition extends PluginDefinition implements IAggregateProviderDefinition {

	private static final long serialVersionUID = 201709140937L;

	/**
	 * Starts as an empty list, but setPartialProviders accepts null, so clone, validate, hashCode
	 * and equals all guard against a null list.
	 */
	protected List<IPartialProviderDefinition> partialProviders = new ArrayList<>();

	/** Aggregate Provider partitioning definition. */
	protected IPartitioningDescription partitioning;

	/** NUMA node selector plug-in key (if any). */
	protected String numaSelectorKey;

	/** Partial provider filters. */
	protected transient IPartialProviderDefinition.IPartialProviderFilters filters = PartialProviderFilters.noFilter();

	/** Default constructor */
	public AggregateProviderDefinition() {
	}

	/**
	 * Constructor
	 *
	 * @param pluginKey The aggregateProvider plugin's key
	 */
	public AggregateProviderDefinition(String pluginKey) {
		// Passes null properties, partitioning and NUMA key; the next constructor then adds the
		// no-filter default.
		this(pluginKey, null, null, null);
	}

	/**
	 * Constructor
	 *
	 * @param pluginKey The aggregateProvider plugin's key
	 */
	public AggregateProviderDefinition(String pluginKey, Properties props, IPartitioningDescription partitioning, String numaSelectorKey) {
		this(pluginKey, props, partitioning, numaSelectorKey, PartialProviderFilters.noFilter());
	}

	/**
	 * Full Constructor
	 *
	 * @param pluginKey The aggregateProvider plugin's key
	 * @param props the properties
	 * @param partitioning the partitioning
	 * @param numaSelectorKey the NUMA selector key
	 * @param filters the partial provider filters
	 */
	public AggregateProviderDefinition(String pluginKey, Properties props, IPartitioningDescription partitioning, String numaSelectorKey, IPartialProviderDefinition.IPartialProviderFilters filters) {
		super(pluginKey, props);
		this.partitioning = partitioning;
		this.numaSelectorKey = numaSelectorKey;
		this.filters = filters;
	}

	/**
	 * SneakyThrows lets checked exceptions from the clone calls below escape without being
	 * declared.
	 */
	@Override
	@SneakyThrows
	public AggregateProviderDefinition clone() {
		// The inherited clone copies references, so the list is replaced here; otherwise the copy
		// and the original would share one list.
		AggregateProviderDefinition clone = (AggregateProviderDefinition) super.clone();

		if (this.partialProviders !=null) {
			clone.partialProviders =  new ArrayList<>();
			for(IPartialProviderDefinition partialStorage : partialProviders){
				// Each entry is cloned separately, so editing the copy's partial providers leaves
				// the original's untouched.
				clone.partialProviders.add((IPartialProviderDefinition) partialStorage.clone());
			}
		}

		if (this.partitioning != null) {
			clone.partitioning = this.partitioning.clone();
		}

		return clone;
	}

	@Override
	public List<IPartialProviderDefinition> getPartialProviders() {
		return partialProviders;
	}

	public AggregateProviderDefinition setPartialProviders(List<IPartialProviderDefinition> partialProviders) {
		this.partialProviders = partialProviders;
		return this;
	}

	@Override
	public IPartitioningDescription getPartitioningDescription() {
		return this.partitioning;
	}

	public AggregateProviderDefinition setPartitioningDescription(IPartitioningDescription partitioning) {
		this.partitioning = partitioning;
		return this;
	}

	@Override
	public String getNumaNodeSelectorPlugin() {
		return numaSelectorKey;
	}

	public AggregateProviderDefinition setNumaNodeSelectorPlugin(String numaSelectorKey) {
		this.numaSelectorKey = numaSelectorKey;
		return this;
	}

	@Override
	public AggregateProviderDefinition setProperties(Properties properties) {
		return (AggregateProviderDefinition) super.setProperties(properties);
	}

	@Override
	public Integer getRangeSharingLimit() {
		// Returns null when there are no properties or no "rangeSharing" entry; "rangeSharing=500"
		// gives 500, and non-numeric text makes Integer.parseInt throw NumberFormatException.
		if (null != properties) {
			String rangeSharingAsString = properties.getProperty("rangeSharing");

			if (null != rangeSharingAsString) {
				return Integer.parseInt(rangeSharingAsString);
			}
		}

		return null;
	}

	public AggregateProviderDefinition setRangeSharingLimit(Integer rangeSharingLimit) {
		// Clearing a limit that was never set returns early, so no empty Properties object is
		// created just to remove an entry.
		if (null == properties) {
			if (null == rangeSharingLimit) {
				return this;
			}

			properties = new Properties();
		}

		// A non-null limit is stored as text, 500 becoming "500"; null removes the entry so
		// getRangeSharingLimit returns null again.
		if (null != rangeSharingLimit) {
			properties.setProperty("rangeSharing", rangeSharingLimit.toString());
		} else {
			properties.remove("rangeSharing");
		}

		return this;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		super.validate(parameters);

		// Validate each partial provider
		if (partialProviders != null) {
			// For each definition, every other entry in the list is scanned by reference for an
			// equal name, an n-squared check; unnamed definitions are skipped. A duplicate throws
			// IllegalArgumentException rather than DescriptionException, and this happens before
			// that definition's own validate call.
			for (IPartialProviderDefinition def : partialProviders) {
				// avoid duplicate names
				if (def.getName() != null && partialProviders.stream().anyMatch(p -> p != def && def.getName().equals(p.getName()))) {
					throw new IllegalArgumentException("At least two partial providers have the same name: " + def.getName());
				}

				def.validate(parameters);
			}
		}

		if (this.partitioning != null) {
			// The partitioning is not validated.
		}
	}

	@Override
	public IPartialProviderDefinition.IPartialProviderFilters getFilters() {
		return this.filters;
	}

	/**
	 * Filters cannot be set on a non partial aggregate provider.
	 *
	 * @param filters the filters to set
	 * @throws UnsupportedOperationException always
	 */
	public AggregateProviderDefinition setFilters(IPartialProviderDefinition.IPartialProviderFilters filters) {
		// This class always rejects filters, so its filters can only come from a constructor.
		throw new UnsupportedOperationException("Cannot set filters on a non partial aggregate provider");
	}

	@Override
	public int hashCode() {
		// The list adds to the hash with multiplier 23 only when it is non-null; filters are left
		// out, as they are in equals.
		int hashCode = super.hashCode();
		if (partialProviders != null) hashCode = 23 * hashCode + partialProviders.hashCode();
		hashCode = 31 * hashCode + Objects.hashCode(partitioning);
		hashCode = 31 * hashCode + Objects.hashCode(numaSelectorKey);
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		AggregateProviderDefinition other = (AggregateProviderDefinition) obj;
		// Compares the inherited plug-in key and properties directly instead of calling the
		// superclass equals; filters take no part in equality.
		return
				// PluginDefinition attributes
				(pluginKey == null ? other.pluginKey == null : pluginKey.equals(other.pluginKey))
						&&
						(properties == null ? other.properties == null : properties.equals(other.properties)) &&
						// AggregateProviderDefinition attributes
						Objects.equals(numaSelectorKey, other.numaSelectorKey) &&
						(partialProviders == null ? other.partialProviders == null : partialProviders.equals(other.partialProviders)) &&
						Objects.equals(partitioning, other.partitioning);

	}

	@Override
	public String toString() {
		// Only the plug-in key is printed.
		return QfsToStringBuilder.describe(this).append("pluginKey", pluginKey).toString();
	}
}
