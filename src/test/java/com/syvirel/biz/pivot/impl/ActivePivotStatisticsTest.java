package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The statistics of a fed cube, built before its start, which refuses without licence.
 */
public class ActivePivotStatisticsTest {

	@Test
	public void testTheProjectionMonitorAloneRecordsTheCommitsAndQueriesAreCountedByType() throws Exception {
		final PivotFixture fixture = new PivotFixture();
		final ActivePivotStatistics statistics = fixture.pivot.getStatistics();
		// Enabled by its monitor name, the projection monitor alone listens to the commits
		statistics.enable(ActivePivotStatistics.PROJECTIONS_MONITOR);
		fixture.feed(PivotFixture.FACTS);
		fixture.pivot.awaitNotifications();
		assertEquals(1L, statistics.projectionMonitor.getIndicator(QuantityMonitor.COUNT));

		// The query manager records each executed query
		statistics.afterQueryExecution(new GetAggregatesQuery(List.of(), List.of(), null), 5L);
		assertArrayEquals(new String[] { "GET_AGGREGATES: 1" }, (String[]) statistics.getStatistic(ActivePivotStatistics.QUERIES_COUNT_BY_TYPE));
		assertEquals(0, statistics.getStatistic(ActivePivotStatistics.ACTIVE_QUERIES_COUNT));
	}

}
