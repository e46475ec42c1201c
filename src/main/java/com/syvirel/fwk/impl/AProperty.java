package com.syvirel.fwk.impl;

import com.syvirel.fwk.IProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Base of the properties: holds the name and the expression of the property.
 */
public abstract class AProperty implements IProperty, Serializable, Cloneable {

	/** Serial version UID */
	private static final long serialVersionUID = -1052802524779452581L;

	/** The name of the property */
	protected final String name;

	/** The expression of the property */
	protected final String expression;

	/**
	 * @param name The name of the property
	 * @param expression The expression of the property
	 */
	protected AProperty(String name, String expression) {
		this.name = name;
		this.expression = expression;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	/**
	 * By default, a property is its own chain.
	 */
	@Override
	public List<? extends IProperty> getPropertyChain() {
		return Collections.singletonList(this);
	}

	@Override
	public AProperty clone() {
		try {
			return (AProperty) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), name, expression);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		final AProperty other = (AProperty) obj;
		return Objects.equals(name, other.name) && Objects.equals(expression, other.expression);
	}

	@Override
	public String toString() {
		return name + "[" + expression + "]";
	}

}
