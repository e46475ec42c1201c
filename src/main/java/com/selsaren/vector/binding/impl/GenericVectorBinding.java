/*
 * Applies element-wise arithmetic, copying, equality and caller-supplied binary operators between
 * two IVector instances, choosing the element accessors from the content category of the left
 * vector's component type. Each mutating method works through the vectors' toRandomAccessVector
 * views and uses checkIndex to make sure left can hold right.size() elements from index 0. It then
 * loops over exactly that many indices, so any longer tail of left is never touched. Plus, minus
 * and their sign-filtered variants all become addX calls with a transformed right element, while
 * copyFrom and the applyAsX methods use writeX. One shared instance is exposed through
 * getInstance.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class GenericVectorBinding extends AVectorBinding {

    /**
     * Shared instance that VectorBindingCreator and VectorBindings.VectorBindingsProvider return
     * when no specialized binding class or table entry is available.
     */
    protected static final GenericVectorBinding INSTANCE = new GenericVectorBinding();
    /**
     * Protected so that subclasses can extend the binding while ordinary callers go through
     * getInstance.
     */
    protected GenericVectorBinding() { }

    public static GenericVectorBinding getInstance() {
        return INSTANCE;
    }

    @Override
    public void plus(IVector left, IVector right) {
        IVector s = right.toRandomAccessVector();
        IVector d = left.toRandomAccessVector();
        // The loop length comes from right, so left must be at least as long or checkIndex throws
        // before anything is written; e.g. left size 3 and right size 5 fail with "Cannot access
        // between index 0 and 5 in a vector of size 3".
        int srcLen = right.size();
        checkIndex(left, 0, srcLen);
        // The category is taken from left, and right is read with the matching typed accessor,
        // e.g. an int left reads right through readInt.
        switch (Types.getContentType(left.getComponentType())) {
            case Types.CONTENT_INT: {
                for (int i = 0; i < srcLen; i++) {
                    // Accumulates in place: element i of left becomes left[i] + right[i].
                    d.addInt(i, s.readInt(i));
                }
                break;
            }
            case Types.CONTENT_LONG: {
                for (int i = 0; i < srcLen; i++) {
                    d.addLong(i, s.readLong(i));
                }
                break;
            }
            case Types.CONTENT_FLOAT: {
                for (int i = 0; i < srcLen; i++) {
                    d.addFloat(i, s.readFloat(i));
                }
                break;
            }
            case Types.CONTENT_DOUBLE: {
                for (int i = 0; i < srcLen; i++) {
                    d.addDouble(i, s.readDouble(i));
                }
                break;
            }
            // Object, string and any other content have no arithmetic form here and end in an
            // IxdaRoRuntimeException naming the type.
            default: throw new IxdaRoRuntimeException("Unsupported type: " + Types.getTypeString(left.getComponentType()));
        }
    }

    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        IVector s = right.toRandomAccessVector();
        IVector d = left.toRandomAccessVector();
        int srcLen = right.size();
        checkIndex(left, 0, srcLen);
        switch (Types.getContentType(d.getComponentType())) {
            case Types.CONTENT_INT: {
                for (int i = 0; i < srcLen; i++) {
                    // Negative elements are clamped to zero before adding, so only positive parts
                    // contribute: right [-2, 3] added to left [10, 10] gives [10, 13].
                    d.addInt(i, Math.max(0, s.readInt(i)));
                }
                break;
            }
            case Types.CONTENT_LONG: {
                for (int i = 0; i < srcLen; i++) {
                    d.addLong(i, Math.max(0L, s.readLong(i)));
                }
                break;
            }
            case Types.CONTENT_FLOAT: {
                for (int i = 0; i < srcLen; i++) {
                    // Math.max returns NaN when either argument is NaN, so a NaN in right still
                    // reaches left.
                    d.addFloat(i, Math.max(0.0f, s.readFloat(i)));
                }
                break;
            }
            case Types.CONTENT_DOUBLE: {
                for (int i = 0; i < srcLen; i++) {
                    d.addDouble(i, Math.max(0.0, s.readDouble(i)));
                }
                break;
            }
            default: throw new IxdaRoRuntimeException("Unsupported type: " + Types.getTypeString(left.getComponentType()));
        }
    }

    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        IVector s = right.toRandomAccessVector();
        IVector d = left.toRandomAccessVector();
        int srcLen = right.size();
        checkIndex(left, 0, srcLen);
        switch (Types.getContentType(d.getComponentType())) {
            case Types.CONTENT_INT: {
                for (int i = 0; i < srcLen; i++) {
                    // Positive elements are clamped to zero, so only negative parts are added:
                    // right [-2, 3] on left [10, 10] gives [8, 10].
                    d.addInt(i, Math.min(0, s.readInt(i)));
                }
                break;
            }
            case Types.CONTENT_LONG: {
                for (int i = 0; i < srcLen; i++) {
                    d.addLong(i, Math.min(0L, s.readLong(i)));
                }
                break;
            }
            case Types.CONTENT_FLOAT: {
                for (int i = 0; i < srcLen; i++) {
                    d.addFloat(i, Math.min(0.0f, s.readFloat(i)));
                }
                break;
            }
            case Types.CONTENT_DOUBLE: {
                for (int i = 0; i < srcLen; i++) {
                    d.addDouble(i, Math.min(0.0, s.readDouble(i)));
                }
                break;
            }
            default: throw new IxdaRoRuntimeException("Unsupported type: " + Types.getTypeString(left.getComponentType()));
        }
    }

    @Override
    public void minus(IVector left, IVector right) {
        IVector s = right.toRandomAccessVector();
        IVector d = left.toRandomAccessVector();
        int srcLen = right.size();
        checkIndex(left, 0, srcLen);
        switch (Types.getContentType(d.getComponentType())) {
            case Types.CONTENT_INT: {
                for (int i = 0; i < srcLen; i++) {
                    // Subtraction is expressed as adding the negated element, so the same addX
                    // accessors serve plus and minus.
                    d.addInt(i, -s.readInt(i));
                }
                break;
            }
            case Types.CONTENT_LONG: {
                for (int i = 0; i < srcLen; i++) {
                    d.addLong(i, -s.readLong(i));
                }
                break;
            }
            case Types.CONTENT_FLOAT: {
                for (int i = 0; i < srcLen; i++) {
                    d.addFloat(i, -s.readFloat(i));
                }
                break;
            }
            case Types.CONTENT_DOUBLE: {
                for (int i = 0; i < srcLen; i++) {
                    d.addDouble(i, -s.readDouble(i));
                }
                break;
            }
            default: throw new IxdaRoRuntimeException("Unsupported type: " + Types.getTypeString(left.getComponentType()));
        }
    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        IVector s = right.toRandomAccessVector();
        IVector d = left.toRandomAccessVector();
        int srcLen = right.size();
        checkIndex(left, 0, srcLen);
        switch (Types.getContentType(d.getComponentType())) {
            case Types.CONTENT_INT: {
                for (int i = 0; i < srcLen; i++) {
                    // Only positive parts are subtracted: right [-2, 3] on left [10, 10] gives
                    // [10, 7], since the negative element becomes 0.
                    d.addInt(i, -Math.max(0, s.readInt(i)));
                }
                break;
            }
            case Types.CONTENT_LONG: {
                for (int i = 0; i < srcLen; i++) {
                    d.addLong(i, -Math.max(0L, s.readLong(i)));
                }
                break;
            }
            case Types.CONTENT_FLOAT: {
                for (int i = 0; i < srcLen; i++) {
                    d.addFloat(i, -Math.max(0.0f, s.readFloat(i)));
                }
                break;
            }
            case Types.CONTENT_DOUBLE: {
                for (int i = 0; i < srcLen; i++) {
                    d.addDouble(i, -Math.max(0.0, s.readDouble(i)));
                }
                break;
            }
            default: throw new IxdaRoRuntimeException("Unsupported type: " + Types.getTypeString(left.getComponentType()));
        }
    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        IVector s = right.toRandomAccessVector();
        IVector d = left.toRandomAccessVector();
        int srcLen = right.size();
        checkIndex(left, 0, srcLen);
        switch (Types.getContentType(d.getComponentType())) {
            case Types.CONTENT_INT: {
                for (int i = 0; i < srcLen; i++) {
                    // Negating min(0, x) turns a negative x into its magnitude, so left grows by
                    // it: right [-2, 3] on left [10, 10] gives [12, 10].
                    d.addInt(i, -Math.min(0, s.readInt(i)));
                }
                break;
            }
            case Types.CONTENT_LONG: {
                for (int i = 0; i < srcLen; i++) {
                    d.addLong(i, -Math.min(0L, s.readLong(i)));
                }
                break;
            }
            case Types.CONTENT_FLOAT: {
                for (int i = 0; i < srcLen; i++) {
                    d.addFloat(i, -Math.min(0.0f, s.readFloat(i)));
                }
                break;
            }
            case Types.CONTENT_DOUBLE: {
                for (int i = 0; i < srcLen; i++) {
                    d.addDouble(i, -Math.min(0.0, s.readDouble(i)));
                }
                break;
            }
            default: throw new IxdaRoRuntimeException("Unsupported type: " + Types.getTypeString(left.getComponentType()));
        }
    }

    @Override
    public void copyFrom(IVector left, IVector right) {
        IVector s = right.toRandomAccessVector();
        IVector d = left.toRandomAccessVector();
        int srcLen = right.size();
        checkIndex(left, 0, srcLen);
        switch (Types.getContentType(d.getComponentType())) {
            case Types.CONTENT_INT: {
                for (int i = 0; i < srcLen; i++) {
                    // Overwrites instead of accumulating; only indices below right.size() are
                    // replaced.
                    d.writeInt(i, s.readInt(i));
                }
                break;
            }
            case Types.CONTENT_LONG: {
                for (int i = 0; i < srcLen; i++) {
                    d.writeLong(i, s.readLong(i));
                }
                break;
            }
            case Types.CONTENT_FLOAT: {
                for (int i = 0; i < srcLen; i++) {
                    d.writeFloat(i, s.readFloat(i));
                }
                break;
            }
            case Types.CONTENT_DOUBLE: {
                for (int i = 0; i < srcLen; i++) {
                    d.writeDouble(i, s.readDouble(i));
                }
                break;
            }
            // Object and string contents share the untyped read/write path, which the arithmetic
            // methods do not handle.
            case Types.CONTENT_OBJECT:
            case Types.CONTENT_STRING: {
                for (int i = 0; i < srcLen; i++) {
                    d.write(i, s.read(i));
                }
                break;
            }
            default: throw new IxdaRoRuntimeException("Unsupported type: " + Types.getTypeString(left.getComponentType()));
        }
    }

    @Override
    public boolean equals(IVector destination, IVector source) {
        IVector v1 = source.toRandomAccessVector();
        IVector v2 = destination.toRandomAccessVector();
        int lgth = v1.size();
        // Cheap checks come first: different sizes or component types mean unequal without reading
        // any element, and once sizes match no index check is needed.
        if (lgth != v2.size() || v1.getComponentType() != v2.getComponentType()) {
            return false;
        }
        switch (Types.getContentType(v1.getComponentType())) {
            case Types.CONTENT_INT: {
                for (int i = 0; i < lgth; i++) if (v1.readInt(i) != v2.readInt(i)) {
                    return false;
                }
                break;
            }
            case Types.CONTENT_LONG: {
                for (int i = 0; i < lgth; i++) if (v1.readLong(i) != v2.readLong(i)) {
                    return false;
                }
                break;
            }
            case Types.CONTENT_FLOAT: {
                // Compares bit patterns, so NaN equals NaN and 0.0f differs from -0.0f, unlike the
                // == used for int and long.
                for (int i = 0; i < lgth; i++) if (Float.floatToIntBits(v1.readFloat(i)) != Float.floatToIntBits(v2.readFloat(i))) {
                    return false;
                }
                break;
            }
            case Types.CONTENT_DOUBLE: {
                for (int i = 0; i < lgth; i++) if (Double.doubleToLongBits(v1.readDouble(i)) != Double.doubleToLongBits(v2.readDouble(i))) {
                    return false;
                }
                break;
            }
            case Types.CONTENT_OBJECT:
            case Types.CONTENT_STRING: {
                for (int i = 0; i < lgth; i++) {
                    Object read = v1.read(i);
                    // Two nulls match, and a null against a non-null does not; otherwise the
                    // source element's equals decides.
                    if (read == null) {
                        if (v2.read(i) != null) {
                            return false;
                        }
                    } else if (!read.equals(v2.read(i))) {
                        return false;
                    }
                }
                break;
            }
            default:
                throw new IxdaRoRuntimeException("Unsupported type: " + Types.getTypeString(v1.getComponentType()));
        }

        return true;
    }

    /**
     * Verifies that nb elements starting at i fit in vector and returns i unchanged so it can be
     * used inline. The test nb > size - i keeps the addition i + nb out of the comparison, so it
     * cannot overflow there. With nb = 0 and i = 0 it always passes, so an empty right vector is
     * accepted.
     */
    public final int checkIndex(IVector vector, int i, int nb) throws IndexOutOfBoundsException {
        if (i < 0 || nb > vector.size() - i) {
            throw new IndexOutOfBoundsException("Cannot access between index " + i + " and " + (i + nb) + " in a vector of size " + vector.size());
        }
        return i;
    }

    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        // Requires the component type to be exactly TYPE_INT, not merely int content; anything
        // else throws UnsupportedOperationException before reading.
        if (left.getComponentType() != Types.TYPE_INT) {
            throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
        }
        IVector s = right.toRandomAccessVector();
        IVector d = left.toRandomAccessVector();
        int srcLen = right.size();
        checkIndex(left, 0, srcLen);
        for (int i = 0; i < srcLen; i++) {
            // The current left element is the operator's first argument and the right element its
            // second: with (a, b) -> a - b, left [5, 7] and right [1, 2] become [4, 5].
            d.writeInt(i, operator.applyAsInt(d.readInt(i), s.readInt(i)));
        }
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        // Same contract as applyAsInt for TYPE_LONG only.
        if (left.getComponentType() != Types.TYPE_LONG) {
            throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
        }
        IVector s = right.toRandomAccessVector();
        IVector d = left.toRandomAccessVector();
        int srcLen = right.size();
        checkIndex(left, 0, srcLen);
        for (int i = 0; i < srcLen; i++) {
            // Writes operator(left[i], right[i]) back into left, left operand first.
            d.writeLong(i, operator.applyAsLong(d.readLong(i), s.readLong(i)));
        }

    }

    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        // Accepts only TYPE_DOUBLE; other types throw UnsupportedOperationException.
        if (left.getComponentType() != Types.TYPE_DOUBLE) {
            throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
        }
        IVector s = right.toRandomAccessVector();
        IVector d = left.toRandomAccessVector();
        int srcLen = right.size();
        checkIndex(left, 0, srcLen);
        for (int i = 0; i < srcLen; i++) {
            // The result replaces the left element, so left keeps its own values beyond
            // right.size().
            d.writeDouble(i, operator.applyAsDouble(d.readDouble(i), s.readDouble(i)));
        }

    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        // Accepts only TYPE_FLOAT, using the library FloatBinaryOperator because the JDK has no
        // float variant.
        if (left.getComponentType() != Types.TYPE_FLOAT) {
            throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
        }
        IVector s = right.toRandomAccessVector();
        IVector d = left.toRandomAccessVector();
        int srcLen = right.size();
        checkIndex(left, 0, srcLen);
        for (int i = 0; i < srcLen; i++) {
            // Writes operator(left[i], right[i]) back into left for each index of right.
            d.writeFloat(i, operator.applyAsFloat(d.readFloat(i), s.readFloat(i)));
        }
    }
}
