package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.ordering.IComparator;

/**
 * Base of the comparators in the reverse order of another comparator.
 */
public abstract class AReverseComparator implements IComparator<Object> {

	/** Serial Version UID */
	private static final long serialVersionUID = -5217962040893302290L;

	/** The reversed comparator */
	protected final IComparator<Object> underlying;

	/**
	 * @param underlying The reversed comparator
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected AReverseComparator(IComparator<?> underlying) {
		this.underlying = (IComparator) underlying;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return underlying.compare(o2, o1);
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass();
	}

}
