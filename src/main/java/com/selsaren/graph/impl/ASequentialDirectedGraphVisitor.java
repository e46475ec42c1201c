package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedGraphVisitor;

/**
 * Base of the visitors that visit the nodes one after the other and never fail: their visit
 * throws no {@link VisitException}.
 *
 * @param <K> The type of the keys of the nodes
 * @param <V> The type of the values of the nodes
 * @param <E> The type of the values of the edges
 */
public abstract class ASequentialDirectedGraphVisitor<K, V, E> implements IDirectedGraphVisitor<K, V, E> {

	@Override
	public abstract void visit(K key, V value);

}
