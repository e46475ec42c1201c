package com.syvirel.biz.pivot.context;

/**
 * Query parameter containing limits of cell set return (both during processing and after that).
 * See {@link #DEFAULT_INTERMEDIATE_LIMIT} and {@link #DEFAULT_TRANSIENT_LIMIT} for the default values.
 *
 */
public interface IQueriesResultLimit extends IContextValue {

	/** The default intermediate result limit. */
	int DEFAULT_INTERMEDIATE_LIMIT = 100000;
	
	/** The default transient limit. */
	long DEFAULT_TRANSIENT_LIMIT = 1000000L;

	/**
	 * Gets the maximum total number of member coordinates allowed while processing the result.
	 *
	 * @return the max number authorized during processing
	 */
	int getIntermediateLimit();

	/**
	 * Gets the transient limit (maximum result cells value when the cell set is building).
	 *
	 * @return the transient limit
	 */
	long getTransientLimit();
	
	/**
	 * Extracts an {@link IQueriesResultLimit} from a context.
	 *
	 * @param context
	 *            the context to extract from
	 * @return the {@link IQueriesResultLimit} or {@code null}
	 */
	static IQueriesResultLimit getFromContext(IContext context) {
		return context != null ? context.get(IQueriesResultLimit.class) : null;
	}

	/**
	 * Extracts an {@link IQueriesResultLimit} from a context.
	 *
	 * @param context
	 *            the context to extract from
	 * @return the {@link IQueriesResultLimit} or {@code null}
	 */
	static IQueriesResultLimit getFromContext(IContextSnapshot context) {
		return context != null ? context.get(IQueriesResultLimit.class) : null;
	}
	
	/**
	 * Register an {@link IQueriesResultLimit} in a context (override any previous value).
	 *
	 * @param context the context update (must not be {@code null})
	 * @param queriesResultLimit the IQueriesResultLimit to register
	 */
	static void setInContext(IContext context, IQueriesResultLimit queriesResultLimit) {
		context.set(IQueriesResultLimit.class, queriesResultLimit);
	}
	
}
