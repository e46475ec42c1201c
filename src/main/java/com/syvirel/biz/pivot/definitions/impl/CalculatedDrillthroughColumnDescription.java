package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.QfsProperties;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingCalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.builder.impl.ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder;
import com.syvirel.fwk.Registry;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.function.Function;

/**
 * This class is used to describe an {@link ICalculatedDrillthroughColumn}.
 */
public class CalculatedDrillthroughColumnDescription implements ICalculatedDrillthroughColumnDescription {

	private static final long serialVersionUID = 177850354350307252L;

	/**
	 * Name of the {@link ICalculatedDrillthroughColumn} implementation that will be used to calculate the described column
	 */
	protected String pluginKey;

	/**
	 * Name given to the calculated column.
	 */
	protected String name;

	/**
	 * Comma-separated names of the columns required to compute this column.
	 */
	protected String underlyingFields;

	/** Properties of the described {@link ICalculatedDrillthroughColumn}. */
	protected Properties properties;

	/**
	 * Constructor.
	 */
	public CalculatedDrillthroughColumnDescription() {
		// Nothing
	}

	/**
	 * Constructor.
	 *
	 * @param pluginKey the {@link ICalculatedDrillthroughColumn} plugin
	 */
	public CalculatedDrillthroughColumnDescription(String pluginKey) {
		// The plugin key doubles as the column name, and there are no underlying fields or
		// properties.
		this(pluginKey, pluginKey, null);
	}

	/**
	 * Constructor.
	 *
	 * @param pluginKey              the {@link ICalculatedDrillthroughColumn} plugin
	 * @param name                   the name given to the calculated column
	 * @param underlyingColumnsNames the columns names required to compute this column
	 */
	public CalculatedDrillthroughColumnDescription(String pluginKey, String name, String underlyingColumnsNames) {
		this(pluginKey, name, underlyingColumnsNames, null);
	}

	/**
	 * Constructor.
	 *
	 * @param pluginKey              the {@link ICalculatedDrillthroughColumn} plugin
	 * @param name                   the name given to the calculated column
	 * @param underlyingColumnsNames the columns names required to compute this column
	 * @param properties             the calculated column properties
	 */
	public CalculatedDrillthroughColumnDescription(
			String pluginKey,
			String name,
			String underlyingColumnsNames,
			Properties properties) {
		super();
		this.pluginKey = pluginKey;
		this.name = name;
		this.underlyingFields = underlyingColumnsNames;
		this.properties = properties;
	}

	/**
	 * Creates a new
	 * {@link ICanStartBuildingCalculatedDrillthroughColumnDescription.ICalculatedDrillthroughColumnDescriptionBuilder}
	 * to build a {@link ICalculatedDrillthroughColumnDescription}.
	 *
	 * @return The new builder.
	 */
	public static ICanStartBuildingCalculatedDrillthroughColumnDescription.ICalculatedDrillthroughColumnDescriptionBuilder<ICalculatedDrillthroughColumnDescription> builder() {
		// With the identity function, the builder returns the built description unchanged.
		return new ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<>(Function.identity());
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
	public String getName() {
		return this.name;
	}

	/**
	 * Sets the name to give to calculated column created from this {@link CalculatedDrillthroughColumnDescription}
	 *
	 * @param name the column name
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getUnderlyingFields() {
		return underlyingFields;
	}

	/**
	 * Sets the database columns required to calculate the calculated column value
	 *
	 * @param underlyingFields the columns required to calculate this calculated column value
	 */
	public void setUnderlyingFields(String underlyingFields) {
		this.underlyingFields = underlyingFields;
	}

	@Override
	public void validate(Object... options) throws DescriptionException {
		// The null check must come before the registry lookup, which is given the key.
		if (this.pluginKey == null) {
			throw new DescriptionException("The pluginKey must not be null.");
		}
		if (!Registry.getExtendedPlugin(ICalculatedDrillthroughColumn.class).isValid(this.pluginKey)) {
			// The {0} and {1} placeholders take the key and the registered keys, so the message
			// lists the valid choices.
			throw new DescriptionException("The pluginKey {0} does not define a valid calculated drillthrough column. Available calculated drillthrough columns: {1}", this.pluginKey, Registry.getExtendedPlugin(ICalculatedDrillthroughColumn.class).keys());
		}
		if (this.name == null) {
			throw new DescriptionException("The calculated column name must not be null.");
		}
	}

	/**
	 * Checks that the dependencies of the provided {@link ICalculatedDrillthroughColumnDescription}
	 * {@code column} does not create a cyclic dependency in the context of the provided {@link ICalculatedDrillthroughColumnDescription}s
	 * {@code map}.
	 *
	 * @param column        Column that will be checked
	 * @param map           Map defining the context for the provided {@link ICalculatedDrillthroughColumnDescription} column
	 * @param nativeFields  List of the native columns for the provided {@link ICalculatedDrillthroughColumnDescription} column
	 * @param dependencies  Columns currently being checked
	 *
	 * @throws IxdaRoRuntimeException - If the provided {@link ICalculatedDrillthroughColumnDescription} {@code column} depends
	 *                                      on a column that has not been specified in the provided {@link ICalculatedDrillthroughColumnDescription}
	 *                                      {@code map} as a native field or calculated column.
	 * @throws IxdaRoRuntimeException - If the provided {@link ICalculatedDrillthroughColumnDescription} {@code column} has a cyclic
	 *                                      dependency.
	 */
	public static void checkDependencies(
			ICalculatedDrillthroughColumnDescription column,
			Map<String, ICalculatedDrillthroughColumnDescription> map,
			List<String> nativeFields,
			Stack<String> dependencies) throws IxdaRoRuntimeException {

		// The stack holds the chain of columns from the first call down to this one. On a normal
		// return it is popped back, so sibling branches do not see each other. After a throw it is
		// left holding the failing path.
		dependencies.push(column.getName());

		String[] underlyingColumns = null;
		// A null or empty field list means the column has no dependencies.
		if (column.getUnderlyingFields() != null && !column.getUnderlyingFields().isEmpty()) {
			// Names are split on commas without trimming. For example, "a, b" yields "a" and " b",
			// and " b" must match a map key or native field exactly.
			underlyingColumns = column.getUnderlyingFields().split(",");
			if (underlyingColumns != null) {
				for (String underlying : underlyingColumns) {
					// A name present in the map is treated as a calculated column, even if a
					// native field has the same name.
					if (map.containsKey(underlying)) {
						// A name already on the stack closes a cycle. For example, with A needing
						// B and B needing A, the stack [A, B] already holds A. A column listing
						// itself is caught the same way.
						if (dependencies.contains(underlying)) {
							throw new IxdaRoRuntimeException(
									"The calculated column " + column.getName() + " with type " + column.getClass().getName()
											+ " has a cyclic dependency");
						}

						// A column reached through several paths, as in a diamond, is checked once
						// per path. It is not flagged, because earlier paths have been popped.
						checkDependencies(map.get(underlying), map, nativeFields, dependencies);
					} else if (!nativeFields.contains(underlying)) {
						throw new IxdaRoRuntimeException(
								"The calculated column " + underlying + " with type " + column.getClass().getName()
										+ " has not been defined");
					}
				}
			}
		}

		dependencies.pop();
	}

	@Override
	public CalculatedDrillthroughColumnDescription clone() {
		try {
			final CalculatedDrillthroughColumnDescription d = (CalculatedDrillthroughColumnDescription) super.clone();
			// The clone gets the result of QfsProperties.clone, in place of the properties
			// reference that super.clone copies over.
			d.properties = QfsProperties.clone(this.properties);
			return d;
		} catch (CloneNotSupportedException ex) {
			throw new IxdaRoRuntimeException(ex);
		}
	}

	@Override
	public CalculatedDrillthroughColumnDescription setProperties(Properties properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	/**
	 * All four fields count here and in equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((pluginKey == null) ? 0 : pluginKey.hashCode());
		result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		result = prime * result + ((underlyingFields == null) ? 0 : underlyingFields.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes keeps a subclass instance from equalling a base instance.
		if (getClass() != obj.getClass())
			return false;
		CalculatedDrillthroughColumnDescription other = (CalculatedDrillthroughColumnDescription) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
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
		if (underlyingFields == null) {
			if (other.underlyingFields != null)
				return false;
		} else if (!underlyingFields.equals(other.underlyingFields))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ ": ["
				+ "pluginKey=" + this.pluginKey
				+ ", name=" + this.name
				+ ", underlyingFields=" + this.underlyingFields
				+ ", properties=" + this.properties
				+ "]";
	}

}
