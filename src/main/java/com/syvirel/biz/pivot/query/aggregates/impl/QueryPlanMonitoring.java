package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Class holding the state to be monitored for discovery in the GUI.
 */
public class QueryPlanMonitoring implements IMonitoredComponent {  

	/** The state to be exposed for discovery in the GUI */
	private final MonitoringState monitoringState = new MonitoringState();

	@Override
	public List<IProperty> getAvailableAttributes() {
		return availableAttributes;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public IStatistics getStatistics() {
		// No statistics are exposed.
		return null;
	}   

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		// No monitored children are exposed.
		return null;
	}   

	/* Operations */ 
	/** A call to this method enables the full logging of the executionPlan */
	public void enableExecutionPlanningPrintFull() {
		// Only the print flag is set. Summary mode keeps its current value, so an earlier summary
		// setting still applies.
		this.monitoringState.setExecutionPlanPrint(true);
	}

	/** A call to this method enables the logging of the executionPlan with summary */
	public void enableExecutionPlanningPrintAsSummary() {
		// Summary mode is a single flag shared by plan and timing printing. Turning it on here
		// also affects timing output.
		this.monitoringState.setExecutionPlanPrint(true);
		this.monitoringState.setQueryPlanSummary(true);
	}

	/** A call to this method disables the logging of the executionPlan */
	public void disableExecutionPlanningPrint() {
		// Summary mode stays as it was.
		this.monitoringState.setExecutionPlanPrint(false); 
	}

	/** A call to this method enables the logging of the execution timing of all RetrievalPlans */
	public void enableExecutionTimingPrintFull() {
		this.monitoringState.setExecutionTimingPrint(true);
	}

	/** A call to this method enables the logging of the execution timing of all RetrievalPlans with summary mode */
	public void enableExecutionTimingPrintAsSummary() {
		// This also switches plan printing to summary if plan printing is on.
		this.monitoringState.setExecutionTimingPrint(true);
		this.monitoringState.setQueryPlanSummary(true);
	}

	/** A call to this method disables the logging of the execution timing of all RetrievalPlans */
	public void disableExecutionTimingPrint() {
		this.monitoringState.setExecutionTimingPrint(false); 
	}

	/** Enables QueryPlan summary mode*/
	public void enableQueryPlanSummary() {
		this.monitoringState.setQueryPlanSummary(true);
	}

	/** Disables QueryPlan summary mode*/
	public void disableQueryPlanSummary() {
		this.monitoringState.setQueryPlanSummary(false);
	}

	public boolean hasExecutionPlanningPrintEnabled() {
		return this.monitoringState.isExecutionPlanPrint();
	}

	public boolean hasExecutionTimingPrintEnabled() {
		return this.monitoringState.isExecutionTimingPrint();
	}

	public boolean hasQueryPlanSummaryEnabled() {
		return this.monitoringState.isQueryPlanSummary();
	}
	
	/** Enables cycle detection for all query plans.*/
	public void enableQueryPlanCycleDetection() {
		this.monitoringState.setDetectCyclesInQueryPlan(true);
	}

	/** Disables cycle detection for all query plans.*/
	public void disableQueryPlanCycleDetection() {
		this.monitoringState.setDetectCyclesInQueryPlan(false);
	}

	/** Returns whether cycle detection is enabled for all query plans.*/
	public boolean detectCyclesInQueryPlan() {
		return this.monitoringState.isDetectCyclesInQueryPlan();
	}
	
	/**
	 * @return the monitoringState
	 */
	public MonitoringState getMonitoringState() {
		return this.monitoringState;
	}

	/**
	 * Static, so every instance shares it. It is empty and immutable.
	 */
	protected static final List<IProperty> availableAttributes = 
		Collections.emptyList();

	protected static final List<IOperationInfo> availableOperations;
	static {
		List<IOperationInfo> _availableOperations = new ArrayList<>();

		// Each name matches a public method of this class. Only these seven methods are listed as
		// operations.
		_availableOperations.add(new SimpleCallOperationInfo("enableExecutionPlanningPrintFull", "Enable full logging for the execution plan"));
		_availableOperations.add(new SimpleCallOperationInfo("enableExecutionPlanningPrintAsSummary", "Enable logging for the execution plan as summary"));
		_availableOperations.add(new SimpleCallOperationInfo("disableExecutionPlanningPrint", "Disable logging for the execution plan"));
		_availableOperations.add(new SimpleCallOperationInfo("enableExecutionTimingPrintFull", "Enable full logging for execution plan timing"));
		_availableOperations.add(new SimpleCallOperationInfo("enableExecutionTimingPrintAsSummary", "Enable logging for execution plan timing as summary"));
		_availableOperations.add(new SimpleCallOperationInfo("disableExecutionTimingPrint", "Disable logging for execution plan timing"));
		_availableOperations.add(new SimpleCallOperationInfo("disableQueryPlanSummary", "Disable summary mode for the query plan creation"));

		// Wrapped so callers of getAvailableOperations cannot change the shared static list.
		availableOperations = Collections.unmodifiableList(_availableOperations);
	}

}
