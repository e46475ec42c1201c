/*
 * Package-visible flags for query monitoring: execution plan and timing printing, query plan
 * summary, and cycle detection in the query plan, which alone starts enabled.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter(AccessLevel.PACKAGE)
@Setter(AccessLevel.PACKAGE)
@EqualsAndHashCode
class MonitoringState {

    private volatile boolean executionPlanPrint = false;
    private volatile boolean executionTimingPrint = false;
    private volatile boolean queryPlanSummary = false;
    private volatile boolean detectCyclesInQueryPlan = true;
}
