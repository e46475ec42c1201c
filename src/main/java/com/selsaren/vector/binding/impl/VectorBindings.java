package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IVectorBinding;
import com.selsaren.vector.binding.IVectorBindingCreator;
import com.syvirel.fwk.Registry;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides accessor to {@link IVectorBinding} instances for source classes and destination classes.
 * Registers new {@link IVectorBinding} for new classes.
 */
public class VectorBindings {

    /** {@link Class} index */
    protected static final VectorClassIndex VECTOR_CLASSES_DIC = new VectorClassIndex();
    /** Current bindings provider */
    protected static VectorBindingsProvider bindingsProvider = VectorBindingsProvider.empty();
    /**
     * Provides a unique identifier for the specified class. Add identifier for new entries, must be
     * synchronized with {@link #addVectorBinding(Class, Class, IVectorBinding)}. It creates a new
     * {@link VectorBindingsProvider} and assigns it to {@link #bindingsProvider}.
     *
     * @param clazz the {@link Class} to find a unique identifier for
     * @return a unique identifier for the specified class
     */
    public static final synchronized int addVectorClass(Class<?> clazz) {
        // A class never seen before is appended, so it always receives the last index.
        int clazzId = VECTOR_CLASSES_DIC.index(clazz);
        // True after each new class is appended. It is also true when the given class already held
        // the last index, and the tables are then simply recopied.
        if (clazzId == VECTOR_CLASSES_DIC.size() - 1) {
            // To avoid synchronization, we create and assign a new binding provider that provides the new vector class.
            // From here, other threads will either not see the assignment and keep their version of the provider, or
            // they will see the assignment and they will have to do the re-read of 'bindingsProvider' field,
            // and thus they will see the new class.
            bindingsProvider = VectorBindingsProvider.rebuild(VECTOR_CLASSES_DIC, bindingsProvider);
        }
        return clazzId;
    }

    public static final synchronized void addVectorBinding(Class<?> fromClazz, Class<?> toClazz, IVectorBinding binding) {
        // The class ids are registered first, so both ids exist in the provider tables before the
        // binding is stored.
        int fromClazzId = addVectorClass(fromClazz);
        int toClazzId = addVectorClass(toClazz);
        // See addVectorClass: create a new provider and assign it to 'bindingsProvider'
        // so that the new binding is visible from other threads.
        bindingsProvider = bindingsProvider.addBinding(fromClazzId, toClazzId, binding);
    }

    /**
     * Lock-free read of the current provider snapshot. Unknown ids fall back to the generic
     * binding.
     */
    public static final IVectorBinding getBinding(int fromId, int toId) {
        return bindingsProvider.getBinding(fromId, toId);
    }

    /**
     * Provides access to binding instance for a given source/destination class pair. It is aware of
     * each handled classes and their matching binding instances.
     *
     */
    protected static class VectorBindingsProvider {

        /** Binding instances for source and target {@link Class}es */
        protected final IVectorBinding[][] bindings;

        protected final IVectorBindingCreator bindingCreator;
        /**
         * Creates a new instance.
         *
         */
        public static VectorBindingsProvider empty() {
            return new VectorBindingsProvider(
                    new IVectorBinding[0][],
                    Registry.getRegistry().create(IVectorBindingCreator.class));
        }

        /**
         * Builds a square numClasses x numClasses table. Existing entries keep their indices,
         * because indices are only ever appended.
         */
        public static VectorBindingsProvider rebuild(VectorClassIndex classIndex, VectorBindingsProvider previous) {
            int numClasses = classIndex.size();

            // First copy the previous bindings so that all the bindings could be associated
            // with the previous class indices of the source and the destination classes are unchanged.
            IVectorBinding[][] newBindings = Arrays.copyOf(previous.bindings, numClasses);
            for (int i = 0; i < numClasses; i++) {
                if (newBindings[i] == null) {
                    newBindings[i] = new IVectorBinding[numClasses];
                } else {
                    // Each row is copied rather than shared, so the previous provider's arrays are
                    // never mutated while other threads may be reading them.
                    newBindings[i] = Arrays.copyOf(previous.bindings[i], numClasses);
                }
            }
            // Then create new bindings if the previous does not have any
            for (int i = 0; i < numClasses; i++) {
                for (int j = 0; j < numClasses; j++) {
                    // Only empty cells are filled. Bindings set through addBinding or created
                    // earlier are kept.
                    if (newBindings[i][j] == null) {
                        newBindings[i][j] = previous.bindingCreator.createBinding(classIndex.get(i), classIndex.get(j));
                    }
                }
            }
            return new VectorBindingsProvider(newBindings, previous.bindingCreator);
        }

        /**
         * Copy-on-write: both the outer array and every row are copied, and the previous provider
         * remains unchanged. Both ids must already be within the table, as addVectorBinding
         * ensures.
         */
        public VectorBindingsProvider addBinding(int fromClazzId, int toClazzId, IVectorBinding binding) {
            int numClasses = bindings.length;
            IVectorBinding[][] newBindings = Arrays.copyOf(bindings, numClasses);
            for (int i = 0; i < numClasses; i++) {
                newBindings[i] = Arrays.copyOf(bindings[i], numClasses);
            }
            newBindings[fromClazzId][toClazzId] = binding;
            return new VectorBindingsProvider(newBindings, this.bindingCreator);
        }

        /**
         * Returns the {@link IVectorBinding} instance matching input source and destination class identifiers.
         *
         * @param fromId the source class identifier
         * @param toId the destination class identifier
         * @return the {@link IVectorBinding} instance matching input source and destination class identifiers.
         */
        public IVectorBinding getBinding(int fromId, int toId) {
            if (!hasBinding(fromId, toId)) {
                return GenericVectorBinding.getInstance();
            }
            return bindings[fromId][toId];
        }

        /**
         * Whether a known {@link IVectorBinding} matches input source and destination class identifiers.
         *
         * @param fromId the source class identifier
         * @param toId the destination class identifier
         * @return {@code true} if a known {@link IVectorBinding} matches input source and destination
         *         class identifiers, {@code false} otherwise
         */
        protected boolean hasBinding(int fromId, int toId) {
            // Out-of-range ids, negative ones included, are not errors. getBinding answers them
            // with the generic binding.
            if (fromId < 0 || fromId >= bindings.length) {
                return false;
            }

            if (toId < 0 || toId >= bindings[fromId].length) {
                return false;
            }

            return true;
        }
        /**
         * Creates a new instance.
         *
         */
        public VectorBindingsProvider(IVectorBinding[][] bindings, IVectorBindingCreator bindingCreator) {
            this.bindings = bindings;
            this.bindingCreator = bindingCreator;
        }

    }
    private static class VectorClassIndex {
        /**
         * Copy-on-write list, so get and size can be called while another thread appends. index
         * itself is only called under the VectorBindings lock.
         */
        private final List<Class<?>> loadedClasses = new CopyOnWriteArrayList<>();

        public int index(Class<?> vectorClass) {
            // Lookup uses equals, which for Class is identity, so each class gets exactly one
            // index.
            int position = loadedClasses.indexOf(vectorClass);
            if (position < 0) {
                loadedClasses.add(vectorClass);
                return loadedClasses.size() - 1;
            } 
            
            return position;
            
        }
        
        public Class<?> get(int position) {
            return loadedClasses.get(position);
        }

        public int size() {
            return loadedClasses.size();
        }
    }
}
