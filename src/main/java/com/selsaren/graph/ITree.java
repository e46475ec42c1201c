package com.selsaren.graph;

import java.util.Collection;

/**
 * A directed graph shaped as a tree: one root, and every other node reached by a single edge from
 * its parent.
 *
 * @param <K> The type of the keys of the nodes
 * @param <V> The type of the values of the nodes
 * @param <E> The type of the values of the edges
 */
public interface ITree<K, V, E> extends IDirectedGraph<K, V, E> {

	/**
	 * @return The key of the root
	 */
	K getRoot();

	/**
	 * @param key The key of a node
	 * @return The key of the parent of the node, or <code>null</code> for the root
	 */
	K getParent(K key);

	/**
	 * @param key The key of a node
	 * @return The keys of the children of the node
	 */
	Collection<K> getChildren(K key);

	/**
	 * Adds a node as a child of another one.
	 *
	 * @param parent The key of the parent
	 * @param child The key of the new node
	 * @param value The value of the new node
	 * @param edge The edge from the parent to the new node
	 */
	void addChild(K parent, K child, V value, E edge);

}
