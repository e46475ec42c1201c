package com.selsaren.store.query.plan.condition.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.JoinPath;
import com.selsaren.condition.ICondition;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.query.IOuterReferencePolicy;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.query.plan.impl.QueriedStore;
import com.selsaren.store.query.plan.impl.QueryStoreTree;
import com.selsaren.store.query.plan.impl.TreeStoreNode;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Collection;
import java.util.HashSet;

/** Class that allows for the parsing of the query condition into several conditions. */
public class ParsedCondition {

  /** {@link IQueryStoreTree} representing the querying plan. */
  private final IQueryStoreTree resultTree;
  /** Collection of all {@link ICondition conditions} to be evaluated on a cursor. */
  private final Collection<ICondition> cursorConditions = new HashSet<>();
  /** Id of the last added node to {@link #resultTree}. Nodes start at index 0. */
  private int lastNodeId;

  /**
   * Creates an instance of {@link ParsedCondition}.
   *
   * @param baseStore at the origin of the query
   * @param outerReferencePolicy defining which reference should be considered as outer reference
   */
  protected ParsedCondition(IStoreMetadata baseStore, IOuterReferencePolicy outerReferencePolicy) {
    // The root node always gets id 0 and holds the base store.
    this.resultTree =
        new QueryStoreTree(
            new TreeStoreNode(0),
            new QueriedStore(baseStore),
            outerReferencePolicy.getForcedOuterReferences());
    // Later nodes are numbered from here, so the first created child gets id 1.
    this.lastNodeId = this.resultTree.getRoot().id();
  }

  /** @return {@code true} if any conditions must be checked on the final cursor */
  public boolean hasCursorConditions() {
    return !this.cursorConditions.isEmpty();
  }

  /**
   * Adds a {@link ICondition} to the cursor.
   *
   * @param unit to be evaluated on the final cursor.
   */
  protected void addToCursor(ICondition unit) {
    // Stored in a HashSet, so conditions that are equal collapse into one.
    this.cursorConditions.add(unit);
  }

  /**
   * Adds a {@link ICondition} to the store tree.
   *
   * @param unit to be evaluated on a specific store
   */
  protected void addToTree(ICondition unit) {
    // Only the first field path is used, so the condition is attached to the store at the end of
    // that join path.
    final FieldPath path = unit.getFieldPaths().get(0);
    this.lastNodeId = this.addNodesToQueryStoreTree(path.getPath(), unit);
  }

  /**
   * Walks the join path from the root, reusing existing nodes and creating missing ones with
   * consecutive ids. For example, path [a, b] creates nodes 1 and 2, and a later path [a, c]
   * reuses 1 and creates 3. Returns the highest id used. An empty path attaches the condition to
   * the root and leaves the id unchanged.
   */
  private int addNodesToQueryStoreTree(JoinPath joinPath, ICondition condition) {
    int createdNodeId = this.lastNodeId;
    ITreeStoreNode currentNode = this.resultTree.getRoot();
    for (String referenceName : joinPath) {
      final IStoreMetadata currentStore = this.resultTree.get(currentNode).getStore();
      // A reference name not found on the current store throws IllegalArgumentException.
      final IReferenceMetadata storeReference =
          currentStore.getReferencesMetadata().stream()
              .filter(reference -> reference.getName().equals(referenceName))
              .findFirst()
              .orElseThrow(
                  () ->
                      new IllegalArgumentException(
                          "Cannot find any reference named "
                              + referenceName
                              + " reaching out of store "
                              + currentStore.getName()));
      // Reusing the node lets conditions that share a join prefix share the same queried store.
      ITreeStoreNode nodeAcrossReference = this.resultTree.getTo(currentNode, storeReference);
      if (nodeAcrossReference == null) {
        createdNodeId++;
        nodeAcrossReference = new TreeStoreNode(createdNodeId);
        this.resultTree.addChild(
            currentNode,
            nodeAcrossReference,
            new QueriedStore(storeReference.getTargetStoreMetadata()),
            storeReference);
      }
      currentNode = nodeAcrossReference;
    }

    final IQueriedStore queriedStore = this.resultTree.get(currentNode);
    queriedStore.getConditions().add(condition);

    return createdNodeId;
  }

  public IQueryStoreTree getResultTree() {
    return this.resultTree;
  }

  /**
   * Returns the live collection, not a copy.
   */
  public Collection<ICondition> getCursorConditions() {
    return this.cursorConditions;
  }
}
