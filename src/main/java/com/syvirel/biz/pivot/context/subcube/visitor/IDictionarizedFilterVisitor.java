package com.syvirel.biz.pivot.context.subcube.visitor;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;

/**
 * A visitor over a {@link ISubCubeProperties}.
 * <p>
 * {@link #equals(int, int)} and {@link #in(int, TIntArrayList)} are visited using dictionarized values.
 *
 * @param <T> the result type of the visitor
 */
public interface IDictionarizedFilterVisitor<T> {

    /** @return the neutral element for disjunction visiting */
    T alwaysFalse();

    /** @return the neutral element for conjunction visiting */
    T alwaysTrue();

    /**
     * Visits an equality test on the dictionarized values.
     *
     * @param mappingCoord the coordinate
     * @param value the value to match (dictionarized)
     * @return the result of the equality test.
     */
    T equals(int mappingCoord, int value);

    /**
     * Visits a membership test on the dictionarized values.
     *
     * @param mappingCoord the coordinate
     * @param values the value to match against (dictionarized)
     * @return the result of the membership test.
     */
    T in(int mappingCoord, TIntArrayList values);

    /**
     * Visits a conjunction node.
     *
     * @param v1 the first operand
     * @param v2 the second operand
     * @return the result of the visit
     */
    T and(T v1, T v2);

    /**
     * Visits a conjunction node.
     *
     * @param values the list of operands
     * @return the result of the visit
     */
    T and(List<T> values);

    /**
     * Visits a disjunction node.
     *
     * @param v1 the first operand
     * @param v2 the second operand
     * @return the result of the visit
     */
    T or(T v1, T v2);

    /**
     * Visits a disjunction node.
     *
     * @param values the list of operands
     * @return the result of the visit
     */
    T or(List<T> values);

    /**
     * Visits a negation node.
     *
     * @param v1 the operand
     * @return the result of the visit
     */
    T not(T v1);

}
