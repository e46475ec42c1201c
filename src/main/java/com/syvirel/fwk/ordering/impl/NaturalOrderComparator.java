package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.INaturalOrderComparator;

import java.util.Objects;

/**
 * Compares in natural order objects implementing {@link Comparable}. Those who do not implement
 * {@link Comparable} are used to instanciate a new {@link String} that will be compared.
 * 
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = NaturalOrderComparator.type)
public class NaturalOrderComparator implements INaturalOrderComparator<Object> {

	/** Serial Version UID */
	private static final long serialVersionUID = -8701584526474543342L;

	/** Type */
	public static final String type = "NaturalOrder";
	
	@Override
	public String getType() {
		return type;
	}
	
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public int compare(Object o1, Object o2) {
		if (o1 == o2) { // same object
			return 0;
		} else if (o1 == null) { // o1 < a value
			return -1;
		} else if (o2 == null) { // a value > o2
			return 1;
		} else { // two distinct, non null objects
			Class<?> c1 = o1.getClass();
			Class<?> c2 = o2.getClass();
			
			if(c1 == c2) {
				if (o1 instanceof Comparable) {
					Comparable castedComparable1 = (Comparable)o1;
					return castedComparable1.compareTo(o2);
				} else {
					return Objects.toString(o1).compareTo(Objects.toString(o2));
				}
			} else if (o1 instanceof Number && o2 instanceof Number) {
				return compareNumbers((Number) o1, (Number) o2);
			} else {
				return c1.getName().compareTo(c2.getName());
			}
		}
	}

	protected int compareNumbers(Number o1, Number o2) {
		// Integer against Long compares as long to keep full precision. Every other mixed pair
		// goes through double, so Long 9007199254740993 and Double 9007199254740992.0 compare as
		// equal.
		if ((o1 instanceof Integer && o2 instanceof Long) || (o2 instanceof Integer && o1 instanceof Long)) {
			long v1 = o1.longValue();
			long v2 = o2.longValue();
			return Long.compare(v1, v2);
		} else {
			double v1 = o1.doubleValue();
			double v2 = o2.doubleValue();
			return Double.compare(v1, v2);
		}
	}

	@Override
	public int hashCode() {
		// The comparator holds no state, so all instances are equal. The exact class check keeps
		// subclasses out of that equality.
		return NaturalOrderComparator.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == NaturalOrderComparator.class;
	}

}
