package com.syvirel.fwk.monitoring;

import com.syvirel.fwk.IProperty;

import java.util.List;
import java.util.Map;

/**
 * A component exposed to monitoring: its attributes, its operations, its statistics and its
 * monitored children.
 */
public interface IMonitoredComponent {

	/**
	 * @return The attributes that monitoring reads on the component
	 */
	public List<IProperty> getAvailableAttributes();

	/**
	 * @return The operations that monitoring can invoke on the component
	 */
	public List<IOperationInfo> getAvailableOperations();

	/**
	 * @return The statistics of the component, or <code>null</code> if it has none
	 */
	public IStatistics getStatistics();

	/**
	 * @return The monitored children of the component, by name
	 */
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren();

}
