/*
 * Counts, per store, how often each set of field positions is contributed as an indexing
 * candidate, and returns those sets ranked by count. The nested concurrent maps and atomic
 * counters let contributions from several threads create entries and increment counts
 * concurrently. A recommendation takes a snapshot of the current counts as pairs sorted in
 * descending order. The enabled flag is only stored and reported here;
 * contributeIndexingCandidates does not read it.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.jmx.JmxChildren;
import com.selsaren.store.query.plan.IDatastoreQueryMonitor;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Simple counter of indexing opportunities.
 */
public class DatastoreQueryMonitor implements IDatastoreQueryMonitor {

	/**
	 * E.g. storeId -> { [2,4] : 18, [0,1,2] : 42, [10,11] : 1}
	 */
	protected final ConcurrentMap<Integer, ConcurrentMap<TIntSet, AtomicInteger>> indexRecommendationsByStore = new ConcurrentHashMap<>();
	protected boolean storeIndexRecommendationEnabled = false;
	
	@JmxChildren
	public Map<String, Object> getChildren() {
		return Collections.emptyMap();
	}
	
	@Override
	public void enableStoreIndexRecommendation() {
		this.storeIndexRecommendationEnabled = true;
	}
	
	@Override
	public void disableStoreIndexRecommendation() {
		this.storeIndexRecommendationEnabled = false;
	}
	
	@Override
	public void clearStoreIndexRecommendation(int storeId) {
		// Clears the counts of the store but keeps the store's entry; an unknown store id is
		// ignored.
		Optional.ofNullable(this.indexRecommendationsByStore.get(storeId))
			.ifPresent(Map::clear);
	}
	
	@Override
	public List<IPair<TIntSet, Integer>> recommendStoreIndexes(int storeId) {
		// Each count is read once while the snapshot is taken, and an unknown store yields an
		// empty list.
		final List<IPair<TIntSet, Integer>> res = 
			Optional.ofNullable(this.indexRecommendationsByStore.get(storeId))
				.map(v -> v.entrySet().stream().<IPair<TIntSet, Integer>> map(entry -> new Pair<TIntSet, Integer>(entry.getKey(), entry.getValue().get())).collect(Collectors.toList()))
				.orElse(Collections.emptyList());
	
		Collections.sort(res, new Comparator<IPair<TIntSet, Integer>>() {
			@Override
			public int compare(IPair<TIntSet, Integer> entry1, IPair<TIntSet, Integer> entry2) {
				final int a = entry1.getValue();
				final int b = entry2.getValue();
				// Sorts by descending count, so counts 18, 42 and 1 come out as 42, 18, 1.
				return a > b ? -1 : a == b ? 0 : 1;
			}
		});
		return res;
	}
	
	@Override
	public boolean isStoreIndexRecommendationEnabled() {
		return this.storeIndexRecommendationEnabled;
	}
	
	@Override
	public void contributeIndexingCandidates(int storeId, TIntSet fields) {
		assert fields != null && !fields.isEmpty() : "The fields should not be null or empty";
		// The field set is the map key, so contributions of equal sets such as {2,4} twice share
		// one counter, which then reads 2.
		this.indexRecommendationsByStore
			.computeIfAbsent(storeId, ConcurrentHashMap::new)
			.computeIfAbsent(fields, k -> new AtomicInteger(0))
			.incrementAndGet();
	}
}
