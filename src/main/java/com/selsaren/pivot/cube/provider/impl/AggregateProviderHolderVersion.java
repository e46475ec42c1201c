/*
 * Groups one fallback provider version and a map of partial provider versions into a single
 * versioned holder, together with the hierarchy versions it was built against. The main
 * constructor takes the most recent version of every child and rejects any child whose epoch
 * differs from the holder's own. Squashing, squashAllAfter, discarding, memory statistics and
 * execution contexts all fan out to the fallback first and then to each partial child. Rewriting
 * maps the base, the hierarchies and every child through the rewrite context, then builds a new
 * holder with the protected constructor, which performs no epoch checks.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.internal.structure.IInternalAggregateProviderVersion;
import com.ixdaro.pivot.internal.structure.IInternalHierarchyVersion;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.monitoring.statistic.impl.StringStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.selsaren.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderTransaction;
import com.selsaren.pivot.cube.provider.IAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.IPartialProviderSelector;
import com.selsaren.pivot.cube.provider.multi.impl.PartialAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.impl.PartialAggregateProviderVersion;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Implementation of {@link ISquashableAggregateProviderHolderVersion}.
 */
public class AggregateProviderHolderVersion
    extends ATransactionalVersion<AggregateProviderHolderVersion, AggregateProviderHolderBase, IAggregateProviderHolderTransaction>
    implements ISquashableAggregateProviderHolderVersion {

  /** The child full version. */
  protected volatile ISquashableGlobalAggregateProviderVersion fallbackProvider;
  /** The child partial versions. */
  protected ConcurrentMap<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> partialProviders;

  /** Hierarchies' version. */
  protected final List<? extends IHierarchyVersion> hierarchies;

  /**
   * Constructor
   *
   * @param epoch The version's epoch.
   * @param base  The multi-bitmap aggregate provider base's.
   * @throws IllegalArgumentException If a problem occurs when initiating the aggregate provider.
   */
  public AggregateProviderHolderVersion(
      final IEpoch epoch,
      final AggregateProviderHolderBase base)
      throws IllegalArgumentException {
    super(epoch, base);
    // Snapshots the latest version of each multi-version hierarchy in base order, as an
    // unmodifiable list, so getHierarchies callers cannot alter it.
    this.hierarchies = base.mvHierarchies.stream().map(IMultiVersionHierarchy::getMostRecentVersion).collect(Collectors.toUnmodifiableList());

    // Every child must already have a version for this epoch: for example a holder epoch id of 5
    // and a fallback epoch id of 4 throws IllegalStateException here.
    this.fallbackProvider = base.fallbackProvider.getMostRecentVersion();
    if (epoch.getId() != this.fallbackProvider.getEpochId())
      throw new IllegalStateException("epoch=" + epoch + ", underlying epoch=" + this.fallbackProvider.getEpochId());

    this.partialProviders = new ConcurrentHashMap<>();
    // The same epoch check is applied to each partial; the first mismatch aborts construction with
    // the map only partly filled.
    for (final PartialAggregateProvider partialProvider : base.partialProviders.values()) {
      final ISquashableGlobalAggregateProviderVersion delegate = partialProvider.getDelegate().getMostRecentVersion();
      if (epoch.getId() != delegate.getEpochId())
        throw new IllegalStateException("epoch=" + epoch + ", underlying epoch=" + delegate.getEpochId());
      this.partialProviders.put(partialProvider, delegate);
    }
  }

  /** Internal constructor for rewriting. */
  protected AggregateProviderHolderVersion(
      final IEpoch epoch,
      final AggregateProviderHolderBase base,
      final List<? extends IHierarchyVersion> hierarchies,
      final ISquashableGlobalAggregateProviderVersion rewrittenFallbackProvider,
      final ConcurrentMap<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> rewrittenPartialProviders
  ) throws IllegalArgumentException {
    // Children are taken as given with no epoch check, and the map is stored without copying, so
    // this version becomes the owner of the map that rewrite builds.
    super(epoch, base);
    this.hierarchies = hierarchies;
    this.fallbackProvider = rewrittenFallbackProvider;
    this.partialProviders = rewrittenPartialProviders;
  }

  @Override
  public IPartialProviderSelector getPartialProviderSelector() {
    return this.base.partialProviderSelector;
  }

  @Override
  public IGlobalAggregateProviderVersion getFallbackProvider() {
    return this.fallbackProvider;
  }

  /**
   * Returns a <b>copy</b> of the map {@link PartialAggregateProvider} - {@link PartialAggregateProviderVersion holding
   * the same underlying provider as the one in the base}.
   */
  @Override
  public Map<IPartialAggregateProvider, IPartialAggregateProviderVersion> getPartialProvidersMap() {
    // A new HashMap is built on each call and each child is wrapped in a new
    // PartialAggregateProviderVersion, so edits to the result never reach partialProviders.
    final Map<IPartialAggregateProvider, IPartialAggregateProviderVersion> result = new HashMap<>(
        this.partialProviders.size());
    for (final Map.Entry<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> entry : this.partialProviders.entrySet()) {
      final PartialAggregateProvider partial = entry.getKey();
      result.put(partial, new PartialAggregateProviderVersion(entry.getValue(), partial));
    }
    return result;
  }

  @Override
  public void squash(
      final ISquashableAggregateProviderHolderVersion versionBefore,
      final Set<ISquashableAggregateProviderHolderVersion> forcefullyDiscardedVersions) {
    // versionBefore must be null or an AggregateProviderHolderVersion, otherwise the cast throws
    // ClassCastException.
    final AggregateProviderHolderVersion multiAggBefore = (AggregateProviderHolderVersion) versionBefore;
    // A null previous version is passed on as a null predecessor to every child.
    final ISquashableGlobalAggregateProviderVersion underlyingProviderBefore = multiAggBefore == null ? null : multiAggBefore.fallbackProvider;
    this.fallbackProvider.squash(underlyingProviderBefore, null);
    for (final Map.Entry<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> entry : this.partialProviders.entrySet()) {
      final PartialAggregateProvider key = entry.getKey();
      // A partial that has no entry in the previous version is squashed against a null
      // predecessor.
      final ISquashableGlobalAggregateProviderVersion valueBefore =
          multiAggBefore == null ? null : multiAggBefore.partialProviders.get(key);
      final ISquashableGlobalAggregateProviderVersion valueAfter = entry.getValue();
      valueAfter.squash(valueBefore, null);
    }
    // The holder's own update runs only after the fallback and every partial child have been
    // squashed.
    updateAfterSquash(multiAggBefore, new ATransactionalVersion.Transition<>(this));
  }

  @Override
  public AggregateProviderHolderVersion getNext() {
    final Transition<AggregateProviderHolderVersion> transition = getTransition();
    // Null while no transition has been recorded, that is, when this is the latest version.
    return null == transition ? null : transition.getVersion();
  }

  @Override
  public void squashAllAfter() {
    // Fans out to the fallback first, then to each partial child in map order.
    this.fallbackProvider.squashAllAfter();
    for (final ISquashableGlobalAggregateProviderVersion partial : this.partialProviders.values()) {
      partial.squashAllAfter();
    }
  }

  @Override
  public void markAsDiscarded() {
    // Discards the fallback and each partial child; the holder's own state is not changed here.
    this.fallbackProvider.markAsDiscarded();
    for (final Map.Entry<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> entry : this.partialProviders.entrySet()) {
      entry.getValue().markAsDiscarded();
    }
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {

    // The holder's statistic always reports providerId 0 and type HOLDER; the children hang under
    // it.
    final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder()
        .withName("Provider")
        .withCreatorClasses(this.getClass())
        .withAttribute("type", "HOLDER")
        .withAttribute("providerId", 0);

    // Get underlying statistic
    final IMemoryStatistic fullProviderStat = this.fallbackProvider.getMemoryStatistic().setName("FullProvider");
    builder.withChild(fullProviderStat);

    // Get partial providers statistics
    for (IPartialAggregateProvider provider : this.base.getPartialProviders()
        .values()) {
      // Iterates the partials listed by the base and looks each one up in this version's map, so
      // every listed partial must have an entry here, because the result is dereferenced directly.
      final ISquashableGlobalAggregateProviderVersion partialVersion = this.partialProviders.get(provider);
      final IMemoryStatistic partialStat = partialVersion.getMemoryStatistic().setName("PartialProvider");

      // String.valueOf turns a null provider name into the text "null" instead of failing.
      partialStat.getAttributes().put("name", new StringStatisticAttribute(String.valueOf(provider.getName())));

      builder.withChild(partialStat);
    }

    return builder.build();
  }

  /**
   * coordinate must be non-null, since equals is called on it before any child is checked.
   */
  @Override
  public IAggregateProviderVersion getAggregateProvider(ProviderCoordinate coordinate) {
    // The fallback is checked first. Partial children are then scanned in map order and the first
    // match is returned. If nothing matches, IxdaRoRuntimeException is thrown.
    if (coordinate.equals(this.fallbackProvider.getBase().getProviderCoordinate()))
      return this.fallbackProvider;
    else
      return this.partialProviders.values().stream()
          .filter(provider -> provider.getBase().getProviderCoordinate().equals(coordinate))
          .findFirst()
          .orElseThrow(() -> new IxdaRoRuntimeException("No provider with coordinate " + coordinate));
  }

  @Override
  public List<? extends IHierarchyVersion> getHierarchies() {
    return this.hierarchies;
  }

  @Override
  public IHierarchicalMapping getHierarchicalMapping() {
    // The mapping, and the range sharing limit below, live on the base, so they are shared by
    // every version built on the same base.
    return this.base.getHierarchicalMapping();
  }

  @Override
  public void setRangeSharingLimit(final int limit) {
    // Setting the limit through any one version changes it for all versions sharing this base.
    this.base.setRangeSharingLimit(limit);
  }

  @Override
  public int getRangeSharingLimit() {
    return this.base.getRangeSharingLimit();
  }

  @Override
  public IAggregateProviderExecutionContext createExecutionContext(
      final CancellableCountedCompleter<?> parentTask,
      final ICubeFilter filterPipeline) {
    final ISubCubeProperties subCubeProperties;
    // Without a base context, the execution context is created with null sub-cube properties.
    if (this.base.getContext() != null) {
      subCubeProperties = this.base.getContext().get(ISubCubeProperties.class);
    } else {
      subCubeProperties = null;
    }
    return new ExecutionContext(subCubeProperties, filterPipeline, parentTask);
  }

  /** Implementation of {@link IAggregateProviderExecutionContext} for {@link AggregateProviderHolderBase}. */
  protected class ExecutionContext implements IAggregateProviderExecutionContext {
    protected final ISubCubeProperties subCubeProperties;
    /** The execution context of the fallback provider. */
    protected final IAggregateProviderExecutionContext underlyingContext;
    /** The map of partial providers with their holding contexts. */
    protected final Map<PartialAggregateProvider, IAggregateProviderExecutionContext> partialContexts;

    /**
     * Constructs a new instance.
     *
     * @param subCubeProperties the subcube context
     * @param filter            the cube aggregate filer
     * @param parent            the parent
     */
    public ExecutionContext(
        ISubCubeProperties subCubeProperties,
        final ICubeFilter filter,
        final CancellableCountedCompleter<?> parent
    ) {
      // The inner class reads the enclosing version's fallbackProvider and partialProviders at
      // construction, so child contexts are created eagerly, all with the same parent task and
      // filter.
      this.partialContexts = new HashMap<>();
      this.subCubeProperties = subCubeProperties;
      this.underlyingContext = fallbackProvider.createExecutionContext(parent, filter);
      for (Map.Entry<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> entry : partialProviders.entrySet()) {
        this.partialContexts.put(entry.getKey(), entry.getValue().createExecutionContext(parent, filter));
      }
    }

    /** Runs the fallback context, then every partial context, asynchronously. */
    @Override
    public void asyncExec() {
      // A null fallback context skips the whole execution, the partial contexts included.
      if (this.underlyingContext == null) {
        return;
      }
      this.underlyingContext.asyncExec();
      // Partial contexts start after the fallback, in HashMap iteration order.
      for (IAggregateProviderExecutionContext context : this.partialContexts.values()) {
        context.asyncExec();
      }
    }
  }

  @Override
  public ISquashableAggregateProviderHolderVersion rewrite(
      final IEpoch newEpoch,
      final IPivotVersionTreeRewriting.IPivotVersionRewriteContext rewriteContext
  ) {
    // Rewrite all children
    final AggregateProviderHolderBase rewrittenBase = rewriteContext.getRewrittenBase(base);
    // Each hierarchy must be an IInternalHierarchyVersion, otherwise the cast throws
    // ClassCastException.
    final List<? extends IHierarchyVersion> rewrittenHierarchies = this.hierarchies.stream()
        .map(IInternalHierarchyVersion.class::cast)
        .map(rewriteContext::getRewrittenVersion)
        .collect(Collectors.toList());
    final ISquashableGlobalAggregateProviderVersion rewrittenFallbackProvider = getRewrittenProviderVersion(rewriteContext, this.fallbackProvider);
    // Keys are kept unchanged and only the values are rewritten; duplicate keys cannot occur,
    // because the source map already has unique keys.
    final ConcurrentMap<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> rewrittenPartialProviders = this.partialProviders.entrySet()
        .stream()
        .collect(Collectors.toConcurrentMap(
            Map.Entry::getKey,
            e -> getRewrittenProviderVersion(rewriteContext, e.getValue())
        ));

    // Create and return a new object holding the rewritten children
    return new AggregateProviderHolderVersion(
        newEpoch,
        rewrittenBase,
        rewrittenHierarchies,
        rewrittenFallbackProvider,
        rewrittenPartialProviders
    );
  }

  /** Returns the version of the given provider rewritten */
  private static ISquashableGlobalAggregateProviderVersion getRewrittenProviderVersion(
      final IPivotVersionTreeRewriting.IPivotVersionRewriteContext rewriteContext,
      final ISquashableGlobalAggregateProviderVersion providerVersion
  ) {
    // Both casts must hold for every child, or ClassCastException is thrown.
    return (ISquashableGlobalAggregateProviderVersion) rewriteContext.getRewrittenVersion((IInternalAggregateProviderVersion) providerVersion);
  }

  @Override
  public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
    // The only underlying base that the rewriter must be aware of
    baseConsumer.accept(this.base);
  }

}
