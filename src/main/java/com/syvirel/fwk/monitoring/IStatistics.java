package com.syvirel.fwk.monitoring;

import java.util.Set;

/**
 * Named statistics, which are computed while they are enabled.
 */
public interface IStatistics {

	/**
	 * @return The name of the statistics
	 */
	public String getName();

	/**
	 * @return The names of the statistics
	 */
	public Set<String> getStatisticNames();

	/**
	 * @param statisticName The name of a statistic
	 * @return The type of the value of the statistic
	 */
	public Class<?> getType(String statisticName);

	/**
	 * @param statisticName The name of a statistic
	 * @return The value of the statistic, or <code>null</code> if it is unknown
	 */
	public Object getStatistic(String statisticName);

	/**
	 * @return <code>true</code> if the statistics are enabled
	 */
	public boolean isEnabled();

}
