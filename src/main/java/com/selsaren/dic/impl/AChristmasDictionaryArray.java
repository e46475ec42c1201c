package com.selsaren.dic.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayObjectVector;
import com.selsaren.vector.impl.Vectors;

/**
 * Based on {@link ChristmasDictionary}, to store lists of {@link Number}, e.g int[], long[], ...
 *
 */
public abstract class AChristmasDictionaryArray extends ChristmasDictionary<Object> {

    /**
     * Default allocation settings for vectors in the dictionary.
     */
    protected final IAllocationSettings allocationSettings;

    /**
     * Constructor.
     */
    protected AChristmasDictionaryArray() {
        // Constructed without allocation settings, so allocationSettings stays null.
        this(null);
    }

    /**
     * Constructor.
     *
     * @param allocationSettings The default allocation settings for vectors in the dictionary.
     */
    protected AChristmasDictionaryArray(IAllocationSettings allocationSettings) {
        // Default initial capacity of 16.
        this(16, allocationSettings);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity The initialCapacity
     * @param allocationSettings The default allocation settings for vectors in the dictionary.
     */
    protected AChristmasDictionaryArray(
            int initialCapacity,
            IAllocationSettings allocationSettings) {
        super(initialCapacity);
        this.allocationSettings = allocationSettings;
    }

    /**
     * Constructor.
     *
     * @param initialCapacity The initialCapacity
     * @param isTransient Is transient
     * @param allocationSettings The default allocation settings for vectors in the dictionary.
     */
    protected AChristmasDictionaryArray(
            int initialCapacity,
            boolean isTransient,
            IAllocationSettings allocationSettings) { // NOSONAR
        super(initialCapacity, isTransient);
        this.allocationSettings = allocationSettings;
    }

    /**
     * Turns a raw array key into a vector. map calls it for every key that is not already an
     * IVector, null included, and then casts the result to IReleasableVector, so implementations
     * must return one.
     */
    protected abstract IVector arrayToVector(Object key);

    @Override
    public long map(Object key, IConcurrentDictionary.IDictionaryAction<Object> mappingAction,
            IConcurrentDictionary.IDictionaryAction<Object> existingKeyAction) {
        // Keys are always handled as vectors: raw arrays are converted here, vectors are used as
        // given. Either way the result must implement IReleasableVector or the cast below throws
        // ClassCastException.
        final IVector vector;
        if (!(key instanceof IVector)) {
            vector = arrayToVector(key);
        } else {
            vector = (IVector) key;
        }
        ((IReleasableVector) vector).acquireReference();
        // A reference is taken on the vector before the lookup. When the key is already present it
        // is released before the caller's existingKeyAction, which may be null. When the key is
        // new, nothing here releases it.
        final IConcurrentDictionary.IDictionaryAction<Object> finalExistingKeyAction = (existingKey, hash, position) -> {
            ((IReleasableVector) vector).releaseReference();
            if (existingKeyAction != null) {
                existingKeyAction.execute(existingKey, hash, position);
            }
        };
        // The hash is taken on the vector, never on the raw array, and regularized exactly as in
        // getPosition. Both must agree or a mapped vector would not be found again.
        final int h = AChristmasDictionaryArray.this.regularizeHash(AChristmasDictionaryArray.this.hash(vector));
        return AChristmasDictionaryArray.this.dictionary.mapObject(vector, h, mappingAction, finalExistingKeyAction);
    }

    @Override
    public int map(Object object) {
        // No actions on this path. The cast keeps only the low 32 bits of the long returned by the
        // three-argument map.
        return (int) this.map(object, null, null);
    }

    @Override
    public Object read(int position) {
        return AChristmasDictionaryArray.this.dictionary.readObject(position);
    }

    @Override
    public int getPosition(Object key) {
        // A null key is reported as absent (-1) instead of failing.
        if (key == null) {
            return -1;
        }

        // Unlike map, lookup does not convert raw arrays: anything that is not an IVector is
        // rejected with IllegalArgumentException.
        if (!(key instanceof IVector)) {
            throw new IllegalArgumentException(
                    "Expected a vector, received: "
                            + key.getClass().getSimpleName()
                            + ". If you want to get the position of an array in the dictionary, you should wrap it in an IVector before calling this method.");
        }
        // Same hash and regularization as in map.
        final int h = AChristmasDictionaryArray.this.regularizeHash(AChristmasDictionaryArray.this.hash(key));
        return AChristmasDictionaryArray.this.dictionary.getObjectPosition(key, h);
    }

    @JmxAttribute(desc = "The vector block size.")
    public String getBlockSize() {
        // Reported over JMX as text, read from allocationSettings.
        if (this.allocationSettings == null) {
            return "N/A";
        }
        return Integer.toString(this.allocationSettings.getVectorBlockSize());
    }

    /**
     * {@link ChristmasDictionary} for arrays of {@link java.lang.Integer}.
     */
    public static class ChristmasDictionaryIntegerArray extends AChristmasDictionaryArray {
        /** Constructor. */
        public ChristmasDictionaryIntegerArray() {
            this(16);
        }

        /**
         * Constructor.
         *
         * @param initialCapacity the initial capacity of the dictionary
         */
        public ChristmasDictionaryIntegerArray(int initialCapacity) {
            // Not transient by default, with the default allocation settings Vectors gives for 48.
            // The long, double and float variants pass 64, 96 and 80 instead.
            this(initialCapacity, false, Vectors.getDefaultAllocationSettings(48));
        }

        /**
         * Constructor.
         *
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryIntegerArray(IAllocationSettings allocationSettings) {
            this(16, allocationSettings);
        }

        /**
         * Constructor.
         *
         * @param isTransient whether this store support releasing memory under pressure and should thus be stored on disk if
         *     needed.
         */
        public ChristmasDictionaryIntegerArray(boolean isTransient) {
            this(16, isTransient, Vectors.getDefaultAllocationSettings(48));
        }

        /**
         * Constructor.
         *
         * @param initialCapacity The initial capacity of the dictionary.
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryIntegerArray(int initialCapacity,
                IAllocationSettings allocationSettings) {
            super(initialCapacity, allocationSettings);
        }

        /**
         * Constructor.
         *
         * @param initialCapacity The initial capacity of the dictionary.
         * @param isTransient Whether this store support releasing memory under pressure and should thus be stored on disk if
         *     needed.
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryIntegerArray(
                int initialCapacity,
                boolean isTransient,
                IAllocationSettings allocationSettings) {
            super(initialCapacity, isTransient, allocationSettings);
        }


        @Override
        protected IVector arrayToVector(Object key) {
            // The key must be an int[]; other array types fail here with ClassCastException. A
            // null key, which map passes through, fails on length with NullPointerException.
            final int[] intArray = (int[]) key;
            // The vector has exactly the array's length and is allocated through this dictionary's
            // allocator with allocationSettings, which the constructors taking no settings fill
            // from Vectors.
            final IVector res = this.allocator
                    .getVectorAllocator(this.allocationSettings)
                    .allocateNewVector(intArray.length);
            res.copyFrom(intArray);
            return res;
        }

        @Override
        @JmxAttribute(desc = "The class of the dictionary.")
        public String getType() {
            return "Christmas dictionary for int[]";
        }
    }

    /**
     * {@link ChristmasDictionary} for arrays of {@link java.lang.Long}.
     */
    public static class ChristmasDictionaryLongArray extends AChristmasDictionaryArray {
        /** Constructor. */
        public ChristmasDictionaryLongArray() {
            this(16);
        }

        /**
         * Constructor.
         *
         * @param initialCapacity the initial capacity of the dictionary
         */
        public ChristmasDictionaryLongArray(int initialCapacity) {
            this(initialCapacity, false, Vectors.getDefaultAllocationSettings(64));
        }

        /**
         * Constructor.
         *
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryLongArray(IAllocationSettings allocationSettings) {
            this(16, allocationSettings);
        }

        /**
         * Constructor.
         *
         * @param isTransient whether this store support releasing memory under pressure and should thus be stored on disk if
         *     needed.
         */
        public ChristmasDictionaryLongArray(boolean isTransient) {
            this(16, isTransient, Vectors.getDefaultAllocationSettings(64));
        }

        /**
         * Constructor.
         *
         * @param initialCapacity The initial capacity of the dictionary.
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryLongArray(int initialCapacity,
                IAllocationSettings allocationSettings) {
            super(initialCapacity, allocationSettings);
        }

        /**
         * Constructor.
         *
         * @param initialCapacity The initial capacity of the dictionary.
         * @param isTransient Whether this store support releasing memory under pressure and should thus be stored on disk if
         *     needed.
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryLongArray(
                int initialCapacity,
                boolean isTransient,
                IAllocationSettings allocationSettings) {
            super(initialCapacity, isTransient, allocationSettings);
        }


        @Override
        protected IVector arrayToVector(Object key) {
            // Same contract as the int[] variant: only long[] keys are accepted.
            final long[] longArray = (long[]) key;
            final IVector res = this.allocator
                    .getVectorAllocator(this.allocationSettings)
                    .allocateNewVector(longArray.length);
            res.copyFrom(longArray);
            return res;
        }

        @Override
        @JmxAttribute(desc = "The class of the dictionary.")
        public String getType() {
            return "Christmas dictionary for long[]";
        }
    }

    /**
     * {@link ChristmasDictionary} for arrays of {@link java.lang.Double}.
     */
    public static class ChristmasDictionaryDoubleArray extends AChristmasDictionaryArray {
        /** Constructor. */
        public ChristmasDictionaryDoubleArray() {
            this(16);
        }

        /**
         * Constructor.
         *
         * @param initialCapacity the initial capacity of the dictionary
         */
        public ChristmasDictionaryDoubleArray(int initialCapacity) {
            this(initialCapacity, false, Vectors.getDefaultAllocationSettings(96));
        }

        /**
         * Constructor.
         *
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryDoubleArray(IAllocationSettings allocationSettings) {
            this(16, allocationSettings);
        }

        /**
         * Constructor.
         *
         * @param isTransient whether this store support releasing memory under pressure and should thus be stored on disk if
         *     needed.
         */
        public ChristmasDictionaryDoubleArray(boolean isTransient) {
            this(16, isTransient, Vectors.getDefaultAllocationSettings(96));
        }

        /**
         * Constructor.
         *
         * @param initialCapacity The initial capacity of the dictionary.
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryDoubleArray(int initialCapacity,
                IAllocationSettings allocationSettings) {
            super(initialCapacity, allocationSettings);
        }

        /**
         * Constructor.
         *
         * @param initialCapacity The initial capacity of the dictionary.
         * @param isTransient Whether this store support releasing memory under pressure and should thus be stored on disk if
         *     needed.
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryDoubleArray(
                int initialCapacity,
                boolean isTransient,
                IAllocationSettings allocationSettings) {
            super(initialCapacity, isTransient, allocationSettings);
        }


        @Override
        protected IVector arrayToVector(Object key) {
            // Same contract as the int[] variant: only double[] keys are accepted.
            final double[] doubleArray = (double[]) key;
            final IVector res = this.allocator
                    .getVectorAllocator(this.allocationSettings)
                    .allocateNewVector(doubleArray.length);
            res.copyFrom(doubleArray);
            return res;
        }

        @Override
        @JmxAttribute(desc = "The class of the dictionary.")
        public String getType() {
            return "Christmas dictionary for double[]";
        }

    }

    /**
     * {@link ChristmasDictionary} for arrays of {@link java.lang.Float}.
     */
    public static class ChristmasDictionaryFloatArray extends AChristmasDictionaryArray {
        /** Constructor. */
        public ChristmasDictionaryFloatArray() {
            this(16);
        }

        /**
         * Constructor.
         *
         * @param initialCapacity the initial capacity of the dictionary
         */
        public ChristmasDictionaryFloatArray(int initialCapacity) {
            this(initialCapacity, false, Vectors.getDefaultAllocationSettings(80));
        }

        /**
         * Constructor.
         *
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryFloatArray(IAllocationSettings allocationSettings) {
            this(16, allocationSettings);
        }

        /**
         * Constructor.
         *
         * @param isTransient whether this store support releasing memory under pressure and should thus be stored on disk if
         *     needed.
         */
        public ChristmasDictionaryFloatArray(boolean isTransient) {
            this(16, isTransient, Vectors.getDefaultAllocationSettings(80));
        }

        /**
         * Constructor.
         *
         * @param initialCapacity The initial capacity of the dictionary.
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryFloatArray(
                int initialCapacity,
                IAllocationSettings allocationSettings) {
            super(initialCapacity, allocationSettings);
        }

        /**
         * Constructor.
         *
         * @param initialCapacity The initial capacity of the dictionary.
         * @param isTransient Whether this store support releasing memory under pressure and should thus be stored on disk if
         *     needed.
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryFloatArray(
                int initialCapacity,
                boolean isTransient,
                IAllocationSettings allocationSettings) {
            super(initialCapacity, isTransient, allocationSettings);
        }


        @Override
        protected IVector arrayToVector(Object key) {
            // Same contract as the int[] variant: only float[] keys are accepted.
            final float[] floatArray = (float[]) key;
            final IVector res = this.allocator
                    .getVectorAllocator(this.allocationSettings)
                    .allocateNewVector(floatArray.length);
            res.copyFrom(floatArray);
            return res;
        }

        @Override
        @JmxAttribute(desc = "The class of the dictionary.")
        public String getType() {
            return "Christmas dictionary for float[]";
        }
    }

    /**
     * {@link ChristmasDictionary} for {@link java.lang.Object} arrays.
     */
    public static class ChristmasDictionaryObjectArray extends AChristmasDictionaryArray {
        /** Constructor. */
        public ChristmasDictionaryObjectArray() {
            this(16);
        }

        /**
         * Constructor.
         *
         * @param initialCapacity the initial capacity of the dictionary
         */
        public ChristmasDictionaryObjectArray(int initialCapacity) {
            // No allocation settings: object arrays are wrapped in ArrayObjectVector and never go
            // through the allocator.
            this(initialCapacity, false, null);
        }

        /**
         * Constructor.
         *
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryObjectArray(IAllocationSettings allocationSettings) {
            this(16, allocationSettings);
        }

        /**
         * Constructor.
         *
         * @param isTransient whether this store support releasing memory under pressure and should thus be stored on disk if
         *     needed.
         */
        public ChristmasDictionaryObjectArray(boolean isTransient) {
            this(16, isTransient, null);
        }

        /**
         * Constructor.
         *
         * @param initialCapacity The initial capacity of the dictionary.
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryObjectArray(int initialCapacity,
                IAllocationSettings allocationSettings) {
            super(initialCapacity, allocationSettings);
        }

        /**
         * Constructor.
         *
         * @param initialCapacity The initial capacity of the dictionary.
         * @param isTransient Whether this store support releasing memory under pressure and should thus be stored on disk if
         *     needed.
         * @param allocationSettings The default allocation settings for vectors in the dictionary.
         */
        public ChristmasDictionaryObjectArray(
                int initialCapacity,
                boolean isTransient,
                IAllocationSettings allocationSettings) {
            super(initialCapacity, isTransient, allocationSettings);
        }


        @Override
        protected IVector arrayToVector(Object key) {
            // Any reference-type array passes this cast, since Java arrays are covariant (a
            // String[] casts to Object[]). Primitive arrays fail with ClassCastException.
            final Object[] objArray = (Object[]) key;

            // Builds the vector directly, so allocationSettings plays no part for this variant.
            return new ArrayObjectVector(objArray);

        }

        @Override
        @JmxAttribute(desc = "The class of the dictionary.")
        public String getType() {
            return "Christmas dictionary for Object[]";
        }

    }
}
