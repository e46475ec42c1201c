package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IDescriptionWithImports;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Base of the descriptions holding a list of values, to which other values can be
 * {@link #addValues(Collection) imported}.
 *
 * @param <T> the type of the values
 */
public abstract class ADescriptionWithImports<T> implements IDescriptionWithImports<T> {

	private static final long serialVersionUID = 1L;

	/** The values. */
	protected List<T> values = new ArrayList<>();

	@Override
	public List<T> getValues() {
		return values;
	}

	/**
	 * @param values the values, stored as given
	 */
	public void setValues(List<T> values) {
		this.values = values;
	}

	/**
	 * Adds values after the current ones.
	 */
	@Override
	public void addValues(Collection<? extends T> values) {
		if (values == null || values.isEmpty()) {
			return;
		}
		if (this.values == null) {
			this.values = new ArrayList<>(values);
		} else {
			this.values.addAll(values);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(values);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return Objects.equals(values, ((ADescriptionWithImports<?>) obj).values);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + String.valueOf(values);
	}

}
