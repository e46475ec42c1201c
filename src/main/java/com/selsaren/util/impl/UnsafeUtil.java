package com.selsaren.util.impl;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Access to {@link Unsafe}, for native memory and field-level atomic operations.
 */
@SuppressWarnings("restriction")
public class UnsafeUtil {

	/** The unsafe instance. */
	private static final Unsafe UNSAFE;

	static {
		try {
			final Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private UnsafeUtil() {}

	/**
	 * Returns the unsafe instance.
	 *
	 * @return the unsafe
	 */
	public static Unsafe getUnsafe() {
		return UNSAFE;
	}

	/**
	 * Returns the offset of a field, for the field-level operations of this class.
	 *
	 * @param clazz the class declaring the field
	 * @param fieldName the field name
	 * @return the offset
	 */
	public static long getFieldOffset(final Class<?> clazz, final String fieldName) {
		try {
			return UNSAFE.objectFieldOffset(clazz.getDeclaredField(fieldName));
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException("No field " + fieldName + " in " + clazz.getName(), e);
		}
	}

	/**
	 * Returns the order of the smallest power of two greater than or equal to a value: 0 for 1, 3
	 * for 5 to 8.
	 *
	 * @param value a positive value
	 * @return the order
	 */
	public static int getOrder(final int value) {
		if (value <= 1) {
			return 0;
		}
		return Integer.SIZE - Integer.numberOfLeadingZeros(value - 1);
	}

	/**
	 * Allocates native memory.
	 *
	 * @param bytes the size
	 * @return the address
	 */
	public static long allocateMemory(final long bytes) {
		return UNSAFE.allocateMemory(bytes);
	}

	/**
	 * Frees native memory.
	 *
	 * @param address the address
	 */
	public static void freeMemory(final long address) {
		UNSAFE.freeMemory(address);
	}

	/**
	 * Fills native memory with a byte.
	 *
	 * @param address the address
	 * @param bytes the size
	 * @param value the byte
	 */
	public static void setMemory(final long address, final long bytes, final byte value) {
		UNSAFE.setMemory(address, bytes, value);
	}

	/**
	 * Atomically sets an int field if it holds the expected value.
	 *
	 * @param o the object
	 * @param offset the field offset
	 * @param expected the expected value
	 * @param value the new value
	 * @return whether the field was set
	 */
	public static boolean compareAndSwapInt(final Object o, final long offset, final int expected, final int value) {
		return UNSAFE.compareAndSwapInt(o, offset, expected, value);
	}

	/**
	 * Atomically sets a long field if it holds the expected value.
	 *
	 * @param o the object
	 * @param offset the field offset
	 * @param expected the expected value
	 * @param value the new value
	 * @return whether the field was set
	 */
	public static boolean compareAndSwapLong(final Object o, final long offset, final long expected, final long value) {
		return UNSAFE.compareAndSwapLong(o, offset, expected, value);
	}

	/**
	 * Atomically sets a reference field if it holds the expected reference.
	 *
	 * @param o the object
	 * @param offset the field offset
	 * @param expected the expected reference
	 * @param value the new reference
	 * @return whether the field was set
	 */
	public static boolean compareAndSwapObject(final Object o, final long offset, final Object expected, final Object value) {
		return UNSAFE.compareAndSwapObject(o, offset, expected, value);
	}

	/**
	 * Atomically adds to an int field.
	 *
	 * @param o the object
	 * @param offset the field offset
	 * @param delta the added value
	 * @return the previous value
	 */
	public static int getAndAddInt(final Object o, final long offset, final int delta) {
		return UNSAFE.getAndAddInt(o, offset, delta);
	}

	/**
	 * Atomically adds to a long field.
	 *
	 * @param o the object
	 * @param offset the field offset
	 * @param delta the added value
	 * @return the previous value
	 */
	public static long getAndAddLong(final Object o, final long offset, final long delta) {
		return UNSAFE.getAndAddLong(o, offset, delta);
	}

	/**
	 * Reads a reference field with volatile semantics.
	 *
	 * @param o the object
	 * @param offset the field offset
	 * @return the reference
	 */
	public static Object getObjectVolatile(final Object o, final long offset) {
		return UNSAFE.getObjectVolatile(o, offset);
	}

}
