/*
 * Builds an IVectorBinding for a source and target class pair by asking VectorBindingCompiler for
 * a binding class and instantiating it reflectively, falling back to the shared
 * GenericVectorBinding.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.vector.IVectorBinding;
import com.selsaren.vector.binding.IVectorBindingCreator;
import com.selsaren.vector.binding.compilation.impl.VectorBindingCompiler;

import java.lang.reflect.InvocationTargetException;

public class VectorBindingCreator implements IVectorBindingCreator {

    @Override
    public IVectorBinding createBinding(Class<?> sourceClass, Class<?> targetClass) {
        Class<?> bindingClass;
        try {
            bindingClass = VectorBindingCompiler.getBindingClass(sourceClass, targetClass);
        } catch (ClassNotFoundException | IllegalArgumentException ex) {
            return GenericVectorBinding.getInstance();
        }
        try {
            // Needs a no-argument constructor; reflection failures are wrapped in
            // IxdaRoRuntimeException instead of falling back.
            return (IVectorBinding)bindingClass.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new IxdaRoRuntimeException(e);
        }
    }
}
