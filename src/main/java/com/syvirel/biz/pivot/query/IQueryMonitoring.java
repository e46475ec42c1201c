package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.context.IContextValue;
import java.util.Map;

/**
 * The context value turning on the monitoring outputs of the queries: execution plan and timings
 * printing, plan export, plan summary and cycle detection. It is kept as text properties.
 */
public interface IQueryMonitoring extends IContextValue, Map<String, String> {

	/**
	 * @return this value, printing the execution plans
	 */
	IQueryMonitoring enableExecutionPlanningPrint();

	/**
	 * @return this value, not printing the execution plans
	 */
	IQueryMonitoring disableExecutionPlanningPrint();

	/**
	 * @return this value, printing the execution timings
	 */
	IQueryMonitoring enableExecutionTimingPrint();

	/**
	 * @return this value, not printing the execution timings
	 */
	IQueryMonitoring disableExecutionTimingPrint();

	/**
	 * @return this value, exporting the query plans
	 */
	IQueryMonitoring enableQueryPlanExport();

	/**
	 * @return this value, not exporting the query plans
	 */
	IQueryMonitoring disableQueryPlanExport();

	/**
	 * @return this value, summarizing the query plans
	 */
	IQueryMonitoring enableQueryPlanSummary();

	/**
	 * @return this value, not summarizing the query plans
	 */
	IQueryMonitoring disableQueryPlanSummary();

	/**
	 * @return this value, detecting the cycles of the query plans
	 */
	IQueryMonitoring enableQueryPlanCycleDetection();

	/**
	 * @return this value, not detecting the cycles of the query plans
	 */
	IQueryMonitoring disableQueryPlanCycleDetection();

	/**
	 * @return whether the execution plans are printed
	 */
	boolean executionPlanPrint();

	/**
	 * @return whether the execution timings are printed
	 */
	boolean executionTimingPrint();

	/**
	 * @return whether the query plans are exported
	 */
	boolean queryPlanExport();

	/**
	 * @return whether the query plans are summarized
	 */
	boolean queryPlanSummary();

	/**
	 * @return whether the cycles of the query plans are detected
	 */
	boolean queryPlanCycleDetection();

	@Override
	IQueryMonitoring clone();

}
