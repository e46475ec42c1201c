package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedMultiGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Default {@link IDirectedMultiGraph}: the edge between two nodes is the list of the single edges
 * added between them, in their order of addition.
 *
 * @param <K> The type of the keys of the nodes
 * @param <V> The type of the values of the nodes
 * @param <E> The type of the single edges
 */
public class DirectedMultiGraph<K, V, E> extends DirectedGraph<K, V, Collection<E>> implements IDirectedMultiGraph<K, V, E> {

	/** Serial version UID */
	private static final long serialVersionUID = -8126015473218606412L;

	@Override
	public void addEdge(K from, K to, E edge) {
		Collection<E> edges = getEdge(from, to);
		if (edges == null) {
			edges = new ArrayList<>();
			setEdge(from, to, edges);
		}
		edges.add(edge);
	}

	@Override
	public Collection<E> getSingleEdges() {
		final List<E> singleEdges = new ArrayList<>();
		for (final Collection<E> edges : getEdges()) {
			singleEdges.addAll(edges);
		}
		return singleEdges;
	}

	/**
	 * @return A copy of this graph, with its own lists of single edges
	 */
	@Override
	public DirectedMultiGraph<K, V, E> clone() {
		final DirectedMultiGraph<K, V, E> copy = (DirectedMultiGraph<K, V, E>) super.clone();
		for (final K from : copy.nodes.keySet()) {
			for (final Map.Entry<K, Collection<E>> e : copy.outgoing.get(from).entrySet()) {
				final Collection<E> edges = new ArrayList<>(e.getValue());
				copy.outgoing.get(from).put(e.getKey(), edges);
				copy.incoming.get(e.getKey()).put(from, edges);
			}
		}
		return copy;
	}

}
