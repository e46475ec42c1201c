package com.selsaren.graph;

import java.util.Collection;

/**
 * A directed graph in which several edges may go from one node to another: the edge between two
 * nodes of the underlying {@link IDirectedGraph} is the collection of these single edges.
 *
 * @param <K> The type of the keys of the nodes
 * @param <V> The type of the values of the nodes
 * @param <E> The type of the single edges
 */
public interface IDirectedMultiGraph<K, V, E> extends IDirectedGraph<K, V, Collection<E>> {

	/**
	 * Adds a single edge between two nodes, beside the edges that they already have.
	 *
	 * @param from The key of the source node
	 * @param to The key of the target node
	 * @param edge The single edge
	 */
	void addEdge(K from, K to, E edge);

	/**
	 * @return All the single edges of the graph
	 */
	Collection<E> getSingleEdges();

}
