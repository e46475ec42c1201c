package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IDescription;
import com.syvirel.biz.pivot.definitions.IMdxElementDescription;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Base of the descriptions of MDX elements (calculated members, named sets), kept as a map of
 * properties. The unique name is the property {@code name} and the expression the property
 * {@code expression}.
 */
public abstract class AMdxDescription implements IMdxElementDescription, IDescription, Cloneable {

	private static final long serialVersionUID = 1L;

	/** The property holding the unique name. */
	protected static final String NAME = "name";
	/** The property holding the MDX expression. */
	protected static final String EXPRESSION = "expression";

	/** The properties. */
	protected Map<String, String> properties;

	/**
	 * Creates a description without any property.
	 */
	protected AMdxDescription() {
		this.properties = new HashMap<>();
	}

	/**
	 * Creates a description with a copy of the given properties.
	 *
	 * @param properties the properties
	 */
	protected AMdxDescription(Map<String, String> properties) {
		this.properties = new HashMap<>();
		if (properties != null) {
			properties.forEach(this::setProperty);
		}
	}

	/**
	 * @param value the unique name, not {@code null}
	 */
	public abstract void setUniqueName(String value);

	/**
	 * @param value the expression, not {@code null}
	 */
	public abstract void setExpression(String value);

	/**
	 * Sets a property. A {@code null} value removes it, but the unique name and the expression go
	 * through their setters, which refuse {@code null}.
	 *
	 * @param key the property
	 * @param value the value
	 */
	public void setProperty(String key, String value) {
		if (value == null) {
			if (NAME.equals(key)) {
				setUniqueName(null);
			} else if (EXPRESSION.equals(key)) {
				setExpression(null);
			} else {
				properties.remove(key);
			}
		} else {
			properties.put(key, value);
		}
	}

	/**
	 * @return a copy of this description, with its own properties
	 */
	@Override
	public AMdxDescription clone() {
		try {
			final AMdxDescription clone = (AMdxDescription) super.clone();
			clone.properties = new HashMap<>(properties);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int hashCode() {
		return properties.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return Objects.equals(properties, ((AMdxDescription) obj).properties);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + properties;
	}

}
