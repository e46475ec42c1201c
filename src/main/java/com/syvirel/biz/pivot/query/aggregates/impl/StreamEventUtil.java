package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IActivePivotVersionAware;
import com.syvirel.biz.pivot.query.aggregates.IResettingEvent;

import java.util.Map;

/**
 * Utility class for handling {@link IResettingEvent} and {@link IActivePivotVersionAware}.
 *
 */
public class StreamEventUtil {

    private StreamEventUtil() {
        // not used
    }

    /**
     * Indicates whether the given event should reset the listener or not.
     *
     * @param event
     * @return whether the given event should reset the listener or not.
     */
    public static boolean isResetEvent(Object event) {
        // Anything not an IResettingEvent, including null, never resets.
        return event instanceof IResettingEvent && ((IResettingEvent) event).shouldReset();
    }

    /**
     * Retrieves the branch of an event.
     *
     * @param event the event to retrieve the branch from
     * @param epoch the epoch
     * @return the branch of the event or the epoch
     */
    public static String getEventBranch(Object event, IEpoch epoch) {
        String branch;
        // Precedence: the event's own version, then the epoch, then the master branch; a null
        // event with a null epoch yields master.
        if (event instanceof IActivePivotVersionAware) {
            branch = ((IActivePivotVersionAware) event).getActivePivotVersion().getEpoch().getBranch();
        } else if (epoch != null) {
            branch = epoch.getBranch();
        } else {
            branch = IEpoch.MASTER_BRANCH_NAME;
        }
        return branch;
    }

    /**
     * Retrieves the head of an event.
     *
     * @param event the event to retrieve the heads from
     * @return the heads of the event, or {@code null} if the event is not version aware
     */
    public static Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getEventHeads(Object event) {
        if (event instanceof IActivePivotVersionAware) {
            return ((IActivePivotVersionAware) event).getHeads();
        } else {
            return null;
        }
    }

    /**
     * Retrieves the pivot version of an event.
     *
     * @param event to retrieve the pivot version from
     * @param epoch the epoch
     * @param heads the version heads
     * @return the pivot version of the event, if found, {@code null} if not.
     */
    public static IActivePivotVersion getEventPivotVersion(Object event,
                                                           IEpoch epoch,
                                                           Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
        // Without heads the result is null, even for a version-aware event.
        if (heads == null) {
            return null;
        }

        IActivePivotVersion eventVersion;
        // A version-aware event carries its version, so heads are consulted only for other events.
        if (event instanceof IActivePivotVersionAware) {
            eventVersion = ((IActivePivotVersionAware) event).getActivePivotVersion();
        } else if (epoch != null) {
            // A branch with no head yields null.
            final IHeadInfo<? extends IActivePivotVersion> info = heads.get(epoch.getBranch());
            // No head for this branch
            if (null == info) {
                return null;
            }

            eventVersion = info.getVersion();
        } else {
            // With no epoch, the master head is used.
            final IHeadInfo<? extends IActivePivotVersion> info = heads.get(IEpoch.MASTER_BRANCH_NAME);
            if (null == info) {
                return null;
            }

            eventVersion = info.getVersion();
        }
        return eventVersion;
    }

}
