/*
 * Unchecked exception raised when a query condition operand is null or of the wrong type. The
 * two-argument forms build a message from the operand and the expected class, and the third form
 * also keeps the underlying cause.
 */
package com.selsaren.store.query.plan.condition;

public class IllegalConditionOperandException extends IllegalArgumentException {

	private static final long serialVersionUID = -5205741263112644058L;

	public IllegalConditionOperandException(String message) {
		super(message);
	}

	public IllegalConditionOperandException(Object operand, Class<?> expectedClass) {
		super(createMessage(operand, expectedClass));
	}

	public IllegalConditionOperandException(Object operand, Class<?> expectedClass, Throwable cause) {
		super(createMessage(operand, expectedClass), cause);
	}

	private static String createMessage(Object operand, Class<?> expectedClass) {
		// Handled apart because operand.getClass() would throw on null.
		if (operand == null) {
			return "Query condition operand is null, should not be null and of type " + expectedClass.getSimpleName() + ".";
		}
		return "Query condition operand '" + String.valueOf(operand) + "' is of the wrong type, is " + operand.getClass()
				.getSimpleName() + " but should be " + expectedClass.getSimpleName() + ".";
	}
}
