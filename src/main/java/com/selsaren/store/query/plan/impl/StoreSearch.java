/*
 * Describes one store search in a query plan as partition operations on a single tree node:
 * content lookups, row merges, and one merge taken from an owner-to-target reference. The
 * constructor moves that merge out of the row merge list and wraps a RowReferenceMerge in
 * BackReferenceRows. It expects at most one such merge, which only an assert checks. compile puts
 * the separated merge first and gives the row limit only to whichever operation comes last.
 * getSummary lists the operations in that same grouping.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.condition.ICompiledOperation;
import com.selsaren.store.query.impl.CompiledStoreSearch;
import com.selsaren.store.query.plan.ICompiledPartitionOperation;
import com.selsaren.store.query.plan.IOperation;
import com.selsaren.store.query.plan.IPartitionContentOperation;
import com.selsaren.store.query.plan.IPartitionOperation;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.IStoreRowMerge;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.syvirel.fwk.util.impl.QfsCollections;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple implementation of {@link IOperation}
 */
public class StoreSearch implements IOperation {

	protected final IQueryStoreTree tree;

	/** Node on which the operation takes place */
	protected final ITreeStoreNode node;

	protected final IStoreRowMerge rowMergeFromIncomingRef;

	protected final List<IStoreRowMerge> rowMerges;

	protected final List<IPartitionContentOperation> searches;

	public StoreSearch(
			IQueryStoreTree tree,
			ITreeStoreNode node,
			List<IStoreRowMerge> rowMerges,
			List<IPartitionContentOperation> searches) {
		IStoreRowMerge fromIncomingRef = null;
		// With assertions disabled and several owner-to-target merges, the last one found is kept,
		// and only that one is removed from the list.
		for (IStoreRowMerge rm : rowMerges) {
			if (rm.fromOwnerToTarget()) {
				assert fromIncomingRef == null;
				fromIncomingRef = rm;
			}
		}
		if (null != fromIncomingRef) {
			// Removes the merge from the caller's list in place, so the list passed in must be
			// mutable and is changed for the caller too.
			rowMerges.remove(fromIncomingRef);
			if (fromIncomingRef instanceof RowReferenceMerge) {
				RowReferenceMerge rrm = (RowReferenceMerge) fromIncomingRef;
				// Only RowReferenceMerge is wrapped in BackReferenceRows; any other merge type is
				// kept as it is.
				this.rowMergeFromIncomingRef = new BackReferenceRows(rrm);
			} else {
				this.rowMergeFromIncomingRef = fromIncomingRef;
			}
		} else {
			this.rowMergeFromIncomingRef = null;
		}
		this.tree = tree;
		this.node = node;
		this.rowMerges = rowMerges;
		this.searches = searches;
	}

	@Override
	public int getCost() {
		// Cost adds up the searches and the remaining row merges; the separated merge is not
		// included.
		int cost = 0;
		for (IPartitionContentOperation lookup : searches) {
			cost += lookup.getCost();
		}
		for (IPartitionOperation merge : this.rowMerges) {
			cost += merge.getCost();
		}
		return cost;
	}

	@Override
	public ICompiledOperation compile(final int limit) {
		final List<ICompiledPartitionOperation> operations = new ArrayList<>(rowMerges.size() + searches.size() + 1);
		if (this.rowMergeFromIncomingRef != null) {
			// The separated merge gets the limit only when it is the sole operation. For example,
			// with limit 10 and one search, the merge gets 0 and the search gets 10.
			final int operationLimit = searches.isEmpty() && rowMerges.isEmpty() ? limit : 0;
			operations.add(this.rowMergeFromIncomingRef.compile(operationLimit));
		}
		// Searches and the remaining row merges are walked through one combined iterator.
		final Iterator<IPartitionOperation> iter = QfsCollections.merge(searches.iterator(), rowMerges.iterator());
		while (iter.hasNext()) {
			final IPartitionOperation o = iter.next();
			// Only the last operation gets the limit, and earlier ones get 0. With two operations
			// and limit 5, they compile with 0 and then 5.
			final int operationLimit = iter.hasNext() ? 0 : limit;
			final ICompiledPartitionOperation compiledOperation = o.compile(operationLimit);
			operations.add(compiledOperation);
		}
		// The compiled search is located by the root store's name together with the index path
		// from the root down to this node.
		final TIntList path = this.tree.createPathFromRoot(this.node);
		return new CompiledStoreSearch(tree.get(tree.getRoot()).getStore().getName(), path, node, operations);
	}

	@Override
	public String getSummary() {
		final String nl = System.lineSeparator();
		final String indent = "    ";
		final StringBuilder r = new StringBuilder();
		final IQueriedStore queriedStore = this.tree.get(this.node);
		r.append("Search on store ").append(queriedStore.getStore().getName())
				.append(", composed of:");
		// The separated merge is listed first, matching its position in compile.
		if (null != this.rowMergeFromIncomingRef) {
			r.append(nl).append(indent).append(this.rowMergeFromIncomingRef.getSummary(queriedStore));
		}
		for (final IPartitionContentOperation lookup : searches) {
			r.append(nl).append(indent).append(lookup.getSummary(queriedStore));
		}
		for (IPartitionOperation merge : this.rowMerges) {
			r.append(nl).append(indent).append(merge.getSummary(queriedStore));
		}
		return r.toString();
	}
}
