package com.selsaren.store.query.impl;

/**
 * Casts the operands of the conditions to the types of the fields they are compared to.
 * A number is accepted for a numeric field when it converts without loss to the type of the field.
 * An operand that cannot be cast throws an {@link IllegalArgumentException}.
 */
public class OperandCaster {

	private OperandCaster() {
		// static methods only
	}

	/**
	 * @param operand an operand
	 * @return the operand as a boolean
	 */
	public static boolean castBoolean(final Object operand) {
		if (operand instanceof Boolean) {
			return (Boolean) operand;
		}
		throw incompatible(operand, "boolean");
	}

	/**
	 * @param operand an operand
	 * @return the operand as an int
	 */
	public static int castInt(final Object operand) {
		if (operand instanceof Integer || operand instanceof Short || operand instanceof Byte) {
			return ((Number) operand).intValue();
		} else if (operand instanceof Long) {
			final long value = (Long) operand;
			if (value == (int) value) {
				return (int) value;
			}
		}
		throw incompatible(operand, "int");
	}

	/**
	 * @param operand an operand
	 * @return the operand as a long
	 */
	public static long castLong(final Object operand) {
		if (operand instanceof Long || operand instanceof Integer || operand instanceof Short || operand instanceof Byte) {
			return ((Number) operand).longValue();
		}
		throw incompatible(operand, "long");
	}

	/**
	 * @param operand an operand
	 * @return the operand as a float
	 */
	public static float castFloat(final Object operand) {
		if (operand instanceof Float || operand instanceof Short || operand instanceof Byte) {
			return ((Number) operand).floatValue();
		} else if (operand instanceof Integer) {
			final int value = (Integer) operand;
			if (value == (double) (float) value) {
				return (float) value;
			}
		} else if (operand instanceof Double) {
			final double value = (Double) operand;
			if (Double.isNaN(value) || value == (float) value) {
				return (float) value;
			}
		}
		throw incompatible(operand, "float");
	}

	/**
	 * @param operand an operand
	 * @return the operand as a double
	 */
	public static double castDouble(final Object operand) {
		if (operand instanceof Long) {
			final long value = (Long) operand;
			final double converted = value;
			if (converted < 0x1p63 && (long) converted == value) {
				return converted;
			}
		} else if (operand instanceof Number) {
			return ((Number) operand).doubleValue();
		}
		throw incompatible(operand, "double");
	}

	/**
	 * @param operand an operand
	 * @return the operand as a String
	 */
	public static String castString(final Object operand) {
		if (operand instanceof String) {
			return (String) operand;
		}
		throw incompatible(operand, "String");
	}

	private static IllegalArgumentException incompatible(final Object operand, final String type) {
		return new IllegalArgumentException("The operand " + operand
				+ (operand == null ? "" : " of type " + operand.getClass().getName())
				+ " cannot be compared to a field of type " + type + ".");
	}

}
