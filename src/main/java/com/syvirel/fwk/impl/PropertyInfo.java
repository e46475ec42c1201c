package com.syvirel.fwk.impl;

import com.syvirel.fwk.IPropertyInfo;

import java.io.Serializable;
import java.util.Objects;

/**
 * Basic {@link IPropertyInfo}.
 */
public class PropertyInfo implements IPropertyInfo, Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1862520327962390166L;

	/** The name of the property */
	protected final String name;

	/** The expression of the property */
	protected final String expression;

	/** The plugin key of the property */
	protected final String pluginKey;

	/**
	 * @param name The name of the property
	 * @param expression The expression of the property, may be <code>null</code>
	 * @param pluginKey The plugin key of the property, may be <code>null</code>
	 */
	public PropertyInfo(String name, String expression, String pluginKey) {
		this.name = name;
		this.expression = expression;
		this.pluginKey = pluginKey;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	@Override
	public String getPluginKey() {
		return pluginKey;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, expression, pluginKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof PropertyInfo)) {
			return false;
		}
		final PropertyInfo other = (PropertyInfo) obj;
		return Objects.equals(name, other.name) && Objects.equals(expression, other.expression)
				&& Objects.equals(pluginKey, other.pluginKey);
	}

	@Override
	public String toString() {
		return "PropertyInfo [name=" + name + ", expression=" + expression + ", pluginKey=" + pluginKey + "]";
	}

}
