package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

/**
 * Holder for the possibly-partitioned results and their usage count from a datastore.
 *
 * In the non-partitioned case, the partition count is 1 so this class simply holds the only result and its usage count.
 *
 *
 */
public class DatastoreRetrievalResultHolder {

	/** The datastore results */
	protected final AtomicReference<ADatabaseRetrievalResult>[] results;

	/** Usage count for the results */
	protected final Map<IMeasureMember, AtomicInteger>[] usages;

	/** The instance to be used instead of null for all empty result partitions of all retrievals. */
	public static final EmptyDatabaseRetrievalResult EMPTY_RESULT_INSTANCE = new EmptyDatabaseRetrievalResult(null);

	/**
	 * Create a new result holder for a datastore retrieval with the given partition count.
	 * As no result is fetched in construction, this simply allocates an empty array for future retrievals to be put into.
	 *
	 * @param partitioningSize
	 */
	@SuppressWarnings("unchecked")
	public DatastoreRetrievalResultHolder(final int partitioningSize) {
		// One AtomicReference per partition, each starting as null. A partitioning size of 1 gives
		// the non-partitioned case.
		this.results = (AtomicReference<ADatabaseRetrievalResult>[]) IntStream.range(0, partitioningSize).mapToObj(i -> new AtomicReference<>()).toArray(AtomicReference[]::new);
		this.usages = (Map<IMeasureMember, AtomicInteger>[]) IntStream.range(0, partitioningSize).mapToObj(i -> new HashMap<>()).toArray(Map[]::new);
	}

	public static ADatabaseRetrievalResult createEmptyResult() {
		// Returns the same shared instance on every call.
		return EMPTY_RESULT_INSTANCE;
	}

	public AtomicReference<ADatabaseRetrievalResult>[] getResults() {
		return this.results;
	}

	public Map<IMeasureMember, AtomicInteger>[] getUsages() {
		return this.usages;
	}
	
	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof DatastoreRetrievalResultHolder)) return false;
		final DatastoreRetrievalResultHolder other = (DatastoreRetrievalResultHolder) o;
		if (!other.canEqual((Object) this)) return false;
		// AtomicReference does not override equals, so this compares the reference objects by
		// identity. Two holders with at least one partition are equal only if they share the same
		// reference objects.
		if (!Arrays.deepEquals(this.getResults(), other.getResults())) return false;
		if (!Arrays.deepEquals(this.getUsages(), other.getUsages())) return false;
		return true;
	}
	
	protected boolean canEqual(final Object other) {
		return other instanceof DatastoreRetrievalResultHolder;
	}
	
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		// deepHashCode also uses the identity hash of each AtomicReference, which keeps it
		// consistent with equals.
		result = result * PRIME + Arrays.deepHashCode(this.getResults());
		result = result * PRIME + Arrays.deepHashCode(this.getUsages());
		return result;
	}
	
	@Override
	public String toString() {
		return "DatastoreRetrievalResultHolder(results=" + Arrays.deepToString(this.getResults()) + ", usages=" + Arrays.deepToString(this.getUsages()) + ")";
	}
	
}
