package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.impl.AContextValue;
import com.syvirel.biz.pivot.query.aggregates.IMissedPrefetchBehavior;

/**
 * Behavior to behave when a prefetch has not actually been prefetched, in particular, <br/>
 * <ul>
 *     <li> Wait until the prefetching aggregation completes. </li>
 *     <li> Compute the missed aggregation by querying the database. </li>
 * </ul>
 *
 */
public class MissedPrefetchBehavior extends AContextValue implements IMissedPrefetchBehavior {

    private static final long serialVersionUID = 1L;
    /**
     * Null when built with the no-arg constructor. hashCode and equals accept null.
     */
    protected Behavior behavior;

    public MissedPrefetchBehavior() {}

    public MissedPrefetchBehavior(Behavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public Behavior getBehavior() {
        return behavior;
    }

    public void setBehavior(Behavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public Class<? extends IContextValue> getContextInterface() {
        // Stored in the context under the interface, not under this class.
        return IMissedPrefetchBehavior.class;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((behavior == null) ? 0 : behavior.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals an instance of this class.
        if (getClass() != obj.getClass())
            return false;
        MissedPrefetchBehavior other = (MissedPrefetchBehavior) obj;
        // Behaviors are compared by reference, not with equals.
        if (behavior != other.behavior)
            return false;
        return true;
    }
}
