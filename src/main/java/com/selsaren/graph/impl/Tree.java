package com.selsaren.graph.impl;

import com.selsaren.graph.ITree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Default {@link ITree}, built from its root by adding children.
 *
 * @param <K> The type of the keys of the nodes
 * @param <V> The type of the values of the nodes
 * @param <E> The type of the values of the edges
 */
public class Tree<K, V, E> extends DirectedGraph<K, V, E> implements ITree<K, V, E> {

	/** Serial version UID */
	private static final long serialVersionUID = 2418520746629170415L;

	/** The key of the root */
	protected final K root;

	/**
	 * @param rootKey The key of the root
	 * @param rootValue The value of the root
	 */
	public Tree(K rootKey, V rootValue) {
		this.root = rootKey;
		put(rootKey, rootValue);
	}

	@Override
	public K getRoot() {
		return this.root;
	}

	@Override
	public K getParent(K key) {
		final Iterator<K> parents = getEdgesTo(key).keySet().iterator();
		return parents.hasNext() ? parents.next() : null;
	}

	@Override
	public Collection<K> getChildren(K key) {
		return new ArrayList<>(getEdgesFrom(key).keySet());
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws IllegalArgumentException if the tree holds no node <code>parent</code>, or already holds
	 *         a node <code>child</code>
	 */
	@Override
	public void addChild(K parent, K child, V value, E edge) {
		if (!containsKey(parent)) {
			throw new IllegalArgumentException("No node " + parent + " in the tree");
		} else if (containsKey(child)) {
			throw new IllegalArgumentException("There is already a node " + child + " in the tree");
		}
		put(child, value);
		setEdge(parent, child, edge);
	}

}
