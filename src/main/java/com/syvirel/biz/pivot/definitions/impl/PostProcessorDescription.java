/*
 * Describes a post-processor measure through a name from the parent description, a plugin key and
 * a Properties table. Two entries of that table, "underlyingMeasures" and
 * "continuousQueryHandlerKeys", have their own accessors, which create the table when it is
 * missing. The constructors copy incoming Properties, but setProperties keeps the caller's table.
 * validate runs the parent's checks first, then checks the key against the registry entry for
 * IPostProcessor, then checks the name. Lombok generates the remaining getters and setters, marked
 * as overrides.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.util.impl.QfsProperties;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IPluginValue;

import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

/**
 * Implementation of {@link IPostProcessorDescription}.
 */
@Getter
@Setter(onMethod_={@Override})
public class PostProcessorDescription extends MeasureMemberDescription implements IPostProcessorDescription {

	private static final long serialVersionUID = 1L;

	// _______________________________________________________
	// Attributes

	/** @see #getPluginKey() */
	protected String pluginKey;

	/** @see #getProperties() */
	protected Properties properties;

	// _______________________________________________________
	// Constructors

	/**
	 * Construct
	 * 
	 * @param name
	 * @param pluginKey
	 * @param properties
	 */
	public PostProcessorDescription(String name, String pluginKey, Properties properties) {
		super(name);
		this.pluginKey = pluginKey;
		// The table is copied so later edits by the caller do not change this description. A null
		// table stays null.
		this.properties = null == properties ? null : (Properties) properties.clone();
	}

	/**
	 * Clone constructor.
	 * 
	 * @param other
	 */
	@SuppressWarnings("deprecation")
	public PostProcessorDescription(IPostProcessorDescription other) {
		super(other);
		this.pluginKey = other.getPluginKey();
		// Copies the other description's table when it has one, so the two descriptions do not
		// share one Properties object.
		this.properties = other.getProperties() == null ? null : (Properties) other.getProperties().clone();
	}

	/**
	 * Default constructor.
	 */
	public PostProcessorDescription() {
		super();
	}

	/** @see com.syvirel.biz.pivot.definitions.IPostProcessorDescription#getUnderlyingMeasures() */
	@Override
	public String getUnderlyingMeasures() {
		// With no table there is no default; null is returned.
		if (this.properties == null) {
			return null;
		} else {
			return this.properties.getProperty("underlyingMeasures");
		}
	}

	@Override
	public String getContinuousQueryHandlers() {
		if (this.properties == null) {
			return null;
		} else {
			return this.properties.getProperty("continuousQueryHandlerKeys");
		}
	}


	/**
	 * @see com.syvirel.biz.pivot.definitions.IPostProcessorDescription#setUnderlyingMeasures(java.lang.String)
	 */
	@Override
	public void setUnderlyingMeasures(String underlyingMeasures) {
		// The table is created on first write. Properties rejects a null value, so passing null
		// throws NullPointerException.
		if (this.properties == null) {
			this.properties = new Properties();
		}
		this.properties.setProperty("underlyingMeasures", underlyingMeasures);
	}

	@Override
	public void setContinuousQueryHandlers(String continuousQueryHandlers) {
		if (this.properties == null) {
			this.properties = new Properties();
		}
		this.properties.setProperty("continuousQueryHandlerKeys", continuousQueryHandlers);
	}

	@Override
	public PostProcessorDescription setProperties(Properties properties){
		// Unlike the constructors, this keeps the given reference, so the caller's later edits
		// show through.
		this.properties = properties;
		return this;
	}

	// JAXB-specific getters/setters
	private Properties getPropertiesJaxb() {
		return properties;
	}
	private void setPropertiesJaxb(Properties properties) {
		// Same merge rule as the other JAXB setters: the first table is adopted, and later ones
		// have their entries copied in, with equal keys overwritten.
		if(this.properties == null) {
			this.properties = properties;
		} else if(properties != null) {
			this.properties.putAll(properties);
		}
	}	

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// Check the name
		super.validate(parameters);

		// Check for Mandatory Attributes
		if (this.pluginKey == null) {
			throw new DescriptionException("There is no pluginKey defined.");
		}

		// Check class : IPostProcessor or IExtendedPostProcessor ?
		Class<?> clazz = IPostProcessor.class;
		if (IExtendedPluginValue.class.isAssignableFrom(clazz)) {
			// Check that the PP plugin key is valid
			if (!Registry.getExtendedPlugin((Class) clazz).isValid(this.pluginKey)) {
				throw new DescriptionException("The value " + this.pluginKey
						+ " is not a valid extended plugin key for the class " + clazz + ".\n Valid pluginKeys: "
						+ Registry.getExtendedPlugin((Class) clazz).keys());
			}
		} else if (IPluginValue.class.isAssignableFrom(clazz)) {
			// Check that the PP plugin key is valid
			if (!Registry.getPlugin((Class) clazz).isValid(this.pluginKey)) {
				throw new DescriptionException("The value " + this.pluginKey
						+ " is not a valid plugin key for the class " + clazz + ".\n Valid pluginKeys: "
						+ Registry.getExtendedPlugin((Class) clazz).keys());
			}

		} else {
			throw new DescriptionException("The class " + clazz + " is not a plugin value.");
		}

		// Check that the post-processor name is not null
		if (this.name == null) {
			throw new DescriptionException("The post-processor name must not be null.");
		}
	}

	@Override
	public PostProcessorDescription clone() {
		final PostProcessorDescription clone = (PostProcessorDescription) super.clone();
		// The properties field of the copy is reassigned from QfsProperties.clone of this
		// instance's table.
		clone.properties = QfsProperties.clone(this.properties);
		return clone;
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Starts from the parent's hash so that the name and other inherited fields count,
		// matching equals, which calls super.equals first.
		result = prime * result + ((pluginKey == null) ? 0 : pluginKey.hashCode());
		result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		return result;
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PostProcessorDescription other = (PostProcessorDescription) obj;
		if (pluginKey == null) {
			if (other.pluginKey != null) {
				return false;
			}
		} else if (!pluginKey.equals(other.pluginKey)) {
			return false;
		}
		if (properties == null) {
			if (other.properties != null) {
				return false;
			}
		} else if (!properties.equals(other.properties)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Properties are left out of the text; only the name and key are shown.
		return QfsToStringBuilder.describe(this)
				.append("name", name)
				.append("pluginKey", pluginKey)
				.toString();
	}

}
