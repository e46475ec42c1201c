package com.syvirel.biz.pivot.context.subcube.visitor.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.dic.IDictionary;
import com.syvirel.biz.pivot.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.syvirel.biz.pivot.context.subcube.visitor.IFilterVisitor;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import gnu.trove.list.array.TIntArrayList;

import java.util.Iterator;
import java.util.List;

/**
 * A visitor filter that dictionarize leaf comparison conditions.
 * This is an {@link IFilterVisitor} that delegate the dictionarized values to an underlying {@link IDictionarizedFilterVisitor}.
 *
 * @param <T> the resulting type of the visitor
 */
public class DictionarizingFilterVisitor<T> implements IFilterVisitor<T> {

    /** The value that will be replaced by the constant true filter. */
    protected static final int ANY = -1;

    /** The value that will be replaced by the constant false filter. */
    protected static final int NONE = -2;

    /** The delegate visitor */
    protected final IDictionarizedFilterVisitor<T> underlying;

    /** The mapping */
    protected final IHierarchicalMapping mapping;

    /**
     * Constructor.
     *
     * @param underlying the dictionarized visitor
     * @param mapping of the cube
     */
    public DictionarizingFilterVisitor(IDictionarizedFilterVisitor<T> underlying, IHierarchicalMapping mapping) {
        this.underlying = underlying;
        this.mapping = mapping;
    }

    @Override
    public T alwaysFalse() {
        return underlying.alwaysFalse();
    }

    @Override
    public T alwaysTrue() {
        return underlying.alwaysTrue();
    }

    @Override
    public T equals(int mappingCoord, Object value) {
        final int dictionarizedValue = dictionarize(mappingCoord, value);
        // A null value dictionarizes to ANY, so the equality turns into the conjunction neutral
        // element instead of reaching the underlying visitor.
        if (dictionarizedValue == ANY) {
            // Replace by always true
            return alwaysTrue();
        } else if (dictionarizedValue == NONE) {
            // Replace by always false
            return alwaysFalse();
        }
        return underlying.equals(mappingCoord, dictionarizedValue);
    }

    @Override
    public T in(int mappingCoord, Iterator<Object> values) {
        // Values are dictionarized one by one. For example, [x at position 3, an unknown value, y
        // at position 7] becomes in(coord, [3, 7]).
        final TIntArrayList dictionarizedValues = new TIntArrayList();
        while (values.hasNext()) {
            final int next = dictionarize(mappingCoord, values.next());
            // A single null value makes the whole membership test true, so the rest of the
            // iterator is not read.
            if (next == ANY) {
                // Replace by always true
                return alwaysTrue();
            } else if (next == NONE) {
                // Do not add to the list
            } else {
                dictionarizedValues.add(next);
            }
        }
        // Every value was unknown to the dictionary, so nothing can match.
        if (dictionarizedValues.isEmpty()) {
            // Nothing to select, replace by always false
            return alwaysFalse();
        }

        return underlying.in(mappingCoord, dictionarizedValues);
    }

    @Override
    public T and(T v1, T v2) {
        return underlying.and(v1, v2);
    }

    @Override
    public T and(List<T> values) {
        return underlying.and(values);
    }

    @Override
    public T or(T v1, T v2) {
        return underlying.or(v1, v2);
    }

    @Override
    public T or(List<T> values) {
        return underlying.or(values);
    }

    @Override
    public T not(T v1) {
        return underlying.not(v1);
    }

    /**
     * Dictionarize the value. Use the dictionaries to reduce complexity as much as possible.
     *
     * @param mappingCoord the coordinate
     * @param value to dictionarize
     * @return the dictionarized value (possibly {@link #ANY} or {@link #NONE}).
     */
    protected int dictionarize(int mappingCoord, Object value) {
        // Returns a dictionary position, ANY for null, or NONE for a value absent from the
        // dictionary. ANY and NONE are negative.
        int res;
        if (value == null) {
            // Null is always included
            res = ANY;
        } else {
            // Dictionarize the value using the mapping dictionaries
            final IDictionary<Object> dictionary = mapping.getDictionaries()[mappingCoord];

            int position;
            try {
                // A value whose type does not fit the level's dictionary raises
                // ClassCastException. It is rethrown with the level and its data type.
                position = dictionary.getPosition(value);
            } catch (java.lang.ClassCastException e) {
                throw new IxdaRoRuntimeException(
                        "Trying to grant " + value + " on level " + mapping.getLevelInfo(mappingCoord) + " of type "
                                + mapping.getLevelInfo(mappingCoord).getDataType() + ". Dictionary is " + dictionary, e);
            }
            // The dictionary's -1 for a missing value is turned into NONE here, so it is never
            // mistaken for ANY, which is also -1.
            if (position != -1) {
                res = position;

            } else {
                /* This value doesn't exist in the dictionary: nothing can match it. */
                res = NONE;
            }
        }
        return res;
    }

}
