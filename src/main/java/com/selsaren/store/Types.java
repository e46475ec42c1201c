/*
 * Packs a column data type into one int. Bits 16 to 18 hold the dictionary, nullable and
 * empty-string attributes, bits 8 and 9 hold the array and primitive flags, bits 12 to 15 hold the
 * content type, and the low byte holds the physical storage type. createType sets the attribute
 * and content bits, then addPhysicalType derives the low byte from them. The is/get accessors and
 * the class and string helpers read those fields back. validateValueType checks a value against a
 * type through isConsistent, and the nested builder collects flags with defaults before delegating
 * to createType.
 */
package com.selsaren.store;

import com.selsaren.vector.IVector;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;

public class Types {
	/**
	 * Each zone is a multiplier: a field value times its zone lands at that zone's bit offset, so
	 * a content code times ZONE_JAVATYPE moves from the low byte up into bits 12 to 15.
	 */
	private static final int ZONE_ATTRIBUTES = (0x1 << 16);
	private static final int ZONE_JAVATYPE = (0x1 << 8);
	private static final int ZONE_PHYSICAL = (0x1 << 0);

	/**
	 * Selects the low byte, the physical storage type that getPhysicalType reads.
	 */
	private static final int MASK_ZONE = 0x000000FF;
	// Attribute masks
	private static final int MASK_DICTIONARY = ZONE_ATTRIBUTES;
	private static final int MASK_NULLABLE = (ZONE_ATTRIBUTES << 1);
	private static final int MASK_EMPTY = (ZONE_ATTRIBUTES << 2);
	// Unpacked type masks
	private static final int MASK_ARRAY = ZONE_JAVATYPE;
	private static final int MASK_PRIMITIVE = (ZONE_JAVATYPE << 1);
	// Content type bits of the type.
	private static final int MASK_CONTENT = 0x0000F000;

	/**
	 * Content codes keep their low nibble zero, so once shifted by ZONE_JAVATYPE they sit in bits
	 * 12 to 15 and never touch the array and primitive bits at 8 and 9. The same codes double as
	 * physical codes in the low byte, and since boolean is 0, clear content bits decode as
	 * boolean.
	 */
	public static final int CONTENT_BOOLEAN = 0x00 * ZONE_PHYSICAL;
	public static final int CONTENT_INT = 0x30 * ZONE_PHYSICAL;
	public static final int CONTENT_LONG = 0x40 * ZONE_PHYSICAL;
	public static final int CONTENT_FLOAT = 0x50 * ZONE_PHYSICAL;
	public static final int CONTENT_DOUBLE = 0x60 * ZONE_PHYSICAL;
	public static final int CONTENT_OBJECT = 0x80 * ZONE_PHYSICAL;
	public static final int CONTENT_STRING = 0x90 * ZONE_PHYSICAL;

	public static final int PHYSICAL_BOOLEAN = CONTENT_BOOLEAN;
	public static final int PHYSICAL_INT = CONTENT_INT;
	public static final int PHYSICAL_LONG = CONTENT_LONG;
	public static final int PHYSICAL_FLOAT = CONTENT_FLOAT;
	public static final int PHYSICAL_DOUBLE = CONTENT_DOUBLE;
	public static final int PHYSICAL_OBJECT = CONTENT_OBJECT;
	public static final int PHYSICAL_STRING = CONTENT_STRING;

	/**
	 * Fills the low byte by OR, so the caller must pass a type whose low byte is still zero, as
	 * createType does. Arrays store as object, dictionary types store int codes whatever their
	 * content, and primitives store their own primitive. A primitive flag on object or string
	 * content throws. Other non-primitive types store as string for string content and as object
	 * otherwise, so a boxed Integer gets PHYSICAL_OBJECT.
	 */
	public static int addPhysicalType(final int type) {
		if (isArray(type)) {
			return type | PHYSICAL_OBJECT;
		} else if (isPrimitive(type) || isDictionary(type)) {
			// Dictionary is tested before the content switch, so a dictionary type gets
			// PHYSICAL_INT even with string or object content and never throws here.
			if (isDictionary(type)) { // Integers
				return type | PHYSICAL_INT;
			}
			switch (getContentType(type)) {
				case CONTENT_BOOLEAN:
					return type | PHYSICAL_BOOLEAN;
				case CONTENT_INT:
					return type | PHYSICAL_INT;
				case CONTENT_LONG:
					return type | PHYSICAL_LONG;
				case CONTENT_FLOAT:
					return type | PHYSICAL_FLOAT;
				case CONTENT_DOUBLE:
					return type | PHYSICAL_DOUBLE;
				default:
					throw new IllegalArgumentException("Unrecognized type: " + type);
			}
		} else {
			if (getContentType(type) == CONTENT_STRING) {
				return type | PHYSICAL_STRING;
			}
			return type | PHYSICAL_OBJECT;
		}
	}

	/**
	 * Sets each attribute and flag bit, places the content code in bits 12 to 15, then lets
	 * addPhysicalType fill the low byte. Example for primitive int with nothing else: 0x200 for
	 * primitive, plus 0x30 * 0x100 = 0x3000, plus physical 0x30, giving 0x3230, the value of
	 * TYPE_INT.
	 */
	public static int createType(final int contentType,
								 final boolean dictionary,
								 final boolean nullable,
								 final boolean canBeEmptyString,
								 final boolean array,
								 final boolean primitive) {
		var type = 0;

		if (dictionary) {
			type |= MASK_DICTIONARY;
		}
		if (nullable) {
			type |= MASK_NULLABLE;
		}
		// The empty-string flag is kept only for scalar string or object content; in every other
		// combination it is dropped, so an int or array type passed canBeEmptyString true still
		// has it clear.
		if (canBeEmptyString && !array && (contentType == CONTENT_STRING || contentType == CONTENT_OBJECT)) {
			type |= MASK_EMPTY;
		}
		if (array) {
			type |= MASK_ARRAY;
		}
		if (primitive) {
			type |= MASK_PRIMITIVE;
		}
		type |= (contentType * ZONE_JAVATYPE);
		type = addPhysicalType(type);

		return type;
	}

	/**
	 * The masks and codes these constants use are compile-time constants, but fields built with
	 * setNullable or setNonNullable read an earlier TYPE_ field, so each must stay below its
	 * source or it would read 0. TYPE_OBJECT is nullable 0x20000 + empty 0x40000 + content 0x8000
	 * + physical 0x80 = 0x68080.
	 */
	public static final int TYPE_OBJECT = createType(
			CONTENT_OBJECT, false, true, true, false, false);
	public static final int TYPE_STRING = createType(
			CONTENT_STRING, false, false, true, false, false);
	/**
	 * TYPE_STRING is 0x49090 (empty flag, string content, physical string); adding the nullable
	 * bit gives 0x69090.
	 */
	public static final int TYPE_STRING_NULLABLE = setNullable(TYPE_STRING);
	public static final int TYPE_BOOLEAN = createType(
			CONTENT_BOOLEAN, false, false, false, false, true);
	public static final int TYPE_INT = createType(
			CONTENT_INT, false, false, false, false, true);
	public static final int TYPE_LONG = createType(
			CONTENT_LONG, false, false, false, false, true);
	public static final int TYPE_FLOAT = createType(
			CONTENT_FLOAT, false, false, false, false, true);
	public static final int TYPE_DOUBLE = createType(
			CONTENT_DOUBLE, false, false, false, false, true);
	public static final int TYPE_BOOLEAN_NULLABLE = createType(
			CONTENT_BOOLEAN, false, true, false, false, true);
	public static final int TYPE_INT_NULLABLE = createType(
			CONTENT_INT, false, true, false, false, true);
	public static final int TYPE_LONG_NULLABLE = createType(
			CONTENT_LONG, false, true, false, false, true);
	public static final int TYPE_FLOAT_NULLABLE = createType(
			CONTENT_FLOAT, false, true, false, false, true);
	public static final int TYPE_DOUBLE_NULLABLE = setNullable(TYPE_DOUBLE);
	public static final int TYPE_OBJECT_NOT_NULLABLE = setNonNullable(TYPE_OBJECT);

	/**
	 * Dictionary types here carry no primitive flag and take PHYSICAL_INT: TYPE_INT_DIC is 0x10000
	 * + 0x3000 + 0x30 = 0x13030, and TYPE_DIC is 0x18030.
	 */
	public static final int TYPE_DIC = createType(
			CONTENT_OBJECT, true, false, false, false, false);
	public static final int TYPE_DIC_NULLABLE = createType(
			CONTENT_OBJECT, true, true, false, false, false);
	public static final int TYPE_INT_DIC = createType(
			CONTENT_INT, true, false, false, false, false);
	public static final int TYPE_LONG_DIC = createType(
			CONTENT_LONG, true, false, false, false, false);
	public static final int TYPE_STRING_DIC = createType(
			CONTENT_STRING, true, false, false, false, false);

	/**
	 * Array types store as PHYSICAL_OBJECT whatever their element: TYPE_DOUBLE_ARRAY is nullable
	 * 0x20000 + array 0x100 + content 0x6000 + physical 0x80 = 0x26180.
	 */
	public static final int TYPE_TUPLE = createType(
			CONTENT_OBJECT, false, true, false, true, false);
	public static final int TYPE_DOUBLE_ARRAY = createType(
			CONTENT_DOUBLE, false, true, false, true, false);
	public static final int TYPE_FLOAT_ARRAY = createType(
			CONTENT_FLOAT, false, true, false, true, false);
	public static final int TYPE_LONG_ARRAY = createType(
			CONTENT_LONG, false, true, false, true, false);
	public static final int TYPE_INT_ARRAY = createType(
			CONTENT_INT, false, true, false, true, false);
	public static final int TYPE_STRING_ARRAY = createType(
			CONTENT_STRING, false, true, false, true, false);
	public static final int TYPE_OBJECT_ARRAY = createType(
			CONTENT_OBJECT, false, true, false, true, false);
	public static final int TYPE_BOOLEAN_ARRAY = createType(
			CONTENT_BOOLEAN, false, true, false, true, false);

	/**
	 * Masks bits 12 to 15 and divides by the zone to recover the CONTENT_ code; for 0x3230 that is
	 * 0x3000 / 0x100 = 0x30, CONTENT_INT.
	 */
	public static final int getContentType(final int type) {
		return ((type & MASK_CONTENT) / ZONE_JAVATYPE);
	}

	public static final int getPhysicalType(final int type) {
		return (type & MASK_ZONE);
	}

	public static final boolean isPrimitive(final int type) {
		return (type & MASK_PRIMITIVE) != 0;
	}

	public static final boolean isNullable(final int type) {
		return (type & MASK_NULLABLE) != 0;
	}

	public static final boolean supportEmptyString(final int type) {
		return (type & MASK_EMPTY) != 0;
	}

	public static final boolean isArray(final int type) {
		return (type & MASK_ARRAY) != 0;
	}

	/**
	 * True only for non-dictionary arrays of int, long, float or double; boolean, string and
	 * object arrays are excluded.
	 */
	public static boolean isOffHeapVector(final int type) {
		return isArray(type)
				&& !isDictionary(type)
				&& (getContentType(type) == CONTENT_DOUBLE
				|| getContentType(type) == CONTENT_FLOAT
				|| getContentType(type) == CONTENT_LONG
				|| getContentType(type) == CONTENT_INT);
	}

	/**
	 * Boxed numeric types fail because their primitive bit is clear, and so does TYPE_INT_DIC,
	 * which is built without it.
	 */
	public static boolean isNumericalType(final int type) {
		return isPrimitive(type) && getContentType(type) != CONTENT_BOOLEAN;
	}

	public static final boolean isDictionary(final int type) {
		return (type & MASK_DICTIONARY) != 0;
	}

	/**
	 * Rebuilds without the dictionary bit, which recomputes the physical byte from the content
	 * instead of keeping PHYSICAL_INT. Object and string content force the primitive flag off so
	 * addPhysicalType cannot throw. Example: TYPE_INT_DIC 0x13030 becomes non-primitive int
	 * content with physical object, 0x3080, whose class is Integer.
	 */
	public static final int undictionarize(final int type) {
		final boolean primitive;

		switch (getContentType(type)) {
			case CONTENT_OBJECT:
			case CONTENT_STRING:
				primitive = false;
				break;
			default:
				primitive = isPrimitive(type);
		}

		return createType(getContentType(type),
				false,
				isNullable(type),
				supportEmptyString(type),
				isArray(type),
				primitive);
	}

	/**
	 * Rebuilds with the dictionary bit, so a non-array type gets PHYSICAL_INT for any content.
	 * dictionarize(TYPE_STRING) gives 0x40000 + 0x10000 + 0x9000 + 0x30 = 0x59030, still String by
	 * getTypeClass but four bytes by getLength.
	 */
	public static final int dictionarize(final int type) {
		return createType(getContentType(type),
				true,
				isNullable(type),
				supportEmptyString(type),
				isArray(type),
				isPrimitive(type));
	}

	/**
	 * Changes only the nullable bit and keeps the physical byte, since nullability does not affect
	 * how addPhysicalType picks storage.
	 */
	public static final int setNullable(final int type) {
		return (type | MASK_NULLABLE);
	}

	public static final int setNonNullable(final int type) {
		return (type & (~MASK_NULLABLE));
	}

	/**
	 * @return true if it is stored as a primitive java type.
	 */
	public static final boolean storedAsPrimitive(final int type) {
		// Dictionary types count as primitive storage because their physical byte is PHYSICAL_INT,
		// while arrays do not, being PHYSICAL_OBJECT.
		return getPhysicalType(type) != PHYSICAL_OBJECT
				&& getPhysicalType(type) != PHYSICAL_STRING;
	}

	/**
	 * @param type the type to check
	 * @return the byte length of one element of the given type
	 * or -1 if the type is not a fixed size one
	 */
	public static final int getLength(final int type) {
		// Driven by the physical byte, not the content, so dictionary types report Integer.BYTES
		// and arrays report -1.
		switch (getPhysicalType(type)) {
			case PHYSICAL_DOUBLE:
				return Double.BYTES;
			case PHYSICAL_LONG:
				return Long.BYTES;
			case PHYSICAL_INT:
				return Integer.BYTES;
			case PHYSICAL_FLOAT:
				return Float.BYTES;
			case PHYSICAL_BOOLEAN:
				return 1;
			case PHYSICAL_OBJECT:
			case PHYSICAL_STRING:
			default:
				return -1;
		}
	}

	/**
	 * @see #getDetailTypeString(int) for details with nullable/dictionary attributes
	 * Do not change this method without also changing {@link #getTypeClass(int)}
	 */
	public static final String getTypeString(final int type) {
		// getSimpleName yields names such as "int", "Integer" or "String[]", which
		// getContentTypeString and toString build on.
		return getTypeClass(type).getSimpleName();
	}

	public static final String getDetailTypeString(final int type) {
		final var isDictionary = isDictionary(type);
		final var isNullable = isNullable(type);
		final var baseType = getTypeString(type);
		var detailType = baseType;
		if (isNullable) {
			detailType = "nullable " + detailType;
		}
		if (isDictionary) {
			detailType = "dictionarized(" + detailType + ")";
		}
		return detailType;
	}

	public static final String getContentTypeString(final int type) {
		final var string = getTypeString(type);
		if (isArray(type)) {
			// The simple name of an array class ends in "[]", so removing two characters leaves
			// the element name, e.g. "double[]" becomes "double".
			return string.substring(0, string.length() - "[]".length());
		}
		return string;
	}

	/**
	 * Uses only the content and the array and primitive flags; dictionary and nullable bits are
	 * ignored, so a dictionarized string maps to String.class. Arrays of numeric or boolean
	 * content map to primitive arrays regardless of the primitive flag.
	 */
	public static final Class<?> getTypeClass(final int type) {
		final var contentType = getContentType(type);

		if (isArray(type)) {
			switch (contentType) {
				case CONTENT_BOOLEAN:
					return boolean[].class;
				case CONTENT_INT:
					return int[].class;
				case CONTENT_LONG:
					return long[].class;
				case CONTENT_FLOAT:
					return float[].class;
				case CONTENT_DOUBLE:
					return double[].class;
				case CONTENT_OBJECT:
					return Object[].class;
				case CONTENT_STRING:
					return String[].class;
				default:
					throw new IllegalArgumentException("Unknown content type: " + contentType + ".");

			}
		} else {
			switch (contentType) {
				case CONTENT_BOOLEAN:
					return isPrimitive(type) ? boolean.class : Boolean.class;
				case CONTENT_INT:
					return isPrimitive(type) ? int.class : Integer.class;
				case CONTENT_LONG:
					return isPrimitive(type) ? long.class : Long.class;
				case CONTENT_FLOAT:
					return isPrimitive(type) ? float.class : Float.class;
				case CONTENT_DOUBLE:
					return isPrimitive(type) ? double.class : Double.class;
				case CONTENT_OBJECT:
					return Object.class;
				case CONTENT_STRING:
					return String.class;
				default:
					throw new IllegalArgumentException("Unknown content type: " + contentType + ".");
			}
		}
	}

	/**
	 * TYPE_STRING_NULLABLE gives "Nullable String", TYPE_INT_DIC gives "Dictionary<Integer>", and
	 * TYPE_DOUBLE_ARRAY gives "Nullable double[]", because the content string drops the "[]" that
	 * is then added back.
	 */
	public static String toString(int type) {
		final var content = getContentTypeString(type);
		final var array = isArray(type) ? "[]" : "";
		final var nullable =  isNullable(type) ? "Nullable " : "";

		if(isDictionary(type)) {
			return nullable + "Dictionary<" + content + array + ">";
		}

		return nullable + content + array;
	}

	/**
	 * Writes one "index: type" line per entry, separated by newlines; a null or empty array yields
	 * an empty string.
	 */
	public static String toString(int[] types) {
		var sBuilder = new StringBuilder();

		if(types != null) {
			for(var i = 0; i < types.length; i++) {
				if(i > 0) {
					sBuilder.append('\n');
				}

				sBuilder.append(i).append(": ").append(toString(types[i]));
			}
		}

		return sBuilder.toString();
	}

	/**
	 * Clearing the primitive flag through createType also recomputes the physical byte: TYPE_INT
	 * 0x3230 becomes 0x3080, stored as object. Non-primitive types come back unchanged.
	 */
	public static int boxedType(final int type) {
		if (isPrimitive(type)) {
			return createType(getContentType(type),
					isDictionary(type),
					isNullable(type),
					supportEmptyString(type),
					isArray(type),
					false);
		}
		return type;
	}

	/**
	 * value must be non-null, since every path calls value.getClass() first. Array types accept a
	 * Java array whose component class passes isConsistent in primitive mode, or an IVector with
	 * the same content code; anything else throws. Scalar types check the value's class in boxed
	 * mode, so an Integer passes for an int type. Messages print the raw int type.
	 */
	public static void validateValueType(final String errorMessagePrefix,
										 final String valueRole,
										 final Object value,
										 final int type)
			throws ConfigurationException {
		if (Types.isArray(type)) {
			if (value.getClass().isArray()) {
				final var valueComponentType = value.getClass().getComponentType();
				if (valueComponentType == null) {
					throw new ConfigurationException(errorMessagePrefix
							+ " has an array data type but the "
							+ valueRole
							+ " is not an array.",
							"Use a "
									+ valueRole
									+ " of type array.");
				} else if (!isConsistent(type, valueComponentType, true)) {
					throw new ConfigurationException(errorMessagePrefix
							+ " is of type "
							+ type
							+ " but the "
							+ valueRole
							+ " is not of the correct type.",
							"Use an array "
									+ valueRole
									+ " of the correct array component type. Only primitive types are allowed for numeric arrays.");
				}
			} else if (value instanceof IVector) {
				// Only content codes are compared, so differences in nullable, primitive or
				// dictionary bits between the two types are accepted.
				final var vectorType = ((IVector) value).getComponentType();
				if (Types.getContentType(type) != Types.getContentType(vectorType)) {
					throw new ConfigurationException(errorMessagePrefix
							+ " is of type "
							+ type
							+ " but the "
							+ valueRole
							+ " is not of the correct type.",
							"Use a vector "
									+ valueRole
									+ " of the correct vector component type.");
				}
			} else {
				throw new ConfigurationException(errorMessagePrefix
						+ " has the "
						+ valueRole
						+ " of the wrong type.",
						"Use a "
								+ valueRole
								+ " with a type compatible with "
								+ type);
			}
		} else {
			if (!isConsistent(type, value.getClass(), false)) {
				throw new ConfigurationException(errorMessagePrefix
						+ " has a "
						+ valueRole
						+ " of the wrong type.",
						"Use a "
								+ valueRole
								+ " with a type compatible with "
								+ type);
			}
		}
	}

	/**
	 * Maps the content code to the class a value must be assignable to: primitive classes when
	 * primitive is true, boxed ones otherwise, Object for object content and String for string
	 * content. Subclasses pass, so object content accepts any reference class but not int.class.
	 * An unknown content code yields false.
	 */
	protected static boolean isConsistent(final int type,
										  final Class<?> clazz,
										  final boolean primitive) {
		Class<?> neededClass;
		switch (getContentType(type)) {
			case CONTENT_BOOLEAN:
				neededClass = primitive ? boolean.class : Boolean.class;
				break;
			case CONTENT_INT:
				neededClass = primitive ? int.class : Integer.class;
				break;
			case CONTENT_LONG:
				neededClass = primitive ? long.class : Long.class;
				break;
			case CONTENT_FLOAT:
				neededClass = primitive ? float.class : Float.class;
				break;
			case CONTENT_DOUBLE:
				neededClass = primitive ? double.class : Double.class;
				break;
			case CONTENT_OBJECT:
				neededClass = Object.class;
				break;
			case CONTENT_STRING:
				neededClass = String.class;
				break;
			default:
				neededClass = null;
				break;
		}
		return neededClass != null && neededClass.isAssignableFrom(clazz);
	}

	/**
	 * Create a instance of {@link TypeInformation.TypeBuilder} to ease the creation of types.
	 */
	public static TypeInformation.TypeBuilder builder() {
		return TypeInformation.builder();
	}

	/**
	 * Class that holds decoded type, use by the {@link TypeBuilder}
	 */
	@AllArgsConstructor(access = AccessLevel.PACKAGE)
	public static class TypeInformation {
		/**
		 * Lombok's constructor takes these fields in declaration order, which build() follows when
		 * passing its arguments, so reordering them changes that signature.
		 */
		private final int contentType;
		private boolean dictionary;
		private boolean nullable;
		private boolean canBeEmptyString;
		private boolean array;
		private boolean primitive;

		// Use by the builder to create a TypeInformation withOut all value set
		private static boolean defaultDictionary() {
			return false;
		}

		private static boolean defaultNullable() {
			return false;
		}

		private static boolean defaultCanBeEmptyString() {
			return false;
		}

		private static boolean defaultArray() {
			return false;
		}

		private static boolean defaultPrimitive() {
			return false;
		}

		/**
		 * @return a builder to create a TypeInformation
		 */
		public static TypeBuilder builder() {
			return new TypeBuilder();
		}

		/**
		 * Each flag has a value and a Set marker so build() can tell an explicit false from an
		 * unset flag, and unset flags fall back to the TypeInformation defaults, all false.
		 * contentType has no marker and stays 0, CONTENT_BOOLEAN, unless set.
		 */
		public static class TypeBuilder {
			private int contentType;
			private boolean dictionarySet;
			private boolean dictionaryValue;
			private boolean nullableSet;
			private boolean nullableValue;
			private boolean canBeEmptyStringSet;
			private boolean canBeEmptyStringValue;
			private boolean arraySet;
			private boolean arrayValue;
			private boolean primitiveSet;
			private boolean primitiveValue;

			TypeBuilder() {
			}

			/**
			 * Use the current parameter of the Builder to create the TypeInformation and out return the created int
			 *
			 * @return a int type
			 */
			public int createType() {
				// Example: builder().contentType(CONTENT_INT).primitive(true).createType() leaves
				// the other flags false and returns 0x3230, equal to TYPE_INT. The
				// canBeEmptyString choice is still filtered by Types.createType.
				final var typeInfo = build();
				final var type = Types.createType(typeInfo.contentType,
						typeInfo.dictionary,
						typeInfo.nullable,
						typeInfo.canBeEmptyString,
						typeInfo.array,
						typeInfo.primitive);
				return type;
			}

			public TypeBuilder contentType(final int contentType) {
				this.contentType = contentType;
				return this;
			}

			public TypeBuilder dictionary(final boolean dictionary) {
				dictionaryValue = dictionary;
				dictionarySet = true;
				return this;
			}

			public TypeBuilder nullable(final boolean nullable) {
				nullableValue = nullable;
				nullableSet = true;
				return this;
			}

			public TypeBuilder canBeEmptyString(final boolean canBeEmptyString) {
				canBeEmptyStringValue = canBeEmptyString;
				canBeEmptyStringSet = true;
				return this;
			}

			public TypeBuilder array(final boolean array) {
				arrayValue = array;
				arraySet = true;
				return this;
			}

			public TypeBuilder primitive(final boolean primitive) {
				primitiveValue = primitive;
				primitiveSet = true;
				return this;
			}

			public TypeInformation build() {
				final var dictionary = dictionarySet ? dictionaryValue : TypeInformation.defaultDictionary();
				final var nullable = nullableSet ? nullableValue : TypeInformation.defaultNullable();
				final var canBeEmptyString = canBeEmptyStringSet ? canBeEmptyStringValue
						: TypeInformation.defaultCanBeEmptyString();
				final var array = arraySet ? arrayValue : TypeInformation.defaultArray();
				final var primitive = primitiveSet ? primitiveValue : TypeInformation.defaultPrimitive();

				return new TypeInformation(contentType,
						dictionary,
						nullable,
						canBeEmptyString,
						array,
						primitive);
			}

			@Override
			public String toString() {
				// Prints stored values even for flags never set, so an unset flag shows false, the
				// same default build() would use.
				return "Types.TypeInformation.TypeBuilder(contentType=" + contentType
						+ ", dictionary$value=" + dictionaryValue
						+ ", nullable$value=" + nullableValue
						+ ", canBeEmptyString$value=" + canBeEmptyStringValue
						+ ", array$value=" + arrayValue
						+ ", primitive$value=" + primitiveValue + ")";
			}
		}
	}
}
