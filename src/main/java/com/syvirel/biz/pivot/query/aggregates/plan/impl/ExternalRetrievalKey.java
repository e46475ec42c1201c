package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.syvirel.biz.pivot.query.aggregates.IExternalDatabaseRetrieval;
import java.util.Objects;

/**
 * Identifies an external database retrieval in an exported plan: two retrievals of the same kind
 * sending the same request to the database are the same retrieval.
 */
public final class ExternalRetrievalKey {

	/** The kind of retrieval. */
	private final Class<?> retrievalClass;
	/** The request sent to the database. */
	private final Object request;

	private ExternalRetrievalKey(final Class<?> retrievalClass, final Object request) {
		this.retrievalClass = retrievalClass;
		this.request = request;
	}

	/**
	 * @param retrieval an external retrieval
	 * @return its key
	 */
	public static ExternalRetrievalKey fromRetrieval(final IExternalDatabaseRetrieval retrieval) {
		return new ExternalRetrievalKey(retrieval.getClass(), retrieval.getRequest());
	}

	@Override
	public int hashCode() {
		return 31 * retrievalClass.hashCode() + Objects.hashCode(request);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ExternalRetrievalKey)) {
			return false;
		}
		final ExternalRetrievalKey other = (ExternalRetrievalKey) obj;
		return retrievalClass == other.retrievalClass && Objects.equals(request, other.request);
	}

	@Override
	public String toString() {
		return retrievalClass.getSimpleName() + "[" + request + "]";
	}

}
