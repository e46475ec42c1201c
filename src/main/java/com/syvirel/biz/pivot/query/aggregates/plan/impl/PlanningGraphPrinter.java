/*
 * Prints each root's dependency tree to standard output depth-first, indenting two spaces per
 * level and tagging each node with the index a shared dictionary gives it when first met. A node
 * reached again, such as one with several parents, prints as a back reference instead of
 * re-expanding its subtree. Roots print only as "Root" with their index.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.ADependencyNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.PlanningGraph;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.function.IntFunction;
import java.util.stream.IntStream;

/**
 * Prints a {@link PlanningGraph} in console.
 *
 */
public class PlanningGraphPrinter {

  /** The graph to print. */
  protected final PlanningGraph graph;

  public PlanningGraphPrinter(PlanningGraph graph) {
    this.graph = graph;
  }

  public void print() {
    // Used to print only once in the console each already seen node.
    IWritableDictionary<ADependencyNode> seen = new Dictionary<>();

    // Indentation prefixes cached by depth.
    TIntObjectMap<String> prefixes = new TIntObjectHashMap<>();
    // Builds the indent as depth pairs of spaces, e.g. depth 3 gives six spaces, and caches it so
    // each depth is built once per print.
    IntFunction<String> getPrefix = depth -> {
      String prefix = prefixes.get(depth);
      if (prefix == null) {
        StringBuilder b = new StringBuilder();
        IntStream.range(0, depth).forEach(i -> b.append("  "));
        prefix = b.toString();
        prefixes.put(depth, prefix);
      }
      return prefix;
    };

    for (ADependencyNode root : graph.getRoots()) {
      printNode(root, seen, 0, getPrefix);
    }
  }

  protected void printNode(ADependencyNode node, IWritableDictionary<ADependencyNode> seen, int depth, IntFunction<String> getPrefix) {
    // An index at or past the prior size is treated as a fresh entry, e.g. size 4 and index 4; an
    // already seen node maps to a lower index.
    int size = seen.size();
    int nIdx = seen.map(node);
    if (nIdx >= size) { // Just added
      if (depth == 0) {
        System.out.printf("Root(%3d)%n", nIdx);
      } else {
        System.out.printf("%s(%3d) %s%n", getPrefix.apply(depth), nIdx, node);
      }
      for (ADependencyNode child : node.getChildren()) {
        printNode(child, seen, depth + 1, getPrefix);
      }
    } else { // Already printed
      // Recursion stops here, so a node's subtree prints once however many parents reach it.
      System.out.printf("%s(%3d) previously seen%n", getPrefix.apply(depth), nIdx);
    }
  }

}
