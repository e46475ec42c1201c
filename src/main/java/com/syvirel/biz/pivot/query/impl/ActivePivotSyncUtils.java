package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.fwk.IxdaRoException;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;

/**
 * Runs actions on a version of a pivot as queries, so that they go through its query manager
 * (time limit, cancellation, statistics).
 */
public final class ActivePivotSyncUtils {

	private ActivePivotSyncUtils() {
	}

	/**
	 * Runs an action on a version of a pivot and waits for its result.
	 *
	 * @param pivot the version of the pivot
	 * @param action the action
	 * @param context the user context to run the action in, {@code null} for the current one
	 * @param <T> the type of the result
	 * @return the result of the action
	 * @throws IxdaRoException if the action fails
	 */
	public static <T> T activePivotSyncExec(
			final IActivePivotVersion pivot,
			final ASimpleAction<T> action,
			final IContextSnapshot context) throws IxdaRoException {
		final ActivePivotSyncActionQuery<T> query = new ActivePivotSyncActionQuery<>(action);
		if (context == null) {
			return pivot.execute(query);
		}
		final IContext pivotContext = pivot.getContext();
		final IContextSnapshot previous = pivotContext.apply(context);
		try {
			return pivot.execute(query);
		} finally {
			pivotContext.restore(previous);
		}
	}

	/**
	 * An action run on a version of a pivot.
	 *
	 * @param <T> the type of the result
	 */
	public abstract static class ASimpleAction<T> {

		/**
		 * @param pivotVersion the version of the pivot
		 * @return the result
		 * @throws IxdaRoException if the action fails
		 */
		protected abstract T execute(IActivePivotVersion pivotVersion) throws IxdaRoException;

		/**
		 * Runs the action.
		 *
		 * @param pivotVersion the version of the pivot
		 * @return the result
		 * @throws IxdaRoException if the action fails
		 */
		public T run(IActivePivotVersion pivotVersion) throws IxdaRoException {
			return execute(pivotVersion);
		}

	}

}
