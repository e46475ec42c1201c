package com.ixdaro.pivot.contribution.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.contribution.IDataContributor;
import com.ixdaro.activepivot.core.intf.internal.contribution.ISelectionMappingBuilder;
import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.BackdoorGetter;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.selsaren.store.impl.SchemaSelectionSession;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.source.impl.SelectionMappingBuilder;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Factory methods for {@link IActivePivotFeedingPolicy}.
 */
public class ActivePivotFeedingPolicies {

  /** Priority of the listener to the feeding views. */
  public static final int VIEW_LISTENER_PRIOTITY = 1_000_000;

  /**
   * This class holds only static factories.
   */
  private ActivePivotFeedingPolicies() {
    // Prevent instantiation
  }

  /**
   * Returns a default policy.
   *
   * @return a default policy
   */
  public static IActivePivotFeedingPolicy defaultPolicy() {
    // The default is fact feeding through DatastoreDataContributor.
    return factFeeding();
  }

  /**
   * Returns a policy to feed facts with {@link DatastoreDataContributor}.
   *
   * @return a policy to feed facts with {@link DatastoreDataContributor}.
   */
  public static IActivePivotFeedingPolicy factFeeding() {
    return new FactFeedingPolicy();
  }

  /**
   * The selection description and entity resolver are not used. Each call returns a fresh
   * SelectionMappingBuilder.
   */
  private static final class FactFeedingPolicy implements IActivePivotFeedingPolicy {

    @Override
    public ISelectionMappingBuilder createMappingBuilder(
        ISelectionDescription selectionDescription,
        IDatabaseSchemaEntityResolver entityResolver) {
      return new SelectionMappingBuilder();
    }

    @Override
    public SchemaSelectionSession createSession(
        IDatabase database,
        IActivePivotSchemaDescription schemaDescription,
        ISelectionMapping mapping) {
      // Views are created for the whole mapping. The session keeps all of them plus the subset
      // that feeds the pivots.
      Map<StreamingViewId, IStreamedView> views =
          DatastoreDataContributor.createViews(BackdoorGetter.access(database), mapping);
      return new SchemaSelectionSession(
          database, mapping, getPivotFactViews(schemaDescription, mapping, views), views);
    }

    @Override
    public IDataContributor createDataContributor(
        ISchemaSelectionSessionHolder selectionSessionHolder, boolean considerBranches) {
      return new DatastoreDataContributor(selectionSessionHolder, considerBranches);
    }
  }

  /**
   * Retrieves the {@link StreamingViewId} part of the mapping between {@link StreamingViewId}s and
   * {@link IStreamedView}s needed to feed the different {@link
   * IActivePivotInstanceDescription#getId() pivots} of an {@link IActivePivotSchemaDescription}.
   *
   * @param schemaDescription the schema description
   * @param selection the selection feeding the different pivots
   * @param allViews the allViews of the tables of the datastore
   * @return the map between {@link StreamingViewId}s and {@link IStreamedView}s needed to feed
   *     the pivots
   * @see DatastoreDataContributor
   */
  public static Map<StreamingViewId, IStreamedView> getPivotFactViews(
      IActivePivotSchemaDescription schemaDescription,
      ISelectionMapping selection,
      Map<StreamingViewId, IStreamedView> allViews) {
    // Several pivots can share one fact view. distinct() keeps a single key per view, because
    // toUnmodifiableMap throws IllegalStateException on duplicate keys. Every fact view id must be
    // present in allViews, since a null value from allViews::get makes toUnmodifiableMap throw
    // NullPointerException. For example, three pivots over two fact views give a map with two
    // entries.
    return schemaDescription
        .getActivePivotInstanceDescriptions()
        .stream()
        .map(IActivePivotInstanceDescription::getId)
        .map(selection::getFactViewId)
        .distinct()
        .collect(Collectors.toUnmodifiableMap(Function.identity(), allViews::get));
  }
}
