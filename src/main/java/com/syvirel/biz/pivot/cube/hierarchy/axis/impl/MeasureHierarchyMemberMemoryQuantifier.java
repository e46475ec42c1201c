package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.monitoring.memory.IOnHeapMemoryQuantifier;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.fwk.types.impl.PluginValue;

/** Memory quantifier for the members of a measure hierarchy. */
public class MeasureHierarchyMemberMemoryQuantifier extends PluginValue
        implements
        IOnHeapMemoryQuantifier<IMeasureHierarchyVersion> {
    /** Plugin key. */
    public static final String PLUGIN_KEY = "MEASURE_HIERARCHY_MEMBER";
    /** Estimated Memory size of a measure, combining roughly itself and its descriptions. */
    protected static final int MEASURE_SIZE;

    static {
        // Sizes are in bytes.
        final int aggregationSize = 48;
        final int propertySize = 32;
        MEASURE_SIZE = 153;
    }

    @Override
    public Object key() {
        return PLUGIN_KEY;
    }

    @Override
    public String description() {
        return "Plugin evaluating the on-heap size of a Measure level based on its number of members.";
    }

    @Override
    public long computeStatistics(final IMeasureHierarchyVersion version) {
        // Only the first level is read, and it must be an IMeasureLevel, or the cast throws.
        return estimateSize(((IMeasureLevel) version.getLevels().get(0)).getMembers().size());
    }

    /**
     * Estimates the size of a measure level from its number of measure members.
     *
     * @param numberMember Number of measure of the hierarchy.
     * @return the estimated size.
     */
    public static long estimateSize(final int numberMember) {
        // For example, 10 members give 28 + 10 + 10 × 153 = 1568 bytes. With no members the
        // estimate is 28.
        return 28 + numberMember + numberMember * MEASURE_SIZE;
    }
}
