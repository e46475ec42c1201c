package com.syvirel.biz.pivot.context.subcube.visitor;

import java.util.Iterator;
import java.util.List;

/**
 * A visitor over a {@link ISubCubeProperties}.
 *
 * @param <T> the result type of the visitor
 */
public interface ISubCubeVisitor<T> {

    /** @return the neutral element for disjunction visiting */
    T alwaysFalse();

    /** @return the neutral element for conjunction visiting */
    T alwaysTrue();

    /**
     * Visits an equality test.
     *
     * @param mappingCoord the coordinate
     * @param value the value to match
     * @return the result of the equality test.
     */
    T equals(int mappingCoord, Object value);

    /**
     * Visits a membership test.
     *
     * @param mappingCoord the coordinate
     * @param values the list of value to match against
     * @return the result of the membership test.
     */
    T in(int mappingCoord, Iterator<Object> values);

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

    /**
     * Should equality tests on the special analysis levels be ignored?
     *
     * @return <code>true</code> if the conditions on the special analysis levels should be ignored
     */
    default boolean shouldIgnoreAnalysisLevels() {
        // The default skips analysis-level equality tests. A visitor that must see them has to
        // override this to return false.
        return true;
    }

}
