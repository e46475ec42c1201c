package com.selsaren.store.query.plan.impl;

import com.selsaren.graph.impl.Tree;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.trove.impl.QIntArrayList;

import gnu.trove.list.TIntList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation for {@link IQueryStoreTree}.
 * 
 */
public class QueryStoreTree extends Tree<ITreeStoreNode, IQueriedStore, IReferenceMetadata> implements IQueryStoreTree {

	/** serial version UID */
	private static final long serialVersionUID = 50800L;
	/** Outer references names by store name */
	private final Map<String, Set<String>> outerReferences = new HashMap<>();

	/**
	 * @param rootKey Root node key
	 * @param rootValue Root node value
	 * @param outerReferences Set of outer references names by store name.
	 */
	public QueryStoreTree(ITreeStoreNode rootKey, IQueriedStore rootValue, Map<String, Set<String>> outerReferences) {
		super(rootKey, rootValue);
		// A copy is needed because we don't want to modify the set
		for (Map.Entry<String, Set<String>> entry : outerReferences.entrySet()) {
			this.outerReferences.put(entry.getKey(), new HashSet<>(entry.getValue()));
		}
	}

	@Override
	public void addOuterReferences(Map<String, Set<String>> outerReferences) {
		for (Map.Entry<String, Set<String>> entry : outerReferences.entrySet()) {
			Set<String> storeOuterReferences = this.outerReferences.get(entry.getKey());
			if (storeOuterReferences == null) {
				// An absent store takes a copy of the given set. An existing store's set is extended
				// in place.
				this.outerReferences.put(entry.getKey(), new HashSet<>(entry.getValue()));
			} else {
				storeOuterReferences.addAll(entry.getValue());
			}
		}
	}

	@Override
	public Map<String, Set<String>> getOuterReferences() {
		return this.outerReferences;
	}

	@Override
	public TIntList createPathFromRoot(ITreeStoreNode current) {
		ITreeStoreNode parent = getParent(current);
		if (parent == null) {
			// The root has an empty path, which ends the recursion.
			return new QIntArrayList();
		}
		IReferenceMetadata ref = getEdge(parent, current);
		IStoreMetadata parentStore = get(parent).getStore();
		int referenceIndex = 0;
		for (IReferenceMetadata owned : parentStore.getReferencesMetadata()) {
			// Matching is by identity, so the edge must be the same instance listed in the parent
			// store's references.
			if (owned == ref) {
				TIntList pathToParent = createPathFromRoot(parent);
				// Each step appends the edge's position in the parent's reference list. For
				// example, root to A via reference 2, then A to B via reference 0, gives [2, 0].
				pathToParent.add(referenceIndex);
				return pathToParent;
			}
			referenceIndex++;
		}
		assert false : "We could not find the reference in the parent store";
		return null;
	}

}
