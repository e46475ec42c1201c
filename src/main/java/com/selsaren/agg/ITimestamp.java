package com.selsaren.agg;

import java.io.Serializable;
import java.util.Date;

/**
 * The time of a contribution, shared by all the contributions of a transaction.
 */
public interface ITimestamp extends Serializable {

	/**
	 * @return the time of the contribution, or {@code null} before it is set
	 */
	Date getDate();

}
