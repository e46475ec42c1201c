package com.selsaren.store.query.plan;

/**
 * A node of the tree of the stores involved in a query: each node stands for one store reached
 * from the base store of the query through a path of references.
 * Nodes are compared with {@link Object#equals(Object)}.
 */
public interface ITreeStoreNode {

	/**
	 * @return the id of the node, unique in its tree; the root has the id 0
	 */
	int id();

}
