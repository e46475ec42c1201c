package com.selsaren.store.query.plan;

import com.selsaren.graph.ITree;
import com.selsaren.store.ref.IReferenceMetadata;

import gnu.trove.list.TIntList;

import java.util.Map;
import java.util.Set;

/**
 * The tree of the stores involved in a query, linked by the references followed from the base store.
 */
public interface IQueryStoreTree extends ITree<ITreeStoreNode, IQueriedStore, IReferenceMetadata> {

	/**
	 * Adds outer references: references that are followed even when the target record does not exist.
	 *
	 * @param outerReferences for each store name, the names of its outer references
	 */
	void addOuterReferences(Map<String, Set<String>> outerReferences);

	/**
	 * @return for each store name, the names of its outer references
	 */
	Map<String, Set<String>> getOuterReferences();

	/**
	 * @param current a node of the tree
	 * @return the indexes of the references to follow, in each store, from the root to this node
	 */
	TIntList createPathFromRoot(ITreeStoreNode current);

}
