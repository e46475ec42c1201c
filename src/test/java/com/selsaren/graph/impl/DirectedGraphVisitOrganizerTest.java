/*
 * Checks the order in which DirectedGraphVisitOrganizer hands the nodes of a small graph to a
 * visitor: in both directions, from a chosen set of start nodes, and depth first over a Tree. Each
 * test builds its graph through createGraph and collects the keys or values that the visitor
 * lambda receives into a list. That list is then compared with the expected order. A cycle in the
 * graph must make the visit fail with a VisitException.
 */
package com.selsaren.graph.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.graph.IDirectedGraphVisitor.VisitDirection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Tests the order in which a {@link DirectedGraphVisitOrganizer} visits the nodes of a graph.
 */
public class DirectedGraphVisitOrganizerTest {

	/**
	 * @return The graph owner -> middle -> target, owner -> target, with an isolated node
	 */
	private static DirectedMultiGraph<String, String, String> createGraph() {
		final DirectedMultiGraph<String, String, String> graph = new DirectedMultiGraph<>();
		// The insertion order matters: the INDIRECT visit below expects exactly this order, so
		// reordering these keys could change the expected lists. Each value is the key in upper
		// case, for example owner gives OWNER, which is what the DIRECT visit collects.
		for (final String store : new String[] { "target", "isolated", "middle", "owner" }) {
			graph.addNode(store, store.toUpperCase());
		}
		graph.addEdge("owner", "middle", "ref1");
		graph.addEdge("owner", "target", "ref2");
		// A second edge between the same pair of nodes is kept beside ref2 rather than replacing
		// it; getEdge later returns both labels in the order they were added.
		graph.addEdge("owner", "target", "ref3");
		graph.addEdge("middle", "target", "ref4");
		return graph;
	}

	@Test
	public void testTopologicalOrders() throws VisitException {
		final DirectedMultiGraph<String, String, String> graph = createGraph();
		final List<String> visited = new ArrayList<>();
		final DirectedGraphVisitOrganizer organizer = new DirectedGraphVisitOrganizer();

		// DIRECT visits a node only after every node with an edge into it: owner comes before
		// middle, and middle comes before target because of ref4. The isolated node has no edges,
		// and the expected list puts it first.
		organizer.accept(graph, (key, value) -> visited.add(value), VisitDirection.DIRECT);
		assertEquals(List.of("ISOLATED", "OWNER", "MIDDLE", "TARGET"), visited);

		visited.clear();
		// INDIRECT follows the edges backwards, so target, which no edge leaves, comes first and
		// owner comes last.
		organizer.accept(graph, (key, value) -> visited.add(key), VisitDirection.INDIRECT);
		assertEquals(List.of("target", "isolated", "middle", "owner"), visited);

		// Only the start nodes and what they lead to are visited
		visited.clear();
		// Starting from middle and going backwards reaches only owner, the one node with an edge
		// into middle, so target and isolated are not visited.
		organizer.accept(graph, Set.of("middle"), (key, value) -> visited.add(key), VisitDirection.INDIRECT);
		assertEquals(List.of("middle", "owner"), visited);

		// getReachers includes the start node itself in its result, matching the nodes visited
		// above.
		assertEquals(Set.of("middle", "owner"), graph.getReachers(Set.of("middle")));
		assertEquals(List.of("ref2", "ref3"), new ArrayList<>(graph.getEdge("owner", "target")));
	}

	@Test
	public void testCycles() {
		final DirectedMultiGraph<String, String, String> graph = createGraph();
		assertTrue(graph.isAcyclic());
		// The back edge closes the cycle owner, middle, target, owner, and the self loop makes
		// isolated a one-node cycle. getCycles must report both; the cycles are compared as sets,
		// so the order of nodes inside a cycle is not checked.
		graph.addEdge("target", "owner", "back");
		graph.addEdge("isolated", "isolated", "self");
		final Set<Set<String>> cycles = new HashSet<>();
		graph.getCycles().forEach(cycle -> cycles.add(new HashSet<>(cycle)));
		assertEquals(Set.of(Set.of("owner", "middle", "target"), Set.of("isolated")), cycles);
		final VisitException e = assertThrows(VisitException.class,
				() -> new DirectedGraphVisitOrganizer().accept(graph, (key, value) -> {}, VisitDirection.DIRECT));
		// The organizer refuses the cyclic graph with a VisitException whose message contains the
		// word cycle.
		assertTrue(e.getMessage().contains("cycle"));
	}

	@Test
	public void testDepthFirstOrder() throws VisitException {
		final Tree<Integer, String, String> tree = new Tree<>(0, "root");
		// Children are added out of key order (3 before 1). With the natural-order comparator
		// passed below, the visit goes 0, 1, then 2 (the child of 1), then 3, so the subtree of 1
		// is finished before its sibling 3.
		tree.addChild(0, 3, "c", "to c");
		tree.addChild(0, 1, "a", "to a");
		tree.addChild(1, 2, "b", "to b");
		final List<Integer> visited = new ArrayList<>();
		new DirectedGraphVisitOrganizer().acceptDepthFirst(tree, (key, value) -> visited.add(key), VisitDirection.DIRECT,
				Comparator.naturalOrder());
		assertEquals(List.of(0, 1, 2, 3), visited);
		assertEquals(Integer.valueOf(1), tree.getParent(2));
		// getTo finds the node reached from 0 along the edge labelled to c, which is 3.
		assertEquals(Integer.valueOf(3), tree.getTo(0, "to c"));
	}

}
