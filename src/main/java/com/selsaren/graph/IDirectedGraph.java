package com.selsaren.graph;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * A directed graph whose nodes are the entries of a map: each node has a key and a value, and at
 * most one edge, carrying a value, goes from one node to another.
 *
 * @param <K> The type of the keys of the nodes
 * @param <V> The type of the values of the nodes
 * @param <E> The type of the values of the edges
 */
public interface IDirectedGraph<K, V, E> extends Map<K, V> {

	/**
	 * Adds a node, or replaces the value of an existing one.
	 *
	 * @param key The key of the node
	 * @param value The value of the node
	 */
	void addNode(K key, V value);

	/**
	 * Sets the edge between two nodes, replacing the edge that they may already have.
	 *
	 * @param from The key of the source node
	 * @param to The key of the target node
	 * @param edge The value of the edge
	 * @return The previous edge between the two nodes, or <code>null</code>
	 */
	E setEdge(K from, K to, E edge);

	/**
	 * Removes the edge between two nodes, if any.
	 *
	 * @param from The key of the source node
	 * @param to The key of the target node
	 */
	void removeEdge(K from, K to);

	/**
	 * @param from The key of the source node
	 * @param to The key of the target node
	 * @return The edge from <code>from</code> to <code>to</code>, or <code>null</code>
	 */
	E getEdge(K from, K to);

	/**
	 * @return All the edges of the graph
	 */
	Collection<E> getEdges();

	/**
	 * @param from The key of the source node
	 * @param edge An edge
	 * @return The key of the node that the given edge links <code>from</code> to, or <code>null</code>
	 */
	K getTo(K from, E edge);

	/**
	 * @param from The key of a node
	 * @return The edges that leave the node, by the key of their target
	 */
	Map<K, E> getEdgesFrom(K from);

	/**
	 * @param to The key of a node
	 * @return The edges that reach the node, by the key of their source
	 */
	Map<K, E> getEdgesTo(K to);

	/**
	 * @param included Keys of nodes
	 * @return The given keys, and the keys of the nodes from which a path leads to one of the given nodes
	 */
	Set<K> getReachers(Set<K> included);

	/**
	 * @param included Keys of nodes
	 * @return The given keys, and the keys of the nodes to which a path leads from one of the given nodes
	 */
	Set<K> getReached(Set<K> included);

	/**
	 * @param from The key of the source node
	 * @param to The key of the target node
	 * @return <code>true</code> if an edge goes from <code>from</code> to <code>to</code>
	 */
	boolean hasEdge(K from, K to);

	/**
	 * Changes the key of a node, keeping its value and its edges.
	 *
	 * @param from The current key of the node
	 * @param to The new key of the node
	 */
	void moveKey(K from, K to);

	/**
	 * @param filter The edges to keep
	 * @return A new graph with all the nodes of this one, and only the edges that pass the filter
	 */
	IDirectedGraph<K, V, E> filterEdges(Predicate<E> filter);

	/**
	 * @return <code>true</code> if no path leads from a node back to itself
	 */
	boolean isAcyclic();

	/**
	 * @return The nodes of the graph, as entries from their key to their value
	 */
	default Collection<Map.Entry<K, V>> getNodes() {
		return entrySet();
	}

	/**
	 * Performs an action on each node of the graph.
	 *
	 * @param action The action, given the key and the value of each node
	 */
	default void forEachNode(BiConsumer<? super K, ? super V> action) {
		forEach(action);
	}

}
