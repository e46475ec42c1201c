package com.selsaren.graph;

import com.selsaren.graph.impl.VisitException;

/**
 * Visits the nodes of a {@link IDirectedGraph}, in the order chosen by a
 * {@link com.selsaren.graph.impl.DirectedGraphVisitOrganizer}.
 *
 * @param <K> The type of the keys of the nodes
 * @param <V> The type of the values of the nodes
 * @param <E> The type of the values of the edges
 */
@FunctionalInterface
public interface IDirectedGraphVisitor<K, V, E> {

	/**
	 * The direction in which the edges are followed during a visit.
	 */
	enum VisitDirection {
		/** A node is visited after the sources of the edges that reach it */
		DIRECT,
		/** A node is visited after the targets of the edges that leave it */
		INDIRECT
	}

	/**
	 * Visits a node.
	 *
	 * @param key The key of the node
	 * @param value The value of the node
	 * @throws VisitException if the visit fails: it stops the whole visit
	 */
	void visit(K key, V value) throws VisitException;

}
