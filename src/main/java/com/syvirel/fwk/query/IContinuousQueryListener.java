package com.syvirel.fwk.query;

/**
 * Listener of {@link IContinuousQuery}s view updates
 * 
 * 
 * @param <R> Type of result values of the query
 * @param <U> Type of update object for this query result type
 * @see IContinuousQuery#start(IContinuousQueryListener)
 * @see IContinuousQuery#stop(IContinuousQueryListener)
 */
public interface IContinuousQueryListener<R, U extends IContinuousQueryUpdate<R>> {

	/**
	 * Initialization upon registration of a listener by the {@link IContinuousQuery}.
	 * @param continuousQuery The continuous query
	 */
	@SuppressWarnings("unused")
	default void registration(IContinuousQuery<? extends R, ? extends U> continuousQuery) {
		// Do nothing
	}
	
	/**
	 * Termination upon deregistration of a listener by the {@link IContinuousQuery}.
	 * @param continuousQuery The continuous query
	 */
	@SuppressWarnings("unused")
	default void deregistration(IContinuousQuery<? extends R, ? extends U> continuousQuery) {
		// Do nothing
	}
	
	/**
	 * Action to perform upon reset of some events queryable by the {@link IContinuousQuery}
	 * @param eventSource Reset source
	 * @param renewPoints Whether point columns may have been modified
	 * @param continuousQuery The continuous query
	 */
	@SuppressWarnings("unused")
	default void reset(IContinuouslyQueryable eventSource, boolean renewPoints, IContinuousQuery<? extends R, ? extends U> continuousQuery) {
		// By default a reset counts as a deregistration. A listener that should stay active across
		// resets has to override this method.
		deregistration(continuousQuery);
	}
	
	/**
	 * Processing of the query view updates.
	 * @param update Update object containing the necessary information to reconcile the set of changed members
	 *               with the current view.
	 */
	void viewUpdated(U update);
}
