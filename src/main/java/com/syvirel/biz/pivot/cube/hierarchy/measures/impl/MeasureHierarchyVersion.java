/*
 * Binds a MeasureHierarchy to an epoch. The constructor builds a separate MeasureHierarchy from
 * the base's hierarchy info and its current members, and all read methods delegate to that
 * snapshot. Because merges on the base build a new level, its later merges do not change the
 * snapshot's member list. Memory statistics and base registration go to the base itself. Rewriting
 * asks the context for the rewritten base and wraps it in a new version at the new epoch.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.ixdaro.pivot.internal.structure.IInternalHierarchyVersion;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ABasedVersion;
import com.selsaren.pivot.hierarchy.impl.MeasureHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Version of {@link MeasureHierarchy}
 */
public class MeasureHierarchyVersion
        extends ABasedVersion<MeasureHierarchyVersion, MeasureHierarchy, MeasureHierarchyTransaction>
        implements IMeasureHierarchyVersion, IInternalHierarchyVersion {

    private static final long serialVersionUID = 1L;

    /** The underlying without epoch */
    protected final MeasureHierarchy underlying;

    /**
     * Constructor
     *
     * @param epoch for which the version is created
     * @param base the base of the version
     */
    public MeasureHierarchyVersion(IEpoch epoch, MeasureHierarchy base) {
        // The superclass keeps the epoch and the base; the base stays reachable as the base field
        // used by statistics, registration and rewrite.
        super(epoch, base);
        // The snapshot is built once here, so member lookups on this version reflect the base's
        // members at construction time.
        this.underlying = buildUnderlying(base);
    }

    /**
     * Build the underlying
     *
     * @param base of underlying creation
     * @return clone of the base
     */
    protected MeasureHierarchy buildUnderlying(MeasureHierarchy base) {
        // The base's members already include the native measures, so the constructor normally
        // finds them and appends nothing.
        return new MeasureHierarchy(base.getHierarchyInfo(), base.retrieveMembers());
    }

    @Override
    public int getOrdinal() {
        // The ordinal and the other reads come from the snapshot, which shares the base's
        // hierarchy info.
        return this.underlying.getOrdinal();
    }

    @Override
    public List<? extends IMeasureLevel> getLevels() {
        return this.underlying.getLevels();
    }

    @Override
    public IMeasureHierarchy cloneWithMembers(List<? extends IMember> members) {
        return this.underlying.cloneWithMembers(members);
    }

    @Override
    public boolean isEmpty() {
        return this.underlying.isEmpty();
    }

    @Override
    public List<? extends IMeasureMember> retrieveMembers(int depth) {
        return this.underlying.retrieveMembers(depth);
    }

    @Override
    public List<? extends IMeasureMember> retrieveMembers(String[] stringPath) {
        return this.underlying.retrieveMembers(stringPath);
    }

    @Override
    public List<? extends IMeasureMember> retrieveMembers(Object[] objectPath) {
        return this.underlying.retrieveMembers(objectPath);
    }

    @Override
    public List<? extends IMeasureMember> retrieveMembers() {
        return this.underlying.retrieveMembers();
    }

    @Override
    public Iterator<? extends IMeasureMember> membersIterator(int depth) {
        return this.underlying.membersIterator(depth);
    }

    @Override
    public Iterator<? extends IMeasureMember> membersIterator(String[] stringPath) {
        return this.underlying.membersIterator(stringPath);
    }

    @Override
    public Iterator<? extends IMeasureMember> membersIterator(Object[] objectPath) {
        return this.underlying.membersIterator(objectPath);
    }

    @Override
    public String getName() {
        return this.underlying.getName();
    }

    @Override
    public Properties getProperties() {
        return this.underlying.getProperties();
    }

    @Override
    public IHierarchyInfo getHierarchyInfo() {
        return this.underlying.getHierarchyInfo();
    }

    @Override
    public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
        // The base, not the snapshot, is handed to the consumer.
        baseConsumer.accept(base);
    }

    @Override
    public IMemoryStatistic getMemoryStatistic() {
        // Passing this version lets the member quantifier measure this version, while the base
        // builds the statistic tree.
        return base.getMemoryStatistic(this);
    }

    @Override
    public MeasureHierarchyVersion rewrite(final IEpoch newEpoch, final IPivotVersionTreeRewriting.IPivotVersionRewriteContext rewriteContext) {
        // The rewritten base comes from the context, and a new snapshot is then built from it for
        // the new epoch.
        final MeasureHierarchy newBase = rewriteContext.getRewrittenBase(base);
        return new MeasureHierarchyVersion(newEpoch, newBase);
    }
}
