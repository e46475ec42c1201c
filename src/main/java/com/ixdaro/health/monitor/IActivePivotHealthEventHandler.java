package com.ixdaro.health.monitor;

import com.ixdaro.health.monitor.impl.ActivePivotContinuousQueryRegistered;
import com.ixdaro.health.monitor.impl.ActivePivotContinuousQueryUnregistered;
import com.ixdaro.health.monitor.impl.ActivePivotContinuousQueryUpdated;
import com.ixdaro.health.monitor.impl.ActivePivotQueryDone;
import com.ixdaro.health.monitor.impl.ActivePivotQueryFailed;
import com.ixdaro.health.monitor.impl.ActivePivotTransactionCommittedEvent;
import com.ixdaro.health.monitor.impl.ActivePivotTransactionRolledBackEvent;
import com.ixdaro.health.monitor.impl.ActivePivotTransactionStartedEvent;
import com.ixdaro.health.monitor.impl.SlowActivePivotQuery;

/**
 * Extension of {@link IHealthEventHandler} dedicated to {@link IActivePivotHealthEvent
 * ActivePivot-related events}.
 * <p>
 * In addition to handling the base {@link IHealthEvent} methods, this interface allows
 * to dispatch performance events to specific methods.
 * </p>
 */
public interface IActivePivotHealthEventHandler extends IHealthEventHandler {

    /**
     * Handle a {@link SlowActivePivotQuery}.
     *
     * @param q Query info
     */
    default void onSlowActivePivotQuery(SlowActivePivotQuery q) {
        // Every default here forwards to onUnknownEvent. An implementer therefore overrides only
        // the events it cares about, and the rest take the generic path.
        onUnknownEvent(q);
    }

    /**
     * Handle an {@link ActivePivotQueryDone}.
     *
     * @param q Query info
     */
    default void onActivePivotQueryDone(ActivePivotQueryDone q) {
        onUnknownEvent(q);
    }

    /**
     * Handle an {@link ActivePivotQueryFailed}.
     *
     * @param q Query info
     */
    default void onActivePivotQueryFailed(ActivePivotQueryFailed q) {
        onUnknownEvent(q);
    }

    /**
     * Handle an {@link ActivePivotContinuousQueryRegistered}.
     *
     * @param q Query info
     */
    default void onActivePivotContinuousQueryRegistered(final ActivePivotContinuousQueryRegistered q) {
        // Continuous-query lifecycle events fall back the same way unless overridden.
        onUnknownEvent(q);
    }

    /**
     * Handle an {@link ActivePivotContinuousQueryUnregistered}.
     *
     * @param q Query info
     */
    default void onActivePivotContinuousQueryUnregistered(final ActivePivotContinuousQueryUnregistered q) {
        onUnknownEvent(q);
    }

    /**
     * Handle an {@link ActivePivotContinuousQueryUpdated}.
     *
     * @param q Query info
     */
    default void onActivePivotContinuousQueryUpdated(final ActivePivotContinuousQueryUpdated q) {
        onUnknownEvent(q);
    }

    /**
     * Handle an {@link ActivePivotTransactionStartedEvent}.
     *
     * @param event Transaction info
     */
    default void onActivePivotTransactionStarted(final ActivePivotTransactionStartedEvent event) {
        onUnknownEvent(event);
    }

    /**
     * Handle an {@link ActivePivotTransactionCommittedEvent}.
     *
     * @param event Transaction info
     */
    default void onActivePivotTransactionCommitted(final ActivePivotTransactionCommittedEvent event) {
        onUnknownEvent(event);
    }

    /**
     * Handle an {@link ActivePivotTransactionRolledBackEvent}.
     *
     * @param event Transaction info
     */
    default void onActivePivotTransactionRolledBack(final ActivePivotTransactionRolledBackEvent event) {
        onUnknownEvent(event);
    }

    /**
     * {@link IHealthEvent specialization} for ActivePivot-related events.
     */
    public static interface IActivePivotHealthEvent extends IHealthEvent {

        /**
         * Dispatches to the ActivePivot-specific handler when possible.
         * @param handler the ActivePivot-specific handler
         * @implNote subclasses must implement the other override, {@link #accept(IActivePivotHealthEventHandler)}
         */
        @Override
        public default void accept(final IHealthEventHandler handler) {
            // A handler that does not implement this interface is never rejected. It receives the
            // event through onUnknownEvent instead.
            if (handler instanceof IActivePivotHealthEventHandler) {
                // The cast makes Java pick the abstract overload at compile time. An
                // implementation of that overload must not call back into this one, or the two
                // would recurse.
                this.accept((IActivePivotHealthEventHandler) handler);
            } else {
                handler.onUnknownEvent(this);
            }
        }

        /**
         * Accept ActivePivot-specific events only.
         * @param handler the ActivePivot-specific handler
         * @implNote Generally coded similar to the following:
         * <pre>
         * {@code
         *
         * @Override
         * public void accept(IActivePivotHealthEventHandler handler) {
         *     handler.onActivePivotQueryDone(this);
         * }
         *
         * }
         * </pre>
         */
        public void accept(IActivePivotHealthEventHandler handler);
    }
}
