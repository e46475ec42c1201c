package com.syvirel.biz.pivot.query;

/**
 * An update of a continuous query identified by the id of the event that caused it.
 */
public interface IContinuousQueryUpdateWithId {

	/**
	 * @return the id of the event that caused the update
	 */
	long getEventId();

}
