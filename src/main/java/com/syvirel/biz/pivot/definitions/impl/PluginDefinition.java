/*
 * Holds a plugin key and an optional Properties table, and checks the key against the plugin
 * registry for the class passed as the first validate parameter. equals and hashCode cover both
 * fields, while toString shows only the key. clone gives the copy its own Properties table, so a
 * put on one instance does not show in the other. The JAXB setter merges incoming properties into
 * any table already present instead of replacing it.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IPluginDefinition;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IPluginValue;

import java.util.Properties;

/**
 * Implementation of {@link IPluginDefinition}
 * 
 *
 */
public class PluginDefinition implements IPluginDefinition {

	/**
	 * Default serial version UID.
	 */
	protected static final long serialVersionUID = -322894626915080460L;

	/* ATTRIBUTES */
	/**
	 * @see #getPluginKey() 
	 */
	protected String pluginKey;
	/**
	 * @see #getProperties()
	 */
	protected Properties properties;
	
	/* CONSTRUCTORS */
	/**
	 * Create a plugin definition.
	 */
	public PluginDefinition() {
		// Nothing to do.
	}
	
	/**
	 * Properties stays null here, so getProperties returns null until a table is set.
	 */
	public PluginDefinition(String pluginKey) {
		super();
		this.pluginKey = pluginKey;
	}

	public PluginDefinition(String pluginKey, Properties properties) {
		super();
		this.pluginKey = pluginKey;
		this.properties = properties;
	}
	
	/**
	 * @see com.syvirel.biz.pivot.definitions.IPluginDefinition#getPluginKey()
	 */
	@Override
	public String getPluginKey() {
		return pluginKey;
	}

	/**
	 * @see com.syvirel.biz.pivot.definitions.IPluginDefinition#setPluginKey(String)
	 */
	@Override
	public void setPluginKey(String pluginKey) {
		this.pluginKey = pluginKey;
	}

	/**
	 * @see com.syvirel.biz.pivot.definitions.IPluginDefinition#getProperties()
	 */
	@Override
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @see com.syvirel.biz.pivot.definitions.IPluginDefinition#setProperties(Properties)
	 */
	@Override
	public PluginDefinition setProperties(Properties properties) {
		this.properties = properties;
		return this;
	}
	
	// JAXB-specific getters/setters
	private Properties getPropertiesJaxb() {
		return properties;
	}
	private void setPropertiesJaxb(Properties properties) {
		// The first call adopts the given table itself, and later calls copy its entries in. For
		// example, an existing table {a=1} merged with {a=2, b=3} becomes {a=2, b=3}. A null
		// argument is ignored once a table exists.
		if(this.properties == null) {
			this.properties = properties;
		} else if(properties != null) {
			this.properties.putAll(properties);
		}
	}	
	
	@Override
	public IPluginDefinition clone() {
		try {
			// The shallow copy would share the Properties table, so it is cloned separately. A
			// null table stays null on the copy.
			final PluginDefinition clone = (PluginDefinition) super.clone();
			if(this.properties != null) {
				clone.properties = (Properties) this.properties.clone();
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	@Override
	public String toString() {
		// Only the key is shown, and this may return null when no key is set.
		return this.pluginKey;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the key and then the properties into the hash, with null counting as 0, in step
		// with the fields equals compares.
		result = (prime * result) + ((this.pluginKey == null) ? 0 : this.pluginKey.hashCode());
		result = (prime * result) + ((this.properties == null) ? 0 : this.properties.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		// Exact class comparison means an instance of a subclass is never equal to a plain
		// PluginDefinition.
		if(this.getClass() != obj.getClass()) {
			return false;
		}
		final PluginDefinition other = (PluginDefinition) obj;
		if(this.pluginKey == null) {
			if(other.pluginKey != null) {
				return false;
			}
		} else if(!this.pluginKey.equals(other.pluginKey)) {
			return false;
		}
		if(this.properties == null) {
			if(other.properties != null) {
				return false;
			}
		} else if(!this.properties.equals(other.properties)) {
			return false;
		}
		return true;
	}

	/**
	 * @see com.syvirel.biz.pivot.definitions.IDescription#validate(Object...)
	 */
	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// Check for Mandatory Attributes
		if(pluginKey == null) {
			// A missing key fails with a runtime exception rather than DescriptionException.
			throw new IxdaRoRuntimeException("There is no pluginKey defined.");
		}
		
		// Check class : IPluginValue or IExtendedPluginValue ?
		Class<?> clazz = (Class<?>) parameters[0];
		// The extended registry is tried first, so a class assignable to both interfaces is
		// checked only against the extended plugin keys.
		if(IExtendedPluginValue.class.isAssignableFrom(clazz)) {
			// Check that the plugin key is valid
			if(!Registry.getExtendedPlugin((Class) clazz).isValid(this.pluginKey)) {
				throw new DescriptionException(
						"The value " + this.pluginKey + " is not a valid extended plugin key for the class " + clazz + ".\n Valid pluginKeys: " + Registry.getExtendedPlugin((Class) clazz).keys());
			}
		} else if(IPluginValue.class.isAssignableFrom(clazz)) {
			// Check that the plugin key is valid
			if(!Registry.getPlugin((Class) clazz).isValid(this.pluginKey)) {
				throw new DescriptionException(
						"The value " + this.pluginKey + " is not a valid plugin key for the class " + clazz + ".\n Valid pluginKeys: " + Registry.getPlugin((Class) clazz).keys());
			}

		} else {
			// Classes that are neither kind of plugin value are rejected outright.
			throw new DescriptionException(
					"The class " + clazz + " is not a plugin value.");
		}
	}

}
