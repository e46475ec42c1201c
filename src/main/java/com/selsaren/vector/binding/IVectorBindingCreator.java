package com.selsaren.vector.binding;

import com.selsaren.vector.IVectorBinding;

/**
 * Creator of the binding between two classes of vectors.
 */
public interface IVectorBindingCreator {

	/**
	 * @param sourceClass the class of the read vectors
	 * @param targetClass the class of the written vectors
	 * @return the binding between them
	 */
	IVectorBinding createBinding(Class<?> sourceClass, Class<?> targetClass);

}
