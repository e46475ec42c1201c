package com.selsaren.graph.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.IDirectedGraphVisitor.VisitDirection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Organizes the visit of a {@link IDirectedGraph} by a {@link IDirectedGraphVisitor}: it chooses the
 * order in which the nodes are handed to the visitor, along the direction of the visit.
 * <p>
 * With {@link VisitDirection#DIRECT}, the edges are followed from their source to their target; with
 * {@link VisitDirection#INDIRECT}, from their target to their source.
 */
public class DirectedGraphVisitOrganizer {

	/**
	 * Visits all the nodes of a graph, each one after all the nodes that precede it along the
	 * direction. Nodes that are ready together are visited in the iteration order of the graph.
	 *
	 * @param graph The graph
	 * @param visitor The visitor
	 * @param direction The direction of the visit
	 * @param <K> The type of the keys of the nodes
	 * @param <V> The type of the values of the nodes
	 * @param <E> The type of the values of the edges
	 * @throws VisitException if the visitor fails, or if the graph has a cycle
	 */
	public <K, V, E> void accept(IDirectedGraph<K, V, E> graph, IDirectedGraphVisitor<K, V, E> visitor, VisitDirection direction)
			throws VisitException {
		visit(graph, new LinkedHashSet<>(graph.keySet()), visitor, direction);
	}

	/**
	 * Visits the given nodes of a graph and all the nodes that they lead to along the direction, each
	 * one after all the visited nodes that precede it.
	 *
	 * @param graph The graph
	 * @param startKeys The keys of the nodes where the visit starts
	 * @param visitor The visitor
	 * @param direction The direction of the visit
	 * @param <K> The type of the keys of the nodes
	 * @param <V> The type of the values of the nodes
	 * @param <E> The type of the values of the edges
	 * @throws IxdaRoRuntimeException wrapping the {@link VisitException} if the visitor fails, or if the
	 *         visited nodes hold a cycle
	 */
	public <K, V, E> void accept(IDirectedGraph<K, V, E> graph, Collection<? extends K> startKeys, IDirectedGraphVisitor<K, V, E> visitor,
			VisitDirection direction) {
		final Set<K> toVisit = new LinkedHashSet<>(startKeys);
		final Deque<K> toExplore = new ArrayDeque<>(startKeys);
		while (!toExplore.isEmpty()) {
			for (final K next : following(graph, toExplore.poll(), direction)) {
				if (toVisit.add(next)) {
					toExplore.add(next);
				}
			}
		}
		// Keep the iteration order of the graph
		final Set<K> ordered = new LinkedHashSet<>();
		for (final K key : graph.keySet()) {
			if (toVisit.contains(key)) {
				ordered.add(key);
			}
		}
		try {
			visit(graph, ordered, visitor, direction);
		} catch (VisitException e) {
			throw new IxdaRoRuntimeException("The visit of the graph failed", e);
		}
	}

	/**
	 * Visits the nodes of a graph depth first: each node is visited before the nodes that follow it
	 * along the direction, a node being visited once. The visit starts from the nodes that no edge
	 * leads to along the direction.
	 *
	 * @param graph The graph
	 * @param visitor The visitor
	 * @param direction The direction of the visit
	 * @param order The order in which the roots, and the nodes that follow a node, are visited
	 * @param <K> The type of the keys of the nodes
	 * @param <V> The type of the values of the nodes
	 * @param <E> The type of the values of the edges
	 * @throws VisitException if the visitor fails
	 */
	public <K, V, E> void acceptDepthFirst(IDirectedGraph<K, V, E> graph, IDirectedGraphVisitor<K, V, E> visitor, VisitDirection direction,
			Comparator<? super K> order) throws VisitException {
		final List<K> roots = new ArrayList<>();
		for (final K key : graph.keySet()) {
			if (preceding(graph, key, direction).isEmpty()) {
				roots.add(key);
			}
		}
		roots.sort(order);
		final Set<K> visited = new HashSet<>();
		final Deque<K> stack = new ArrayDeque<>();
		for (int i = roots.size() - 1; i >= 0; --i) {
			stack.push(roots.get(i));
		}
		while (!stack.isEmpty()) {
			final K key = stack.pop();
			if (!visited.add(key)) {
				continue;
			}
			visitor.visit(key, graph.get(key));
			final List<K> next = new ArrayList<>(following(graph, key, direction));
			next.sort(order);
			for (int i = next.size() - 1; i >= 0; --i) {
				if (!visited.contains(next.get(i))) {
					stack.push(next.get(i));
				}
			}
		}
	}

	/**
	 * Visits the given nodes in a topological order: a node is visited once all the given nodes that
	 * precede it are visited.
	 */
	private static <K, V, E> void visit(IDirectedGraph<K, V, E> graph, Set<K> keys, IDirectedGraphVisitor<K, V, E> visitor,
			VisitDirection direction) throws VisitException {
		final Map<K, Integer> waiting = new HashMap<>();
		final Deque<K> ready = new ArrayDeque<>();
		for (final K key : keys) {
			int count = 0;
			for (final K previous : preceding(graph, key, direction)) {
				if (keys.contains(previous)) {
					++count;
				}
			}
			waiting.put(key, count);
			if (count == 0) {
				ready.add(key);
			}
		}
		int visitedCount = 0;
		while (!ready.isEmpty()) {
			final K key = ready.poll();
			visitor.visit(key, graph.get(key));
			++visitedCount;
			for (final K next : following(graph, key, direction)) {
				final Integer count = waiting.get(next);
				if (count != null) {
					waiting.put(next, count - 1);
					if (count == 1) {
						ready.add(next);
					}
				}
			}
		}
		if (visitedCount != keys.size()) {
			throw new VisitException("The graph has a cycle: " + (keys.size() - visitedCount) + " nodes could not be visited");
		}
	}

	/**
	 * @return The keys of the nodes that follow the given one along the direction
	 */
	private static <K> Set<K> following(IDirectedGraph<K, ?, ?> graph, K key, VisitDirection direction) {
		return direction == VisitDirection.DIRECT ? graph.getEdgesFrom(key).keySet() : graph.getEdgesTo(key).keySet();
	}

	/**
	 * @return The keys of the nodes that precede the given one along the direction
	 */
	private static <K> Set<K> preceding(IDirectedGraph<K, ?, ?> graph, K key, VisitDirection direction) {
		return direction == VisitDirection.DIRECT ? graph.getEdgesTo(key).keySet() : graph.getEdgesFrom(key).keySet();
	}

}
