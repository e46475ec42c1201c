package com.selsaren.vector.binding.compilation.impl;

import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorBinding;

/**
 * Finds the class of the binding dedicated to a pair of vector classes: the binding between vectors
 * of classes {@code <S>Vector} and {@code <T>Vector} is {@code <S>To<T>VectorBinding}, in the package
 * of the bindings.
 */
public class VectorBindingCompiler {

	/** Package of the bindings */
	protected static final String BINDING_PACKAGE = "com.selsaren.vector.binding.impl.";

	/** Suffix of the classes of the vectors and of the bindings */
	protected static final String VECTOR_SUFFIX = "Vector";

	private VectorBindingCompiler() {
		// Utility class
	}

	/**
	 * @param sourceClass the class of the read vectors
	 * @param targetClass the class of the written vectors
	 * @return the class of the binding dedicated to these classes
	 * @throws ClassNotFoundException when there is no dedicated binding
	 * @throws IllegalArgumentException when a class is not a vector class
	 */
	public static Class<?> getBindingClass(final Class<?> sourceClass, final Class<?> targetClass)
			throws ClassNotFoundException {
		final Class<?> bindingClass = Class.forName(
				BINDING_PACKAGE + prefix(sourceClass) + "To" + prefix(targetClass) + VECTOR_SUFFIX + "Binding");
		if (!IVectorBinding.class.isAssignableFrom(bindingClass)) {
			throw new ClassNotFoundException(bindingClass + " is not a " + IVectorBinding.class.getSimpleName());
		}
		return bindingClass;
	}

	/**
	 * @param vectorClass a vector class
	 * @return its simple name without the vector suffix
	 */
	protected static String prefix(final Class<?> vectorClass) {
		if (!IVector.class.isAssignableFrom(vectorClass)) {
			throw new IllegalArgumentException(vectorClass + " is not a vector class.");
		}
		final String name = vectorClass.getSimpleName();
		return name.endsWith(VECTOR_SUFFIX) ? name.substring(0, name.length() - VECTOR_SUFFIX.length()) : name;
	}

}
