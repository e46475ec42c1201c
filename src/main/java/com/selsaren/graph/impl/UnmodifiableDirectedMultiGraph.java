/*
 * Wraps a directed multigraph so that callers can read it but not change it. Every query forwards
 * to the wrapped graph, and the node, value, entry and edge collections and the adjacency maps
 * come back inside the JDK's unmodifiable wrappers, so later changes to the wrapped graph still
 * show through. Every mutator, from the Map ones to the edge and key ones, throws the exception
 * built by readOnly and never touches the graph. Equality, hash code and text form are those of
 * the wrapped graph.
 */
package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.IDirectedMultiGraph;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Read-only view of a {@link IDirectedMultiGraph}: it reads through to the underlying graph, and
 * every change throws an {@link UnsupportedOperationException}.
 *
 * @param <K> The type of the keys of the nodes
 * @param <V> The type of the values of the nodes
 * @param <E> The type of the single edges
 */
public class UnmodifiableDirectedMultiGraph<K, V, E> implements IDirectedMultiGraph<K, V, E> {

	/** The viewed graph */
	protected final IDirectedMultiGraph<K, V, E> underlying;

	/**
	 * @param underlying The viewed graph
	 */
	public UnmodifiableDirectedMultiGraph(IDirectedMultiGraph<K, V, E> underlying) {
		// The reference is kept, not copied, so the view always reflects the current state of the
		// wrapped graph.
		this.underlying = underlying;
	}

	/**
	 * @return The exception thrown by every change
	 */
	protected static UnsupportedOperationException readOnly() {
		// A new exception is made on each call, so its stack trace starts inside the mutator that
		// was called.
		return new UnsupportedOperationException("The graph is read-only");
	}

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	public boolean isEmpty() {
		return this.underlying.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return this.underlying.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return this.underlying.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return this.underlying.get(key);
	}

	@Override
	public V put(K key, V value) {
		// Throws whatever the arguments are, even when the key already holds that value.
		throw readOnly();
	}

	@Override
	public V remove(Object key) {
		throw readOnly();
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		throw readOnly();
	}

	@Override
	public void clear() {
		throw readOnly();
	}

	@Override
	public Set<K> keySet() {
		return Collections.unmodifiableSet(this.underlying.keySet());
	}

	@Override
	public Collection<V> values() {
		return Collections.unmodifiableCollection(this.underlying.values());
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// Going through unmodifiableMap, rather than wrapping the entry set itself, also blocks
		// Map.Entry.setValue on the returned entries.
		return Collections.unmodifiableMap(this.underlying).entrySet();
	}

	@Override
	public void addNode(K key, V value) {
		throw readOnly();
	}

	@Override
	public void addEdge(K from, K to, E edge) {
		throw readOnly();
	}

	@Override
	public Collection<E> setEdge(K from, K to, Collection<E> edge) {
		throw readOnly();
	}

	@Override
	public void removeEdge(K from, K to) {
		throw readOnly();
	}

	@Override
	public void moveKey(K from, K to) {
		throw readOnly();
	}

	@Override
	public Collection<E> getSingleEdges() {
		return Collections.unmodifiableCollection(this.underlying.getSingleEdges());
	}

	@Override
	public Collection<E> getEdge(K from, K to) {
		final Collection<E> edge = this.underlying.getEdge(from, to);
		// A null from the wrapped graph is passed on as it is, since there is no collection to
		// wrap.
		return edge == null ? null : Collections.unmodifiableCollection(edge);
	}

	@Override
	public Collection<Collection<E>> getEdges() {
		return Collections.unmodifiableCollection(this.underlying.getEdges());
	}

	@Override
	public K getTo(K from, Collection<E> edge) {
		return this.underlying.getTo(from, edge);
	}

	@Override
	public Map<K, Collection<E>> getEdgesFrom(K from) {
		return Collections.unmodifiableMap(this.underlying.getEdgesFrom(from));
	}

	@Override
	public Map<K, Collection<E>> getEdgesTo(K to) {
		return Collections.unmodifiableMap(this.underlying.getEdgesTo(to));
	}

	@Override
	public Set<K> getReachers(Set<K> included) {
		return this.underlying.getReachers(included);
	}

	@Override
	public Set<K> getReached(Set<K> included) {
		return this.underlying.getReached(included);
	}

	@Override
	public boolean hasEdge(K from, K to) {
		return this.underlying.hasEdge(from, to);
	}

	@Override
	public IDirectedGraph<K, V, Collection<E>> filterEdges(Predicate<Collection<E>> filter) {
		return this.underlying.filterEdges(filter);
	}

	@Override
	public boolean isAcyclic() {
		return this.underlying.isAcyclic();
	}

	@Override
	public boolean equals(Object o) {
		// The identity test answers true for the view itself; otherwise the answer is whatever the
		// wrapped graph's equals gives for o.
		return o == this || this.underlying.equals(o);
	}

	@Override
	public int hashCode() {
		// Uses the wrapped graph's hash, to stay consistent with equals.
		return this.underlying.hashCode();
	}

	@Override
	public String toString() {
		return this.underlying.toString();
	}

}
