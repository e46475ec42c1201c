package com.syvirel.biz.pivot.context;

/**
 * Query parameter containing the time limit of the query.
 * See {@link #DEFAULT} for the default value.
 *
 */
public interface IQueriesTimeLimit extends IContextValue{

	/** Default time limit for the query (in seconds). */
	int DEFAULT = 30;

	/**
	 * Gets the time limit parameter.
	 *
	 * @return the time limit in seconds
	 */
	int getTimeLimitInSeconds();
	
	/**
	 * Extracts an {@link IQueriesTimeLimit} from a context.
	 *
	 * @param context
	 *            the context to extract from
	 * @return the {@link IQueriesTimeLimit} or {@code null}
	 */
	static IQueriesTimeLimit getFromContext(IContext context) {
		return context != null ? context.get(IQueriesTimeLimit.class) : null;
	}

	/**
	 * Extracts an {@link IQueriesTimeLimit} from a context.
	 *
	 * @param context
	 *            the context to extract from
	 * @return the {@link IQueriesTimeLimit} or {@code null}
	 */
	static IQueriesTimeLimit getFromContext(IContextSnapshot context) {
		return context != null ? context.get(IQueriesTimeLimit.class) : null;
	}

	/**
	 * Register an {@link IQueriesTimeLimit} in a context (override any previous value).
	 *
	 * @param context the context update (must not be {@code null})
	 * @param queriesTimeLimit the IQueriesTimeLimit to register
	 */
	static void setInContext(IContext context, IQueriesTimeLimit queriesTimeLimit) {
		context.set(IQueriesTimeLimit.class, queriesTimeLimit);
	}
	
}
