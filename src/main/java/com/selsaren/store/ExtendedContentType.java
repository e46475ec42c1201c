package com.selsaren.store;

/**
 * The content type of a field type, telling scalars from arrays: {@link Types#getContentType(int)}
 * combined with {@link Types#isArray(int)}.
 */
public enum ExtendedContentType {

	/** boolean values */
	BOOLEAN(Types.CONTENT_BOOLEAN, false),
	/** int values */
	INTEGER(Types.CONTENT_INT, false),
	/** long values */
	LONG(Types.CONTENT_LONG, false),
	/** float values */
	FLOAT(Types.CONTENT_FLOAT, false),
	/** double values */
	DOUBLE(Types.CONTENT_DOUBLE, false),
	/** object values */
	OBJECT(Types.CONTENT_OBJECT, false),
	/** String values */
	STRING(Types.CONTENT_STRING, false),
	/** arrays of booleans */
	BOOLEAN_ARRAY(Types.CONTENT_BOOLEAN, true),
	/** arrays of ints */
	INTEGER_ARRAY(Types.CONTENT_INT, true),
	/** arrays of longs */
	LONG_ARRAY(Types.CONTENT_LONG, true),
	/** arrays of floats */
	FLOAT_ARRAY(Types.CONTENT_FLOAT, true),
	/** arrays of doubles */
	DOUBLE_ARRAY(Types.CONTENT_DOUBLE, true),
	/** arrays of objects */
	OBJECT_ARRAY(Types.CONTENT_OBJECT, true),
	/** arrays of Strings */
	STRING_ARRAY(Types.CONTENT_STRING, true);

	/** The content type, one of the {@code Types.CONTENT_*} constants */
	private final int contentType;

	/** Whether this is an array content type */
	private final boolean array;

	ExtendedContentType(final int contentType, final boolean array) {
		this.contentType = contentType;
		this.array = array;
	}

	/**
	 * Gives the extended content type of a type.
	 *
	 * @param type a type built by {@link Types}
	 * @return its extended content type
	 * @throws IllegalArgumentException if the content type of the type is unknown
	 */
	public static ExtendedContentType fromType(final int type) {
		final int content = Types.getContentType(type);
		final boolean isArray = Types.isArray(type);
		for (final ExtendedContentType value : values()) {
			if (value.contentType == content && value.array == isArray) {
				return value;
			}
		}
		throw new IllegalArgumentException("Unknown content type for type " + Types.toString(type));
	}

	/**
	 * @return whether this is the content type of arrays
	 */
	public boolean isArray() {
		return this.array;
	}

	/**
	 * @return the content type of the elements of this array content type, or this content type
	 *         itself if it is not an array
	 */
	public ExtendedContentType resolveArrayInnerType() {
		if (!this.array) {
			return this;
		}
		for (final ExtendedContentType value : values()) {
			if (!value.array && value.contentType == this.contentType) {
				return value;
			}
		}
		throw new IllegalStateException("No scalar content type for " + this);
	}

}
