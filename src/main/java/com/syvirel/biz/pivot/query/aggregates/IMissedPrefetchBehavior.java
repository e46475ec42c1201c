package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.context.IContextValue;

/**
 * {@link IContextValue} dictating what to do when a prefetch happened but
 * the value was missing in the cache when trying to retrieve it. 
 *
 */
public interface IMissedPrefetchBehavior extends IContextValue {
	
	/** Default behavior */
	final Behavior DEFAULT_BEHAVIOR = Behavior.WARN; 

	/**
	 * Behavior to apply
	 */
	public enum Behavior {
		/** Silent behavior */
		SILENT,
		/** Warning behavior */
		WARN,
		/** Exception behavior */
		THROW;
	}
	
	/**
	 * @return the behavior
	 */
	Behavior getBehavior();
}
