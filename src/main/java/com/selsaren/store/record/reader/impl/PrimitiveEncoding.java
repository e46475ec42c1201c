package com.selsaren.store.record.reader.impl;

/**
 * The encoding of the primitive values read from records, consistent with the boxed values: the hash
 * code of a primitive is the hash code of its boxed value.
 */
public class PrimitiveEncoding {

	private PrimitiveEncoding() {
		// static methods only
	}

	/**
	 * @param value an int
	 * @return its hash code, the one of the boxed {@link Integer}
	 */
	public static int hashCode(final int value) {
		return Integer.hashCode(value);
	}

}
