/*
 * Lets a retrieval act as a map or set key: two keys match when their retrievals have the same
 * class, location, measures and execution plan. Both methods read these values through the
 * retrieval's getters on every call, so a key whose retrieval changes its measures after insertion
 * can no longer be found.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;

import java.util.Objects;

/**
 * Key of a retrieval.
 *
 */

public class RetrievalKey {

	protected final IAggregatesRetrieval retrieval;

	/**
	 * Constructor.
	 *
	 * @param retrieval the retrieval this key stands for
	 */
	public RetrievalKey(IAggregatesRetrieval retrieval) {
		this.retrieval = retrieval;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash mixes only location, measures and the plan's partitioning, so keys that differ
		// only by class or by other plan details may collide; equals tells them apart.
		result = prime * result + Objects.hashCode(retrieval.getLocation());
		result = prime * result + Objects.hashCode(retrieval.getMeasures());
		result = prime * result
				+ Objects.hashCode(retrieval.getExecutionPlan().getPartitioning());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		RetrievalKey that = (RetrievalKey) o;

		// Retrievals of different classes never match, even with identical location, measures and
		// plan.
		if (!Objects.equals(retrieval.getClass(), that.retrieval.getClass())) {
			return false;
		}
		if (!Objects.equals(retrieval.getLocation(), that.retrieval.getLocation())) {
			return false;
		}
		if (!Objects.equals(retrieval.getMeasures(), that.retrieval.getMeasures())) {
			return false;
		}
		if (!Objects.equals(retrieval.getExecutionPlan(), that.retrieval.getExecutionPlan())) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Key for {" + this.retrieval + "}";
	}
}
