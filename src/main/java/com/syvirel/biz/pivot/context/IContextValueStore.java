package com.syvirel.biz.pivot.context;

/**
 * Interface used to store {@link IContextValue} to be passed to a query.
 */
public interface IContextValueStore {

	/**
	 * Returns the {@link IContextValue} associated with the specified interface 
	 */
	<T extends IContextValue> T get(Class<T> key);

	/**
	 * Tells if the store is restricted to local/master data or to support offline queries
	 */
	boolean isRestrictedToLocalAccess();

}
