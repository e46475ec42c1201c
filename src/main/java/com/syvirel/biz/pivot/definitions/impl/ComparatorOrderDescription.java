package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IComparatorOrderDescription;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Default {@link IComparatorOrderDescription}: a named list of values given to a comparator, such
 * as the members it puts first.
 */
public class ComparatorOrderDescription implements IComparatorOrderDescription {

	private static final long serialVersionUID = 1L;

	/** The name of the order. */
	protected String name;
	/** The ordered values. */
	protected List<?> value;

	/**
	 * Creates an empty description.
	 */
	public ComparatorOrderDescription() {
	}

	/**
	 * @param name the name of the order
	 * @param value the ordered values
	 */
	public ComparatorOrderDescription(String name, List<?> value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public List<?> getValue() {
		return value;
	}

	@Override
	public void setValue(List<?> value) {
		this.value = value;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		if (name == null) {
			throw new DescriptionException("The name of a comparator order must not be null.");
		}
	}

	/**
	 * @return a copy with its own list of values
	 */
	@Override
	public IComparatorOrderDescription clone() {
		return new ComparatorOrderDescription(name, value == null ? null : new ArrayList<>(value));
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ComparatorOrderDescription)) {
			return false;
		}
		final ComparatorOrderDescription other = (ComparatorOrderDescription) obj;
		return Objects.equals(name, other.name) && Objects.equals(value, other.value);
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}

}
