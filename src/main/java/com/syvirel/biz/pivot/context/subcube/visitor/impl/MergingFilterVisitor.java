/*
 * Runs two dictionarized filter visitors in lockstep, so that one walk over a filter yields both
 * of their results at once. Each leaf test forwards the same coordinate and dictionarized values
 * to both visitors. Each combinator splits its incoming pairs, sending the left parts to the first
 * visitor and the right parts to the second, then pairs the two results. The constant true and
 * false pairs are built once and reused.
 */
package com.syvirel.biz.pivot.context.subcube.visitor.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.syvirel.biz.pivot.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * A visitor that runs two underlying filter visitors side by side and pairs their results.
 *
 * @param <FirstT> the type of the first visitor
 * @param <SecondT> the type of the second visitor
 */
public class MergingFilterVisitor<FirstT, SecondT> implements IDictionarizedFilterVisitor<IPair<FirstT, SecondT>> {

    /** Cached value of the neutral element for conjunction visiting */
    protected final IPair<FirstT, SecondT> alwaysTrue;

    /** Cached value of the neutral element for disjunction visiting */
    protected final IPair<FirstT, SecondT> alwaysFalse;

    /** First underlying filter visitor */
    @DeprecatedApi(forRemoval = "6.1.0", rationale = "Use a compliant name")
    protected final IDictionarizedFilterVisitor<FirstT> a;

    /** Second underlying filter visitor */
    @DeprecatedApi(forRemoval = "6.1.0", rationale = "Use a compliant name")
    protected final IDictionarizedFilterVisitor<SecondT> b;

    /** Constructor. */
    public MergingFilterVisitor(IDictionarizedFilterVisitor<FirstT> firstVisitor, IDictionarizedFilterVisitor<SecondT> secondVisitor) {
        this.a = firstVisitor;
        this.b = secondVisitor;
        // Both neutral pairs are computed eagerly here, so a null visitor fails at construction.
        // Every later alwaysTrue or alwaysFalse call returns these same instances.
        this.alwaysTrue = new Pair<>(firstVisitor.alwaysTrue(), secondVisitor.alwaysTrue());
        this.alwaysFalse = new Pair<>(firstVisitor.alwaysFalse(), secondVisitor.alwaysFalse());
    }

    @Override
    public IPair<FirstT, SecondT> alwaysFalse() {
        return alwaysFalse;
    }

    @Override
    public IPair<FirstT, SecondT> alwaysTrue() {
        return alwaysTrue;
    }

    @Override
    public IPair<FirstT, SecondT> equals(int mappingCoord, int value) {
        // The first visitor's result goes left and the second's goes right, keeping the invariant
        // that each side equals what that visitor alone would produce.
        return new Pair<>(
                a.equals(mappingCoord, value),
                b.equals(mappingCoord, value)
        );
    }

    @Override
    public IPair<FirstT, SecondT> in(int mappingCoord, TIntArrayList values) {
        // Both visitors receive the same values list instance, so any change the first visitor
        // makes to it is seen by the second.
        return new Pair<>(
                a.in(mappingCoord, values),
                b.in(mappingCoord, values)
        );
    }

    @Override
    public IPair<FirstT, SecondT> and(IPair<FirstT, SecondT> v1, IPair<FirstT, SecondT> v2) {
        // Left operands are combined only with left operands, and right only with right, so the
        // results of the two visitors never mix.
        return new Pair<>(
                a.and(v1.getLeft(), v2.getLeft()),
                b.and(v1.getRight(), v2.getRight())
        );
    }

    @Override
    public IPair<FirstT, SecondT> and(List<IPair<FirstT, SecondT>> values) {
        // Splits the operand pairs into two lists sized to the operand count, keeping their order.
        // For example, (x1,y1),(x2,y2) gives [x1,x2] and [y1,y2]. An empty input gives two empty
        // lists.
        final List<FirstT> la = new ArrayList<>(values.size());
        final List<SecondT> lb = new ArrayList<>(values.size());
        for (final IPair<FirstT, SecondT> value : values) {
            la.add(value.getLeft());
            lb.add(value.getRight());
        }
        return new Pair<>(
                a.and(la),
                b.and(lb)
        );
    }

    @Override
    public IPair<FirstT, SecondT> or(IPair<FirstT, SecondT> v1, IPair<FirstT, SecondT> v2) {
        return new Pair<>(
                a.or(v1.getLeft(), v2.getLeft()),
                b.or(v1.getRight(), v2.getRight())
        );
    }

    @Override
    public IPair<FirstT, SecondT> or(List<IPair<FirstT, SecondT>> values) {
        // Splits the operands in the same way as the list form of and.
        final List<FirstT> la = new ArrayList<>(values.size());
        final List<SecondT> lb = new ArrayList<>(values.size());
        for (final IPair<FirstT, SecondT> value : values) {
            la.add(value.getLeft());
            lb.add(value.getRight());
        }
        return new Pair<>(
                a.or(la),
                b.or(lb)
        );
    }

    @Override
    public IPair<FirstT, SecondT> not(IPair<FirstT, SecondT> v1) {
        // Each side is negated by its own visitor.
        return new Pair<>(
                a.not(v1.getLeft()),
                b.not(v1.getRight())
        );
    }
}
