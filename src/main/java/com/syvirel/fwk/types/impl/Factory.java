package com.syvirel.fwk.types.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.types.IFactory;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generic factory: creates instances of an implementation class with the public constructor
 * that accepts the given arguments.
 *
 * @param <T> The type of the created instances
 */
public class Factory<T> implements IFactory<T>, Serializable {

	/** UID */
	private static final long serialVersionUID = 2618338425453606284L;

	/** The class of the created instances */
	protected final Class<? extends T> implementationClass;

	/** Number of created instances */
	protected final AtomicLong instantiationCount = new AtomicLong();

	/**
	 * Constructor
	 *
	 * @param implementationClass The class of the created instances
	 */
	public Factory(Class<? extends T> implementationClass) {
		this.implementationClass = implementationClass;
	}

	/**
	 * @return The class of the created instances
	 */
	public Class<? extends T> getImplementationClass() {
		return implementationClass;
	}

	@Override
	public long getInstantiationCount() {
		return instantiationCount.get();
	}

	@Override
	public T create(Object... args) {
		final Object[] arguments = args == null ? new Object[0] : args;
		final Constructor<?> constructor = findConstructor(implementationClass, arguments);
		if (constructor == null) {
			throw new IxdaRoRuntimeException("No public constructor of {0} accepts the arguments {1}",
					implementationClass.getName(), java.util.Arrays.toString(arguments));
		}
		try {
			final T instance = implementationClass.cast(constructor.newInstance(packArguments(constructor, arguments)));
			instantiationCount.incrementAndGet();
			return instance;
		} catch (InvocationTargetException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IxdaRoRuntimeException(cause, "Failed to create an instance of {0}", implementationClass.getName());
		} catch (ReflectiveOperationException e) {
			throw new IxdaRoRuntimeException(e, "Failed to create an instance of {0}", implementationClass.getName());
		}
	}

	/**
	 * Finds the most specific public constructor of a class that accepts the arguments.
	 *
	 * @param clazz The class
	 * @param args The arguments
	 * @return The constructor, or <code>null</code> if none accepts the arguments
	 */
	static Constructor<?> findConstructor(Class<?> clazz, Object[] args) {
		if (Modifier.isAbstract(clazz.getModifiers()) || clazz.isInterface()) {
			return null;
		}
		Constructor<?> best = null;
		for (final Constructor<?> candidate : clazz.getConstructors()) {
			if (accepts(candidate, args) && (best == null || isMoreSpecific(candidate, best))) {
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * @return <code>true</code> if the constructor can be called with the arguments
	 */
	private static boolean accepts(Constructor<?> constructor, Object[] args) {
		final Class<?>[] types = constructor.getParameterTypes();
		if (!constructor.isVarArgs()) {
			if (types.length != args.length) {
				return false;
			}
			for (int i = 0; i < types.length; ++i) {
				if (!isAssignable(types[i], args[i])) {
					return false;
				}
			}
			return true;
		}
		final int fixed = types.length - 1;
		if (args.length < fixed) {
			return false;
		}
		for (int i = 0; i < fixed; ++i) {
			if (!isAssignable(types[i], args[i])) {
				return false;
			}
		}
		// Either the array itself is given, or its elements are
		if (args.length == types.length && (args[fixed] == null || types[fixed].isInstance(args[fixed]))) {
			return true;
		}
		final Class<?> componentType = types[fixed].getComponentType();
		for (int i = fixed; i < args.length; ++i) {
			if (!isAssignable(componentType, args[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return The arguments, with the trailing ones packed into an array for a variable arity constructor
	 */
	private static Object[] packArguments(Constructor<?> constructor, Object[] args) {
		final Class<?>[] types = constructor.getParameterTypes();
		if (!constructor.isVarArgs()
				|| (args.length == types.length && (args[types.length - 1] == null || types[types.length - 1].isInstance(args[types.length - 1])))) {
			return args;
		}
		final int fixed = types.length - 1;
		final Object varArgs = java.lang.reflect.Array.newInstance(types[fixed].getComponentType(), args.length - fixed);
		for (int i = fixed; i < args.length; ++i) {
			java.lang.reflect.Array.set(varArgs, i - fixed, args[i]);
		}
		final Object[] packed = new Object[types.length];
		System.arraycopy(args, 0, packed, 0, fixed);
		packed[fixed] = varArgs;
		return packed;
	}

	/**
	 * @return <code>true</code> if the parameter type accepts the argument
	 */
	private static boolean isAssignable(Class<?> type, Object arg) {
		if (arg == null) {
			return !type.isPrimitive();
		}
		return wrap(type).isInstance(arg);
	}

	/**
	 * @return <code>true</code> if each parameter of <code>a</code> is assignable to the one of <code>b</code>
	 */
	private static boolean isMoreSpecific(Constructor<?> a, Constructor<?> b) {
		final Class<?>[] typesA = a.getParameterTypes();
		final Class<?>[] typesB = b.getParameterTypes();
		if (typesA.length != typesB.length) {
			return !a.isVarArgs() && b.isVarArgs();
		}
		for (int i = 0; i < typesA.length; ++i) {
			if (!wrap(typesB[i]).isAssignableFrom(wrap(typesA[i]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return The wrapper class of a primitive type, or the type itself
	 */
	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		return java.lang.invoke.MethodType.methodType(type).wrap().returnType();
	}

	@Override
	public String toString() {
		return "Factory (" + implementationClass + ")";
	}

}
