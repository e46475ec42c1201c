/*
 * Describes a calculated drillthrough column set as the plugin key of an
 * ICalculatedDrillthroughColumnSet implementation plus optional Properties for it. validate()
 * rejects a null key, then asks the Registry's extended plugin for that interface whether the key
 * is registered. clone() gives the copy its own properties reference through QfsProperties.clone.
 * Equality and hashing depend on pluginKey and properties only.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.QfsProperties;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumnSet;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingCalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.definitions.builder.impl.ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder;
import com.syvirel.fwk.Registry;

import java.util.Properties;
import java.util.function.Function;

/**
 * This class is used to describe an {@link ICalculatedDrillthroughColumnSet}.
 *
 */
public class CalculatedDrillthroughColumnSetDescription implements ICalculatedDrillthroughColumnSetDescription {

	private static final long serialVersionUID = 1160610479726052695L;

	/**
	 * Name of the {@link ICalculatedDrillthroughColumnSet} implementation that will be used to calculate a set of columns
	 */
	protected String pluginKey;

	/** Properties of the described {@link ICalculatedDrillthroughColumnSet}. */
	protected Properties properties;

	/**
	 * Constructor.
	 */
	public CalculatedDrillthroughColumnSetDescription() {
		// Nothing
	}

	/**
	 * Constructor.
	 *
	 * @param pluginKey the {@link ICalculatedDrillthroughColumnSet} plugin
	 */
	public CalculatedDrillthroughColumnSetDescription(String pluginKey) {
		// Delegates with null properties, so none are set until setProperties is called.
		this(pluginKey, null);
	}

	/**
	 * Constructor.
	 *
	 * @param pluginKey  the {@link ICalculatedDrillthroughColumnSet} plugin
	 * @param properties the calculated column set properties
	 */
	public CalculatedDrillthroughColumnSetDescription(
			String pluginKey,
			Properties properties) {
		super();
		this.pluginKey = pluginKey;
		this.properties = properties;
	}

	/**
	 * Creates a new
	 * {@link ICanStartBuildingCalculatedDrillthroughColumnSetDescription.ICalculatedDrillthroughColumnSetDescriptionBuilder}
	 * to build a {@link ICalculatedDrillthroughColumnSetDescription}.
	 *
	 * @return The new builder.
	 */
	public static ICanStartBuildingCalculatedDrillthroughColumnSetDescription.ICalculatedDrillthroughColumnSetDescriptionBuilder<ICalculatedDrillthroughColumnSetDescription> builder() {
		// Function.identity() as the result consumer makes the builder's final result the built
		// description itself, typed as the interface.
		return new ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder<>(Function.identity());
	}

	@Override
	public String getPluginKey() {
		return this.pluginKey;
	}

	@Override
	public void setPluginKey(String pluginKey) {
		this.pluginKey = pluginKey;
	}

	@Override
	public void validate(Object... options) throws DescriptionException {
		// The null check runs first so the registry lookup below never receives a null key.
		if (this.pluginKey == null) {
			throw new DescriptionException("The pluginKey must not be null.");
		}
		if (!Registry.getExtendedPlugin(ICalculatedDrillthroughColumnSet.class).isValid(this.pluginKey)) {
			// The message carries {0} and {1} placeholders and is passed the rejected key and the
			// registry's key set, so the error lists the registered choices.
			throw new DescriptionException("The pluginKey {0} does not define a valid calculated drillthrough column set. Available calculated drillthrough column sets: {1}", this.pluginKey, Registry.getExtendedPlugin(ICalculatedDrillthroughColumnSet.class).keys());
		}
	}

	@Override
	public CalculatedDrillthroughColumnSetDescription clone() {
		try {
			// super.clone copies fields shallowly, so without the next line both objects would
			// share one Properties instance.
			final CalculatedDrillthroughColumnSetDescription d = (CalculatedDrillthroughColumnSetDescription) super.clone();
			d.properties = QfsProperties.clone(this.properties);
			return d;
		} catch (CloneNotSupportedException ex) {
			// Wrapped in an unchecked exception so clone() declares no checked exception.
			throw new IxdaRoRuntimeException(ex);
		}
	}

	@Override
	public CalculatedDrillthroughColumnSetDescription setProperties(Properties properties) {
		// Returns this so calls can be chained; the given Properties is stored as is, not copied.
		this.properties = properties;
		return this;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals, so equal descriptions get equal hash codes; a null
		// field contributes 0.
		result = prime * result + ((pluginKey == null) ? 0 : pluginKey.hashCode());
		result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes rather than using instanceof, so a subclass instance never equals
		// a base instance even with the same fields.
		if (getClass() != obj.getClass())
			return false;
		CalculatedDrillthroughColumnSetDescription other = (CalculatedDrillthroughColumnSetDescription) obj;
		if (pluginKey == null) {
			if (other.pluginKey != null)
				return false;
		} else if (!pluginKey.equals(other.pluginKey))
			return false;
		if (properties == null) {
			if (other.properties != null)
				return false;
		} else if (!properties.equals(other.properties))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ ": ["
				+ "pluginKey=" + this.pluginKey
				+ ", properties=" + this.properties
				+ "]";
	}

}
