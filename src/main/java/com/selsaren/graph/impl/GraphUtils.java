package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedMultiGraph;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Utilities on graphs.
 */
public class GraphUtils {

	/** Utility class */
	private GraphUtils() {}

	/**
	 * Follows a path of single edges from a node of a multigraph.
	 *
	 * @param start The key of the node where the path starts
	 * @param path The single edges to follow, in order
	 * @param graph The graph
	 * @param edgeName The name of an edge, to describe a failure (e.g. "reference")
	 * @param nodeName The name of a node, to describe a failure (e.g. "store")
	 * @param <K> The type of the keys of the nodes
	 * @param <E> The type of the single edges
	 * @return The key of the node where the path ends
	 * @throws IllegalArgumentException if the graph holds no node <code>start</code>, or if an edge of
	 *         the path does not leave the node reached before it
	 */
	public static <K, E> K getKey(K start, List<? extends E> path, IDirectedMultiGraph<K, ?, E> graph, String edgeName, String nodeName) {
		if (!graph.containsKey(start)) {
			throw new IllegalArgumentException("Unknown " + nodeName + " " + start);
		}
		K current = start;
		for (final E edge : path) {
			K next = null;
			for (final Map.Entry<K, Collection<E>> e : graph.getEdgesFrom(current).entrySet()) {
				if (e.getValue().contains(edge)) {
					next = e.getKey();
					break;
				}
			}
			if (next == null) {
				throw new IllegalArgumentException("No " + edgeName + " " + edge + " from " + nodeName + " " + current);
			}
			current = next;
		}
		return current;
	}

}
