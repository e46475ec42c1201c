package com.selsaren.monitoring.statistic;

import java.io.Serializable;

/**
 * A typed attribute attached to a statistic.
 */
public interface IStatisticAttribute extends Serializable {

	/**
	 * Returns the value of this attribute.
	 *
	 * @return the value, boxed
	 */
	Object getValue();

}
