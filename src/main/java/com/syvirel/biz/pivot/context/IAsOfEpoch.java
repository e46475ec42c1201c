package com.syvirel.biz.pivot.context;

/**
 * Represents the epoch we want to slice the query as of.
 *
 *
 */
public interface IAsOfEpoch extends IContextValue {

	/**
	 * Gets the epoch.
	 *
	 * @return the epoch at which we want to slice the query, can be null in which case use of last epoch is assumed
	 */
	Long getEpoch();

	/**
	 * Holds true if we want a strict ASOF, i.e. the epoch must be exactly the one we ask.<br/>
	 * If false, the defined epoch will either be the one we ask or, in case it is not available in the datastore, could be the preceding one.
	 *
	 * @return whether the ASOF is strict
	 */
	boolean isStrict();

}
