package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedGraph;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Default {@link IDirectedGraph}: the nodes are kept in their order of insertion, with the edges
 * that leave and reach each of them.
 *
 * @param <K> The type of the keys of the nodes
 * @param <V> The type of the values of the nodes
 * @param <E> The type of the values of the edges
 */
public class DirectedGraph<K, V, E> extends AbstractMap<K, V> implements IDirectedGraph<K, V, E>, Cloneable, Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 5629741023843196573L;

	/** The values of the nodes, by key */
	protected LinkedHashMap<K, V> nodes = new LinkedHashMap<>();

	/** For each node, the edges that leave it, by the key of their target */
	protected HashMap<K, LinkedHashMap<K, E>> outgoing = new HashMap<>();

	/** For each node, the edges that reach it, by the key of their source */
	protected HashMap<K, LinkedHashMap<K, E>> incoming = new HashMap<>();

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(this.nodes).entrySet();
	}

	@Override
	public int size() {
		return this.nodes.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return this.nodes.containsKey(key);
	}

	@Override
	public V get(Object key) {
		return this.nodes.get(key);
	}

	@Override
	public V put(K key, V value) {
		this.outgoing.computeIfAbsent(key, k -> new LinkedHashMap<>());
		this.incoming.computeIfAbsent(key, k -> new LinkedHashMap<>());
		return this.nodes.put(key, value);
	}

	/**
	 * Removes a node with all its edges.
	 */
	@Override
	public V remove(Object key) {
		if (!this.nodes.containsKey(key)) {
			return null;
		}
		for (final K to : this.outgoing.remove(key).keySet()) {
			this.incoming.get(to).remove(key);
		}
		for (final K from : this.incoming.remove(key).keySet()) {
			this.outgoing.get(from).remove(key);
		}
		return this.nodes.remove(key);
	}

	/**
	 * Removes a node with all its edges.
	 *
	 * @param key The key of the node
	 * @return The value of the removed node, or <code>null</code> if the graph held no such node
	 */
	public V removeNode(K key) {
		return remove(key);
	}

	@Override
	public void clear() {
		this.nodes.clear();
		this.outgoing.clear();
		this.incoming.clear();
	}

	@Override
	public void addNode(K key, V value) {
		put(key, value);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * A node that the graph does not hold yet is added with a <code>null</code> value.
	 */
	@Override
	public E setEdge(K from, K to, E edge) {
		ensureNode(from);
		ensureNode(to);
		this.incoming.get(to).put(from, edge);
		return this.outgoing.get(from).put(to, edge);
	}

	/**
	 * Adds a node with a <code>null</code> value if the graph does not hold it.
	 *
	 * @param key The key of the node
	 */
	protected void ensureNode(K key) {
		if (!this.nodes.containsKey(key)) {
			put(key, null);
		}
	}

	@Override
	public void removeEdge(K from, K to) {
		final Map<K, E> edges = this.outgoing.get(from);
		if (edges != null && edges.containsKey(to)) {
			edges.remove(to);
			this.incoming.get(to).remove(from);
		}
	}

	@Override
	public E getEdge(K from, K to) {
		final Map<K, E> edges = this.outgoing.get(from);
		return edges == null ? null : edges.get(to);
	}

	@Override
	public Collection<E> getEdges() {
		final List<E> edges = new ArrayList<>();
		for (final K key : this.nodes.keySet()) {
			edges.addAll(this.outgoing.get(key).values());
		}
		return edges;
	}

	@Override
	public K getTo(K from, E edge) {
		final Map<K, E> edges = this.outgoing.get(from);
		if (edges != null) {
			for (final Map.Entry<K, E> e : edges.entrySet()) {
				if (e.getValue() == null ? edge == null : e.getValue().equals(edge)) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	@Override
	public Map<K, E> getEdgesFrom(K from) {
		final Map<K, E> edges = this.outgoing.get(from);
		return edges == null ? Collections.emptyMap() : Collections.unmodifiableMap(edges);
	}

	@Override
	public Map<K, E> getEdgesTo(K to) {
		final Map<K, E> edges = this.incoming.get(to);
		return edges == null ? Collections.emptyMap() : Collections.unmodifiableMap(edges);
	}

	@Override
	public Set<K> getReachers(Set<K> included) {
		return walk(included, this.incoming);
	}

	@Override
	public Set<K> getReached(Set<K> included) {
		return walk(included, this.outgoing);
	}

	/**
	 * @return The given keys, and the keys of the nodes reached from them through the given edges
	 */
	private Set<K> walk(Set<K> starts, Map<K, LinkedHashMap<K, E>> edges) {
		final Set<K> result = new LinkedHashSet<>(starts);
		final Deque<K> toWalk = new ArrayDeque<>(starts);
		while (!toWalk.isEmpty()) {
			final Map<K, E> next = edges.get(toWalk.poll());
			if (next != null) {
				for (final K key : next.keySet()) {
					if (result.add(key)) {
						toWalk.add(key);
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean hasEdge(K from, K to) {
		final Map<K, E> edges = this.outgoing.get(from);
		return edges != null && edges.containsKey(to);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws IllegalArgumentException if the graph holds no node <code>from</code>, or already holds a
	 *         node <code>to</code>
	 */
	@Override
	public void moveKey(K from, K to) {
		if (!this.nodes.containsKey(from)) {
			throw new IllegalArgumentException("No node " + from);
		} else if (this.nodes.containsKey(to)) {
			throw new IllegalArgumentException("There is already a node " + to);
		}
		final Map<K, E> out = new LinkedHashMap<>(this.outgoing.get(from));
		final Map<K, E> in = new LinkedHashMap<>(this.incoming.get(from));
		put(to, remove(from));
		for (final Map.Entry<K, E> e : out.entrySet()) {
			setEdge(to, from.equals(e.getKey()) ? to : e.getKey(), e.getValue());
		}
		for (final Map.Entry<K, E> e : in.entrySet()) {
			if (!from.equals(e.getKey())) {
				setEdge(e.getKey(), to, e.getValue());
			}
		}
	}

	@Override
	public DirectedGraph<K, V, E> filterEdges(Predicate<E> filter) {
		final DirectedGraph<K, V, E> result = clone();
		for (final K from : this.nodes.keySet()) {
			for (final Map.Entry<K, E> e : this.outgoing.get(from).entrySet()) {
				if (!filter.test(e.getValue())) {
					result.removeEdge(from, e.getKey());
				}
			}
		}
		return result;
	}

	@Override
	public boolean isAcyclic() {
		return getCycles().isEmpty();
	}

	/**
	 * Gives the cycles of the graph, as its strongly connected components that hold a cycle: groups of
	 * nodes that can each be reached from all the others, or single nodes with an edge to themselves.
	 *
	 * @return The keys of the nodes of each cycle, empty if the graph is acyclic
	 */
	public List<List<K>> getCycles() {
		// Tarjan's algorithm, iterative so that deep graphs do not overflow the stack
		final Map<K, Integer> index = new HashMap<>();
		final Map<K, Integer> lowLink = new HashMap<>();
		final Deque<K> stack = new ArrayDeque<>();
		final Set<K> onStack = new HashSet<>();
		final List<List<K>> cycles = new ArrayList<>();
		int counter = 0;
		for (final K root : this.nodes.keySet()) {
			if (index.containsKey(root)) {
				continue;
			}
			final Deque<K> callStack = new ArrayDeque<>();
			final Deque<Iterator<K>> iterators = new ArrayDeque<>();
			index.put(root, counter);
			lowLink.put(root, counter++);
			stack.push(root);
			onStack.add(root);
			callStack.push(root);
			iterators.push(this.outgoing.get(root).keySet().iterator());
			while (!callStack.isEmpty()) {
				final K node = callStack.peek();
				final Iterator<K> it = iterators.peek();
				if (it.hasNext()) {
					final K next = it.next();
					if (!index.containsKey(next)) {
						index.put(next, counter);
						lowLink.put(next, counter++);
						stack.push(next);
						onStack.add(next);
						callStack.push(next);
						iterators.push(this.outgoing.get(next).keySet().iterator());
					} else if (onStack.contains(next)) {
						lowLink.put(node, Math.min(lowLink.get(node), index.get(next)));
					}
				} else {
					callStack.pop();
					iterators.pop();
					if (!callStack.isEmpty()) {
						final K parent = callStack.peek();
						lowLink.put(parent, Math.min(lowLink.get(parent), lowLink.get(node)));
					}
					if (lowLink.get(node).equals(index.get(node))) {
						final List<K> component = new ArrayList<>();
						K member;
						do {
							member = stack.pop();
							onStack.remove(member);
							component.add(member);
						} while (!member.equals(node));
						if (component.size() > 1 || hasEdge(node, node)) {
							Collections.reverse(component);
							cycles.add(component);
						}
					}
				}
			}
		}
		return cycles;
	}

	/**
	 * @param type A type of keys
	 * @param <T> The type of keys
	 * @return The keys of the nodes that are of the given type
	 */
	public <T> Set<T> keySet(Class<T> type) {
		final Set<T> keys = new LinkedHashSet<>();
		for (final K key : this.nodes.keySet()) {
			if (type.isInstance(key)) {
				keys.add(type.cast(key));
			}
		}
		return keys;
	}

	/**
	 * @return A copy of this graph, sharing the values of its nodes and edges
	 */
	@Override
	@SuppressWarnings("unchecked")
	public DirectedGraph<K, V, E> clone() {
		final DirectedGraph<K, V, E> copy;
		try {
			copy = (DirectedGraph<K, V, E>) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		copy.nodes = new LinkedHashMap<>(this.nodes);
		copy.outgoing = copyEdges(this.outgoing);
		copy.incoming = copyEdges(this.incoming);
		return copy;
	}

	/**
	 * @return A copy of the given edges, with new maps
	 */
	private HashMap<K, LinkedHashMap<K, E>> copyEdges(HashMap<K, LinkedHashMap<K, E>> edges) {
		final HashMap<K, LinkedHashMap<K, E>> copy = new HashMap<>();
		for (final Map.Entry<K, LinkedHashMap<K, E>> e : edges.entrySet()) {
			copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
		}
		return copy;
	}

}
