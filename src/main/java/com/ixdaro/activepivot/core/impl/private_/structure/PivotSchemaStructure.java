package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.private_.structure.graph.DistPivotKey;
import com.ixdaro.activepivot.core.impl.private_.structure.graph.PivotKey;
import com.ixdaro.activepivot.core.impl.private_.structure.graph.SelectionKey;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotSchemaStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.graph.IPivotStructureDefinition;
import com.ixdaro.store.structure.graph.IStructureKey;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.graph.impl.DirectedGraph;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Internal representation for {@link IPivotSchema}. It is made of:
 *
 * <ul>
 *   <li>an optional selection definition
 *   <li>a graph where the vertices are the pivots and edges the provider of the measures.
 * </ul>
 *
 * This class is designed to be read only for query & manipulation even if some methods are
 * mutative. To get a mutator for this graph, use a {@link PivotSchemaUpdater}.
 */
public class PivotSchemaStructure implements IPivotSchemaStructure {

  /** Class logger */
  static final Logger logger = Logger.getLogger(PivotSchemaStructure.class.getName());

  /** Key of the selection node */
  protected static final IStructureKey SELECTION_KEY = SelectionKey.INSTANCE;

  /** Schema id */
  protected final String schemaId;

  /**
   * Structure describing the pivot schema. It is made of nodes ({@link IPivotStructureDefinition})
   * identified by a {@link IStructureKey} and of links between those nodes.
   */
  protected final DirectedGraph<IStructureKey, IPivotStructureDefinition, Object> structure;

  /**
   * Constructor.
   *
   * @param schemaId see {@link #schemaId}.
   */
  public PivotSchemaStructure(String schemaId) {
    // Starts with an empty graph, with no selection and no pivots.
    this(schemaId, new DirectedGraph<>());
  }

  /**
   * Constructor used to initialize the copy constructor.
   *
   * @param schemaId see {@link #schemaId}.
   * @param structure see {@link #structure}.
   */
  protected PivotSchemaStructure(
      String schemaId,
      DirectedGraph<IStructureKey, IPivotStructureDefinition, Object> structure) {
    this.schemaId = schemaId;
    this.structure = structure;
  }

  /** Copy constructor */
  public PivotSchemaStructure(PivotSchemaStructure toCopy) {
    // Takes a clone of the graph rather than the same instance, so nodes added to the copy are
    // kept apart from the source.
    this(toCopy.schemaId, toCopy.structure.clone());
  }

  @Override
  public String getSchemaId() {
    return schemaId;
  }

  @Override
  public IActivePivotSchemaInstanceDescription toDescription() {
    final ActivePivotSchemaDescription desc = new ActivePivotSchemaDescription();
    // The selection is optional. Without it the description has no database selection.
    final SelectionDefinition def = getNode(SELECTION_KEY);
    if(null != def) {
      desc.setDatabaseSelection(def.getDesc());
    }
    // Nodes are told apart by key type: PivotKey gives regular pivots and DistPivotKey gives
    // distributed ones. Order follows the graph's key set.
    final List<IActivePivotInstanceDescription> pivots =
            StreamUtil.filter(structure.keySet(), PivotKey.class)
          .map(this::<PivotDefinition>getNode)
          .map(PivotDefinition::getDesc)
          .collect(Collectors.toList());
    desc.setActivePivotInstanceDescriptions(pivots);
    final List<IDistributedActivePivotInstanceDescription> distPivots =
            StreamUtil.filter(structure.keySet(), DistPivotKey.class)
            .map(this::<DistributedPivotDefinition>getNode)
            .map(DistributedPivotDefinition::getDesc)
            .collect(Collectors.toList());
    desc.setDistributedActivePivotInstanceDescriptions(distPivots);
    return new ActivePivotSchemaInstanceDescription(schemaId, desc);
  }

  /**
   * @param key the key of the node to get
   * @return The node stored in this structure linked to the provided key.
   */
  @SuppressWarnings("unchecked")
  protected <T> T getNode(Object key) {
    // Unchecked cast: the caller picks T. A wrong choice fails with ClassCastException where the
    // result is used, not here.
    return (T) this.structure.get(key);
  }

  @Override
  public String getSchemaBaseStore() {
    final SelectionDefinition def = getNode(SELECTION_KEY);
    if (null == def) {
      return null;
    }
    return def.getDesc().getBaseStore();
  }
}
