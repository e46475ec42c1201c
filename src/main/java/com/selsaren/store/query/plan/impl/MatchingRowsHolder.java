/*
 * Keeps matching-row bitmaps per query-tree node and partition in a concurrent map keyed by a
 * (node, partition id) pair, with a fixed root node. A missing entry means every row of that
 * partition matches for that node, so storing a bitmap narrows the match. The root methods reuse
 * the same map with the root as the node.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default implementation of {@link com.selsaren.store.query.plan.IMatchingRowsHolder}
 */
public class MatchingRowsHolder implements IMatchingRowsHolder {

	/** Matching rows by store node and partition id */
	final Map<IPair<ITreeStoreNode, Integer>, IBitmap> rowsByNodeAndPartition = new ConcurrentHashMap<>();
	/** Root of the path */
	final ITreeStoreNode root;

	/**
	 * Constructor
	 *
	 * @param root Root of the path
	 */
	public MatchingRowsHolder(ITreeStoreNode root) {
		// The root methods key on this node, so it must be set.
		if (root == null) {
			throw new IllegalArgumentException("The root should not be null.");
		}
		this.root = root;
	}

	@Override
	public IBitmap getRootRows(int partitionId) {
		// Returns null when nothing was stored, which allRowsMatch reads as every row matching.
		return this.rowsByNodeAndPartition.get(new Pair<>(this.root, partitionId));
	}

	@Override
	public void setMatchingRows(ITreeStoreNode node, int partitionId, IBitmap rows) {
		// ConcurrentHashMap rejects null values, so rows must be non-null.
		this.rowsByNodeAndPartition.put(new Pair<>(node, partitionId), rows);
	}

	@Override
	public IBitmap getMatchingRows(ITreeStoreNode node, int partitionId) {
		return this.rowsByNodeAndPartition.get(new Pair<>(node, partitionId));
	}

	@Override
	public boolean allRowsMatch(ITreeStoreNode node, int partitionId) {
		// Any stored entry, even an empty bitmap, means not all rows match.
		return !this.rowsByNodeAndPartition.containsKey(new Pair<>(node, partitionId));
	}

	@Override
	public void setMatchingRowsForRoot(int partitionId, IBitmap rows) {
		setMatchingRows(this.root, partitionId, rows);
	}

	@Override
	public ITreeStoreNode getRoot() {
		return this.root;
	}

}
