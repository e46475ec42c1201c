package com.ixdaro.pivot.private_.source;

import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.HierarchySchemaCoordinate;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.condition.ICondition;
import com.selsaren.store.selection.ISelection;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NonNull;

/**
 * Representation of the binding <code>StreamId -> Selection</code> used for the loading phase of a
 * Cube, with additional lookups per pivot, hierarchy and provider.
 */
public interface ISelectionMapping {

  /**
   * Each registered stream has a <b>stream id</b> to identified it. This id is described by a
   * {@link StreamViewDefinition}.
   *
   * @return The stream ids to be registered, with their associated view definition.
   */
  Map<StreamingViewId, StreamViewDefinition> getStreamDefinitions();

  /**
   * @return The number of registered streams.
   */
  default int getViewCount() {
    // This counts distinct keys of the definitions map, so a view id counts once however many
    // pivots, hierarchies or providers point to it.
    return getStreamDefinitions().size();
  }

  /**
   * Returns the associated {@link ISelection} of a view identified by a StreamId.
   *
   * @param viewId The view id to retrieve the selection from.
   * @return The selection associated to the stream id.
   */
  ISelection getSelection(StreamingViewId viewId);

  /**
   * Returns the aggregated selection of each registered provider.
   *
   * @return The registered providers, with their aggregated selection.
   */
  Map<ProviderCoordinate, IAggregatedSelection> getPartialProviderSelections();

  /**
   * Returns the view id registered for the given provider coordinate.
   *
   * @param providerCoordinate The coordinate of the provider.
   * @return The view id of the provider.
   */
  StreamingViewId getPartialProviderViewId(ProviderCoordinate providerCoordinate);

  /**
   * @param pivotName The name of the pivot.
   * @return The {@link ISelection} of a fact table for the pivot with the given name.
   */
  default ISelection getFactSelection(String pivotName) {
    // This takes two lookups: the pivot name gives its fact view id, and that id gives the
    // selection. An unknown pivot fails as getFactViewId fails in the implementation, before
    // getSelection is reached.
    return this.getSelection(this.getFactViewId(pivotName));
  }

  /**
   * @return The well known pivot names
   */
  Collection<String> getPivotNames();

  /**
   * @return The source selection of the schema. It is assumed the schema contains only one
   *     {@link ISelection} retrieving objects from the same source. So that this source is
   *     representative of the whole schema.
   */
  ISelection getSchemaSelection();

  /**
   * Returns the view id of the fact stream of the given pivot.
   *
   * @param pivotName The name of the pivot.
   * @return The view id of the fact stream.
   */
  StreamingViewId getFactViewId(String pivotName);

  /**
   * @param viewId The view id to retrieve the hierarchies for.
   * @return The list of hierarchies associated to the view id passed in argument.
   */
  List<HierarchySchemaCoordinate> getHierarchies(StreamingViewId viewId);

  /**
   * Returns the view id associated to the hierarchy's selection.
   *
   * @param hierarchy The hierarchy to retrieve the view id for.
   * @return The view id associated to the hierarchy.
   */
  StreamingViewId getHierarchyViewId(HierarchySchemaCoordinate hierarchy);

  /**
   * Returns the view id associated to the hierarchy's selection.
   *
   * @param pivotName The name of the pivot.
   * @param hierarchy The identifier of the hierarchy.
   * @return null if no view id is associated to the given with the given pivot name and hierarchy.
   */
  @Nullable
  StreamingViewId getHierarchyViewId(String pivotName, HierarchyIdentifier hierarchy);

  /**
   * Returns <code>true</code> if the hierarchy exists and is <b>factless</b> for the given fact
   * name.
   *
   * @param pivotName The name of the pivot.
   * @param hierarchy The identifier of the hierarchy.
   * @return <code>true</code> if the hierarchy is factless.
   */
  boolean isFactless(String pivotName, HierarchyIdentifier hierarchy);

  /**
   * Returns the {@link ICondition} applied along with the selection of the given view.
   *
   * @param viewId the view id to retrieve the condition from.
   * @return The {@link ICondition} associated to the view id passed in argument.
   */
  ICondition getCondition(StreamingViewId viewId);

  /**
   * @param pivotName The name of a pivot.
   * @return The {@link ICondition} associated with the given pivot name.
   */
  default ICondition getPivotCondition(String pivotName) {
    // The pivot condition is the condition of the fact view, so it follows the same two-step
    // lookup and failure rules as getFactSelection.
    return this.getCondition(this.getFactViewId(pivotName));
  }

  /**
   * For each registered stream id, a {@link ISelection} defining the source data, with an
   * associated {@link ICondition}.
   */
  @Data
  public static class StreamViewDefinition {
    /** The view source coordinate to load. */
    @NonNull private final ISelection selection;
    /** The condition to apply when loading the source coordinate. */
    @NonNull private final ICondition condition;
  }
}
