package com.selsaren.monitoring.memory;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;

/**
 * A component able to report the memory it uses as an {@link IMemoryStatistic}.
 */
public interface IMemoryMonitored {

	/**
	 * Computes the memory statistic of this component and of the components it holds.
	 *
	 * @return the memory statistic
	 */
	IMemoryStatistic getMemoryStatistic();

}
