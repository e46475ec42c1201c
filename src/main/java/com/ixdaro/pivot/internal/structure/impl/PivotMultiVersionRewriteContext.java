package com.ixdaro.pivot.internal.structure.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;

/**
 * Class holding resources and maps used to do the multi-versions part of the rewriting process.
 *
 */
@Getter
public class PivotMultiVersionRewriteContext {

  @NonNull
  private final String pivotId;

  @NonNull
  private final StructuralTransactionResult transactionResult;

  @NonNull
  private final IActivePivotDescription newDescription;

  @NonNull
  private final List<IMeasureMember> newMeasureMembers;

  @NonNull
  private final AggregateProviderCreationContext aggregateProviderContext;

  @NonNull
  private final IDomainDictionaryProvider dictionaryProvider;

  /**
   * Starts empty for each context and is filled only through addProvidersMapping. Mappings must be
   * added before they are looked up.
   */
  @NonNull
  private final HierarchicalUpdates hierarchicalUpdates = new HierarchicalUpdates();

  /**
   * No getter, so callers go through getRewrittenBase, which always passes this context along to
   * the provider.
   */
  @NonNull
  @Getter(AccessLevel.NONE)
  private final BiFunction<IPivotBaseTreeRewriting<?>, PivotMultiVersionRewriteContext, IPivotBaseTreeRewriting<?>> rewrittenBaseProvider;

  /**
   * No getter. Callers use getRewrittenVersion so that the unchecked cast back to the caller's
   * type stays in one place.
   */
  @NonNull
  @Getter(AccessLevel.NONE)
  private final UnaryOperator<IPivotVersionTreeRewriting> rewrittenVersionProvider;

  public static class HierarchicalUpdates {

    /**
     * Map providing for each hierarchy provider coordinate, a hierarchy mapping corresponding to the updated hierarchy
     * provider for the new pivot version.
     * For hierarchy providers that have not been modified during the transition, the same hierarchy mapping is stored.
     * For hierarchy providers that have been modified, a new hierarchy mapping is stored, built using an updated
     * hierarchy level provider.
     */
    private final Map<ProviderCoordinate, IHierarchicalMapping> providersMapping = new HashMap<>();

  }

  /**
   * Method to get the updated base corresponding to the provided base, for the updated store epoch.
   *
   * @param previousBase The base coming from the previous store epoch.
   *
   * @return The updated equivalent for the base corresponding to previousBase for the new store epoch.
   */
  @SuppressWarnings("unchecked")
  public final <B extends IPivotBaseTreeRewriting<?>> B getRewrittenBase(B previousBase) {
    // Passes this context so the provider can hand it on to rewriteBase for bases not yet
    // rewritten. The cast relies on the provider returning the same type as previousBase.
    return (B) this.rewrittenBaseProvider.apply(previousBase, this);
  }

  /**
   * Method to get the updated version corresponding to the provided version, for the updated database epoch.
   *
   * @param previousVersion The version coming from the previous database epoch.
   *
   * @return The updated equivalent for the version corresponding to previousVersion for the new database epoch.
   */
  @SuppressWarnings("unchecked")
  public final <V extends IPivotVersionTreeRewriting> V getRewrittenVersion(V previousVersion) {
    // The cast relies on the provider mapping each version to one of the same type.
    return (V) this.rewrittenVersionProvider.apply(previousVersion);
  }

  /**
   * Method to get the schema selection spanning the schema after the transition.
   *
   * @return The schema selection after the transition.
   */
  public final IActivePivotSchemaSelectionSession getNewSelectionSession() {
    // The new selection session is not stored separately. It is read from the aggregate provider
    // context on each call.
    return aggregateProviderContext.getSelectionSession();
  }

  /**
   * Method to get the hierarchical mapping for the provided provider coordinate, corresponding to the data model
   * after the transition.
   *
   * @param providerCoordinate The hierarchy provider coordinate to use to get the updated hierarchy mapping.
   * @return The hierarchy provider mapping corresponding to the new data model for the provided provider coordinate, if any.
   */
  public final IHierarchicalMapping getHierarchicalMapping(ProviderCoordinate providerCoordinate) {
    // Returns null for a coordinate that no addProvidersMapping call has supplied.
    return this.hierarchicalUpdates.providersMapping.get(providerCoordinate);
  }

  /**
   * Method to add a set of restricted mappings into the context (identified by the provider coordinate they describe).
   *
   * @param restrictedMapping The restricted mappings to add.
   */
  public final void addProvidersMapping(Map<ProviderCoordinate, IHierarchicalMapping> restrictedMapping) {
    // A coordinate that is already present is overwritten by the later mapping.
    this.hierarchicalUpdates.providersMapping.putAll(restrictedMapping);
  }

  /**
   * Constructor.
   *
   * @param pivotId of the pivot being rewritten.
   * @param transactionResult shall hold the {@link StructuralTransactionResult#getEpochMapper()}
   *                          between the previous epoch and the new one.
   * @param newDescription The updated description.
   * @param newMeasureMembers new measure members to add to the cube.
   * @param aggregateProviderContext containing created aggregate provider leaves.
   * @param dictionaryProvider containing post-transition dictionaries.
   * @param rewrittenBaseProvider method to return the pre-evaluated version of a base from the pre-transition epoch ;
   *                              usually a bi-directional map.
   * @param rewrittenVersionProvider method to return the pre-evaluated version of a version from the pre-transition epoch ;
   *                                 usually a bi-directional map.
   */
  public PivotMultiVersionRewriteContext(
      @NonNull final String pivotId,
      @NonNull final StructuralTransactionResult transactionResult,
      @NonNull final IActivePivotDescription newDescription,
      @NonNull final List<IMeasureMember> newMeasureMembers,
      @NonNull final AggregateProviderCreationContext aggregateProviderContext,
      @NonNull final IDomainDictionaryProvider dictionaryProvider,
      @NonNull final BiFunction<IPivotBaseTreeRewriting<?>, PivotMultiVersionRewriteContext, IPivotBaseTreeRewriting<?>> rewrittenBaseProvider,
      @NonNull final UnaryOperator<IPivotVersionTreeRewriting> rewrittenVersionProvider
  ) {
    super();
    // The lombok null checks on the parameters run before these assignments, so no field is left
    // null.
    this.pivotId = pivotId;
    this.transactionResult = transactionResult;
    this.newDescription = newDescription;
    this.newMeasureMembers = newMeasureMembers;
    this.aggregateProviderContext = aggregateProviderContext;
    this.dictionaryProvider = dictionaryProvider;
    this.rewrittenBaseProvider = rewrittenBaseProvider;
    this.rewrittenVersionProvider = rewrittenVersionProvider;
  }

}
