package com.syvirel.biz.pivot.cube.impl;

import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.agg.impl.Timestamp;
import com.selsaren.dic.IDictionary;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderTransaction;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProviderHolder;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.selsaren.pivot.hierarchy.IHierarchyCollector;
import com.selsaren.pivot.hierarchy.IHierarchyTransaction;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.contribution.impl.AggregatesContributionPipeline;
import com.syvirel.biz.pivot.contribution.impl.HierarchyContributionPipeline;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.transaction.feed.IActivePivotDataFeedHolder;
import com.syvirel.biz.pivot.transaction.feed.IDataFeedHolderFactory;
import com.syvirel.biz.pivot.transaction.feed.impl.ActivePivotFeedHolder;
import com.syvirel.fwk.impl.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Factory creating {@link IActivePivotDataFeedHolder data feed holders} that map
 * {@link IContributionPipeline contribution pipeline} instances to {@link StreamingViewId view ids}.
 * <p>
 * The {@link #create()} method creates a new {@link IActivePivotDataFeedHolder data feed holder} based on the parameters
 * specified at construction.
 */
@SuppressWarnings("PMD.PreserveStackTrace")
public class FeedHolderFactory implements IDataFeedHolderFactory {

	/** The id of the fact table feed */
	protected final StreamingViewId factFeedId;
	/** Map containing the hierarchy identifiers associated with each feed */
	protected final Map<StreamingViewId, List<HierarchyIdentifier>> feedToHierMapping;
	/** The hierarchies of the cube indexed by their identifier */
	protected final Map<HierarchyIdentifier, IMultiVersionHierarchy> hierarchies;
	/** Map containing the feed to push the aggregates of each provider coordinate to. */
	private final Map<ProviderCoordinate, StreamingViewId> providerToFeedMapping;
	/** The provider holder */
	protected final IMultiVersionAggregateProviderHolder aggregateProviderHolder;
	/** The underlying selection mapping **/
	protected final ISelectionMapping mapping;
	/** Dictionaries for measure fields coming from the fact feed */
	private final Map<String, IDictionary<Object>> measureDictionaries;

	/**
	 * Constructor.
	 *
	 * @param dimensions The dimensions of the cube, used in conjunction with {@code feedToHierMapping} to determine
	 *        which hierarchy is fed by each feed.
	 * @param aggregateProviderHolder The provider holder containing the providers of the
	 *        cube. It is used to determine to which provider the information from the feeds contributes
	 * @param factFeedId The id of the feed that feeds the facts directly in the providers
	 * @param feedToHierMapping A mapping from {@link StreamingViewId feed} to {@link HierarchyIdentifier hierarchies}
	 *        that should be fed by the feed.
	 * @param providerToFeedMapping The feed to push the aggregates of each provider coordinate to
	 * @param mapping The underlying selection mapping
	 * @param factFeedView the view of the fact feed
	 */
	public FeedHolderFactory(
			final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
			final IMultiVersionAggregateProviderHolder aggregateProviderHolder,
			final StreamingViewId factFeedId,
			final Map<StreamingViewId, List<HierarchyIdentifier>> feedToHierMapping,
			final Map<ProviderCoordinate, StreamingViewId> providerToFeedMapping,
			final ISelectionMapping mapping,
			final IStreamedView factFeedView) {
		// Runs before any field is set and checks something only when assertions are enabled.
		assertConstructorArgumentsAreConsistent(dimensions, feedToHierMapping);
		this.aggregateProviderHolder = aggregateProviderHolder;
		this.factFeedId = factFeedId;
		this.feedToHierMapping = feedToHierMapping;
		this.mapping = mapping;
		// Collectors.toMap throws IllegalStateException if two hierarchies across the dimensions
		// share an identifier.
		this.hierarchies = dimensions.stream()
				.flatMap(d -> d.getHierarchies().stream())
				.collect(Collectors.toMap(h -> h.getHierarchyInfo().getIdentifier(), Function.identity()));
		this.providerToFeedMapping = providerToFeedMapping;
		final IHierarchicalMapping hierarchicalMapping = this.aggregateProviderHolder.getBase().getHierarchicalMapping();
		// Field names of all aggregated measures are deduplicated. Fields for which the fact feed
		// format has no dictionary are dropped. The view is queried once per field, so a null
		// factFeedView only works when no aggregated measure has field names.
		this.measureDictionaries = hierarchicalMapping
				.getAggregatedMeasureMembers()
				.stream()
				.map(IAggregatedElement::getFieldNames)
				.flatMap(Collection::stream)
				.distinct()
				.map(f -> new Pair<>(f, (IDictionary) factFeedView.getQueryResultFormat().getDictionary(f).orElse(null)))
				.filter(p -> p.getRight() != null)
				.collect(StreamUtil.entriesToUnmodifiableMap());
	}

	/**
	 * Initializes a new {@link FeedHolderFactory} to be used by tests.<br>
	 * The {@link FeedHolderFactory constructor} requires a {@link Map} between feeds and
	 * {@link HierarchyIdentifier hierarchy identifiers} that tells the factory which hierarchy picks data from which feed.<br>
	 * This method does not require it, it builds it on the fly assuming that all
	 * the hierarchies should consume from the fact table feed.
	 *
	 * @param dimensions The dimensions of the cube
	 * @param aggregateProviderHolder The provider holder containing the providers of the cube
	 * @return the initialized factory
	 */
	public static FeedHolderFactory forTests(
			final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
			final IMultiVersionAggregateProviderHolder aggregateProviderHolder) {
		// Every hierarchy is fed by one fresh feed id. With an empty provider-to-feed map and a
		// null selection mapping, the holder must have no add collectors other than the fallback
		// one.
		final StreamingViewId factFeedId = StreamingViewId.create();
		final List<HierarchyIdentifier> hierarchyIdentifiers = dimensions.stream()
				.flatMap(dim -> dim.getHierarchies().stream())
				.map(hierarchy -> hierarchy.getHierarchyInfo().getIdentifier())
				.collect(Collectors.toList());
		return new FeedHolderFactory(
				dimensions,
				aggregateProviderHolder,
				factFeedId,
				Map.of(factFeedId, hierarchyIdentifiers),
				Map.of(),
				null,
				null);
	}

	// Tests whether both arguments of this factory are consistent, e.g.: there is no hierarchy in {@code
	// feedToHierMapping} that is not in one of the specified {@code dimensions}.
	protected static void assertConstructorArgumentsAreConsistent(
			final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
			final Map<StreamingViewId, List<HierarchyIdentifier>> feedToHierMapping) {
		// We only actually check when assertions are enabled.
		boolean shouldRun = false;
		// The assignment inside assert only executes when assertions are enabled (-ea).
		assert shouldRun = true;
		if(!shouldRun) {
			return;
		}

		// Only index the wanted hierarchies
		final Map<HierarchyIdentifier, IMultiVersionHierarchy> hierarchies = new HashMap<>();
		for(final var dim : dimensions) {
			for(final var hier : dim.getHierarchies()) {
				hierarchies.put(hier.getHierarchyInfo().getIdentifier(), hier);
			}
		}

		// Check each hierarchy consumed by each feed
		feedToHierMapping.forEach((feedId, identifiers) -> identifiers.forEach(identifier -> {
			// Only identifiers listed in the mapping are checked; cube hierarchies fed by no feed
			// are allowed.
			final var hierarchy = hierarchies.get(identifier);
			if(hierarchy == null) {
				throw new AssertionError(
						"feed with id " + feedId + " feeds a hierarchy with identifier " + identifier + " although no hierarchy has this id.");
			}
		}));
	}

	@Override
	public IActivePivotDataFeedHolder create() {
		// Each feed id maps to a set of pipelines. A fresh map is built on every create() call.
		final HashMap<StreamingViewId, Collection<IContributionPipeline>> resultMapping = new HashMap<>();

		registerHierarchies(resultMapping, aggregateProviderHolder.getBase().getHierarchicalMapping(), this.feedToHierMapping, this.hierarchies);

		// The fallback provider pipeline is stored under the fact feed id and also handed to the
		// feed holder directly.
		final AggregatesContributionPipeline aggContP = registerAggregateProviders(resultMapping);
		return new ActivePivotFeedHolder(new Timestamp(), resultMapping, aggContP);
	}

	/**
	 * Creates one {@link HierarchyContributionPipeline} for each hierarchy pointed by each {@link StreamingViewId feed
	 * id} contained in {@code feedToHierMapping}. The keys of the result are the feed ids and the values a collection
	 * containing the hierarchy contribution pipeline to be applied to new feed entries.
	 *
	 * @param resultMapping The map to be filled with the hierarchy contribution pipelines, keyed by the feed id of this
	 *        pipeline's target.
	 * @param hierarchicalMapping The hierarchical mapping that warrants access to the {@link IHierarchy hierarchies}
	 *        created.
	 * @param feedToHierMapping The mapping between {@link StreamingViewId feed ids} and the {@link HierarchyIdentifier
	 *        ids of hierarchies} fed by each feed.
	 * @param hierarchies The available cube {@link IMultiVersionHierarchy hierarchies} indexed by their id.
	 */
	public static void registerHierarchies(
			final Map<StreamingViewId, Collection<IContributionPipeline>> resultMapping,
			final IHierarchicalMapping hierarchicalMapping,
			final Map<StreamingViewId, List<HierarchyIdentifier>> feedToHierMapping,
			final Map<HierarchyIdentifier, IMultiVersionHierarchy> hierarchies) {
		feedToHierMapping.forEach((feedId, identifiers) -> {
			identifiers.forEach(identifier -> {
				// Every identifier must name a cube hierarchy. An unknown one gives null here and
				// fails on the next line, and the constructor check only catches it with
				// assertions enabled.
				final IMultiVersionHierarchy hierarchy = hierarchies.get(identifier);
				// The transaction is opened even for hierarchies that are then skipped.
				final IHierarchyTransaction trans = hierarchy.getOrCreateTransaction();
				// Skips measure hierarchies, hierarchies with no contributed level, and
				// transactions lacking either delta.
				if (shouldContributeToHierarchy(hierarchy) && isNotADistributedTrick(trans)) {
					final IHierarchyCollector addedDelta = Objects.requireNonNull(trans.getAddedDelta(), "No added delta in transaction");
					final IHierarchyCollector removedDelta = Objects.requireNonNull(trans.getRemovedDelta(), "No removed delta in transaction");
					// A hierarchy listed under several feeds gets one pipeline per feed.
					putIntoMultiMapOfSets(
							resultMapping,
							feedId,
							new HierarchyContributionPipeline(hierarchicalMapping, List.of(addedDelta), List.of(removedDelta)));
				}
			});
		});
	}

	private static <K, V> boolean putIntoMultiMapOfSets(final Map<K, Collection<V>> map, final K key, final V value) {
		// Returns whether the value was newly added to that key's set.
		return map.computeIfAbsent(key, k -> new HashSet<>()).add(value);
	}

	private AggregatesContributionPipeline registerAggregateProviders(final Map<StreamingViewId, Collection<IContributionPipeline>> resultMapping) {
		final IHierarchicalMapping mapping = this.aggregateProviderHolder.getBase().getHierarchicalMapping();
		final IAggregateProviderHolderTransaction transaction = this.aggregateProviderHolder.getOrCreateTransaction();
		// The fallback provider and the partial providers share the same holder transaction.
		final AggregatesContributionPipeline aggContP = createAndRegisterFullProvider(resultMapping, mapping, transaction);
		registerPartialProviders(resultMapping, transaction);
		return aggContP;
	}

	/**
	 * Creates the pipeline feeding the fallback provider and registers it on the fact feed.
	 *
	 * @param resultMapping {@link Map} that will map pipelines to the feed ids they will then listen on
	 * @param mapping the hierarchical mapping of the provider holder
	 * @param transaction the transaction used for this commit
	 * @return the created pipeline
	 */
	private AggregatesContributionPipeline createAndRegisterFullProvider(
			final Map<StreamingViewId, Collection<IContributionPipeline>> resultMapping,
			final IHierarchicalMapping mapping,
			final IAggregateProviderHolderTransaction transaction) {
		final ProviderCoordinate globalCoordinate = this.aggregateProviderHolder.getBase().getFallbackProviderCoordinate();
		final IGlobalAggregateCollector mainAddCollector = transaction.getAllAddCollectors().get(globalCoordinate);
		final IGlobalAggregateCollector mainRemovalCollector = transaction.getAllRemovalCollectors().get(globalCoordinate);
		// The fallback pipeline uses the holder's full mapping and no selection (null).
		final AggregatesContributionPipeline aggContPipeline = new AggregatesContributionPipeline(mapping, measureDictionaries, mainAddCollector, mainRemovalCollector, null);

		putIntoMultiMapOfSets(
				resultMapping,
				this.factFeedId,
				aggContPipeline);
		return aggContPipeline;
	}

	/**
	 * @param resultMapping {@link Map} that will map pipelines to the feed ids they will then listen on
	 * @param transaction the transaction used for this commit
	 */
	private void registerPartialProviders(final Map<StreamingViewId, Collection<IContributionPipeline>> resultMapping, final IAggregateProviderHolderTransaction transaction) {
		final ProviderCoordinate globalCoordinate = this.aggregateProviderHolder.getBase().getFallbackProviderCoordinate();
		final Map<ProviderCoordinate, IGlobalAggregateCollector> removalCollectors = transaction.getAllRemovalCollectors();
		// Every add collector except the fallback one gets its own pipeline.
		transaction.getAllAddCollectors().entrySet().stream()
				.filter(entry -> {
					final var coordinate = entry.getKey();
					return !coordinate.equals(globalCoordinate);
				})
				.forEach(entry -> {
					final var coordinate = entry.getKey();
					// Coordinates absent from providerToFeedMapping listen on the fact feed.
					final StreamingViewId feedId = this.providerToFeedMapping.getOrDefault(coordinate, this.factFeedId);
					final IGlobalAggregateCollector addCollector = entry.getValue();
					// Null if the transaction has no removal collector for this coordinate.
					final IGlobalAggregateCollector removalCollector = removalCollectors.get(coordinate);
					final IAggregatedSelection selection = this.mapping.getPartialProviderSelections().get(coordinate);
					final var pipeline = new AggregatesContributionPipeline(
							getProviderMapping(coordinate),
							this.measureDictionaries,
							addCollector,
							removalCollector,
							selection);
					putIntoMultiMapOfSets(resultMapping, feedId, pipeline);
				});
	}

	private IHierarchicalMapping getProviderMapping(final ProviderCoordinate coordinate) {
		return ((IPartialAggregateProvider) this.aggregateProviderHolder.getBase().getPartialProviders().get(coordinate))
				.getDelegate()
				.getHierarchicalMapping();
	}

	/**
	 * Returns whether the hierarchy should be contributed to from feed information. If the hierarchy is a
	 * {@link HierarchiesUtil#isMeasureHierarchy(IHierarchy) Measure hierarchy}, it should not. This returns
	 * {@code true} if it is not a measure hierarchy and it contains a level whose classification type
	 * should be contributed to.
	 *
	 * @param hierarchy The hierarchy.
	 * @return Whether the hierarchy should be contributed to, by looking at its low-level definition.
	 */
	public static boolean shouldContributeToHierarchy(final IHierarchy hierarchy) {
		// Measure hierarchies are never fed, whatever their levels.
		if (HierarchiesUtil.isMeasureHierarchy(hierarchy)) {
			return false;
		}

		// One contributed level is enough; a hierarchy with no levels returns false.
		for (final ILevel level : hierarchy.getLevels()) {
			if (level.getLevelInfo().getClassificationType().shouldBeContributedTo()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns whether the transaction contains both an added delta and a removed delta. Therefore,
	 * it cannot be a distributed trick transaction.
	 *
	 * @param transaction The transaction open on the current hierarchy.
	 * @return Whether the transactions corresponds to a feeds or a distributedTrick behavior.
	 */
	private static boolean isNotADistributedTrick(final IHierarchyTransaction transaction) {
		// Both deltas must be present; a transaction lacking either one is not fed.
		return transaction.getAddedDelta() != null && transaction.getRemovedDelta() != null;
	}
}
