package com.syvirel.biz.pivot.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.platform.IPlatform;
import com.selsaren.store.selection.ISelection;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;

import java.util.HashSet;
import java.util.Set;

/**
 * A collection of useful static pivot-related utilities.
 */
public class PivotUtils {

    /** Returns the names of all available aggregated measures */
    public static Set<String> availableAggregatedMeasures(IActivePivot pivot) {
        // Assumes the first hierarchy is the measure hierarchy. The cast fails with
        // ClassCastException otherwise.
        return availableAggregatedMeasures((IMeasureHierarchy) pivot.getHierarchies().get(0));
    }

    /** Returns the names of all available aggregated measures */
    public static Set<String> availableAggregatedMeasures(IMeasureHierarchy measureHierarchy) {
        // A set, so names repeated across levels appear once and order is not kept.
        final Set<String> availableMeasures = new HashSet<>();
        for (IMeasureLevel measureLevel : measureHierarchy.getLevels()) {
            for (IMember member : measureLevel.getMembers()) {
                availableMeasures.add(member.getName());
            }
        }
        return availableMeasures;
    }

    /** Returns the names of all available hierarchies */
    public static Set<String> availableHierarchies(IActivePivot activePivot, boolean omitMeasures) {
        Set<String> availableHierarchies = new HashSet<>();
        for (IHierarchy hierarchy : activePivot.getHierarchies()) {
            // Ordinal 0 is taken to be the measure hierarchy, matching the index 0 assumption
            // above.
            if (omitMeasures && hierarchy.getOrdinal() == 0) {
                continue;
            }

            availableHierarchies.add(hierarchy.getName());
        }
        return availableHierarchies;
    }

    /**
     * Extracts the underlying {@link ISelection} out of an {@link IActivePivot}.
     *
     * @return The selection of the given version.
     * @throws IxdaRoRuntimeException If the given instance is not an {@link ActivePivotVersion}.
     */
    public static ISelection extractSelection(IActivePivot version) {
        // Only ActivePivotVersion is handled. Any other IActivePivot, including other
        // IActivePivotVersion implementations, ends in the exception below.
        if (version instanceof ActivePivotVersion) {
            return ((ActivePivotVersion) version).getBase().getSelectionSession().getCubeSelection();
        }

        throw new IxdaRoRuntimeException("Unsupported IActivePivotVersion implementation: " + version);
    }

    /**
     * Returns the given {@link IActivePivot} as an {@link IActivePivotVersion}.
     *
     * @return The corresponding version.
     * @throws IxdaRoRuntimeException If the {@link IActivePivot} is not an {@link IActivePivotVersion}.
     */
    public static IActivePivotVersion getVersion(IActivePivot pivot) {
        if (pivot instanceof IActivePivotVersion) {
            return (IActivePivotVersion) pivot;
        }
        throw new IxdaRoRuntimeException("Cannot extract version of this IActivePivot instance: " + pivot);
    }

    /**
     * Retrieves the processor count of the current platform.
     *
     * @return the processor count of the current platform.
     */
    public static int retrieveNumberOfAllowedCores() {
        // Queried on every call, unlike the count PartitioningManager caches when its class loads.
        return IPlatform.CURRENT_PLATFORM.getProcessorCount();
    }
}
