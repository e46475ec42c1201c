package com.ixdaro.tracing.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Reflection helpers used to reach non-public methods of the tasks being traced.
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/**
	 * Finds a method with no parameter, of any visibility, declared by a class or by one of its
	 * superclasses.
	 *
	 * @param clazz the class to search
	 * @param name the name of the method
	 * @return the method, or {@code null} if there is none
	 */
	public static Method findMethod(final Class<?> clazz, final String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name);
			} catch (NoSuchMethodException e) {
				// Look in the superclass.
			}
		}
		return null;
	}

	/**
	 * Makes a method accessible, if it is not already.
	 *
	 * @param method the method
	 */
	@SuppressWarnings("deprecation")
	public static void makeAccessible(final Method method) {
		if (!method.isAccessible()) {
			method.setAccessible(true);
		}
	}

	/**
	 * Invokes a method. An exception thrown by the method is rethrown as is when it is unchecked,
	 * and wrapped in an {@link UndeclaredThrowableException} otherwise.
	 *
	 * @param method the method
	 * @param target the object to invoke the method on
	 * @param args the arguments
	 * @return the result of the method
	 */
	public static Object invokeMethod(final Method method, final Object target, final Object... args) {
		try {
			return method.invoke(target, args);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot access method " + method, e);
		} catch (InvocationTargetException e) {
			final Throwable cause = e.getTargetException();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new UndeclaredThrowableException(cause);
		}
	}
}
