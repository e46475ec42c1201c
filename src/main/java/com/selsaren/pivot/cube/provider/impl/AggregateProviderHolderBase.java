/*
 * Builds and holds one fallback aggregate provider that covers all hierarchies, plus any number of
 * partial providers. Each partial provider is restricted to a scope of levels, a set of measures
 * and level filters. The main constructor runs in a fixed order: it reads the properties, creates
 * the selector, creates the fallback provider, then creates the partials, because each partial's
 * mapping and record predicate are derived from the fallback's hierarchical mapping. While the
 * partials are built, their completed definitions are recorded in partialProviderDefinitions, and
 * rewriteBase later uses them to recompute restricted mappings against a new selection session.
 * Compression and rewriting reach the fallback provider and every partial delegate.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.logging.MessagesCore;
import com.selsaren.memory.ICompressible;
import com.selsaren.multiversion.impl.TransactionalBase;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderBase;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialProviderSelector;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.selsaren.pivot.cube.provider.multi.impl.PartialAggregateProvider;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.IActivePivotSchemaSelectionSessionAware;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.HierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.AggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.PartialProviderDefinition;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.impl.EqualCondition;
import com.syvirel.fwk.filtering.impl.InCondition;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Holds a set of {@link IMultiVersionGlobalAggregateProvider}. <br>
 * Holds a global provider, plus an arbitrary amount of partial providers.
 *
 */
public class AggregateProviderHolderBase
    extends TransactionalBase<ISquashableAggregateProviderHolderVersion>
	implements IAggregateProviderHolderBase, ICompressible,
		IPivotBaseTreeRewriting<AggregateProviderHolderBase> {

	/** Static statistics name */
	public static final String STATISTIC_NAME = "HOLDER";

	/**
	 * Property key whose value names the selector plugin in the Registry; when the property is
	 * absent, the key "DEFAULT" is used.
	 */
	public static final String PARTIAL_PROVIDER_SELECTOR_PLUGIN_KEY_PROPERTY = "partialProviderSelector";

	/** Logger */
	protected static final Logger LOGGER = MessagesCore.getLogger(AggregateProviderHolderBase.class);

	/**
	 * {@link IAggregateProviderDefinition} (global)
	 */
	protected final IAggregateProviderDefinition fallbackProviderDefinition;

	/**
	 * global {@link IMultiVersionGlobalAggregateProvider}
	 */
	protected final IMultiVersionGlobalAggregateProvider fallbackProvider;

	/**
	 * {@link IMultiVersionHierarchy} used to update this provider.
	 */
	protected final List<? extends IMultiVersionHierarchy> mvHierarchies;

	/**
	 * {@link ProviderCoordinate} Definition map of the {@link IPartialAggregateProvider partial providers}
	 */
	protected final Map<ProviderCoordinate, IPartialProviderDefinition> partialProviderDefinitions;

	/**
	 * {@link ProviderCoordinate} to provider map of the {@link IPartialAggregateProvider partial providers}
	 */
	protected final Map<ProviderCoordinate, PartialAggregateProvider> partialProviders;

	/**
	 * Resolved once in the main constructor from the Registry using the plugin key read from the
	 * properties.
	 */
	protected final IPartialProviderSelector partialProviderSelector;

	/**
	 * Never null after the main constructor, which substitutes an empty Properties object; the
	 * component constructor stores whatever it is given.
	 */
	private final Properties properties;

	/**
	 * Volatile so that a value written by setRangeSharingLimit on one thread is visible to readers
	 * on other threads; parsed from the "rangeSharing" property, defaulting to 1000000.
	 */
	private volatile int rangeSharingLimit;

	/**
	 * Result format of the cube's streamed selection view; buildPredicate uses it to find a
	 * level's field index and optional dictionary.
	 */
	private final IQueryResultFormat cubeSelectionResultFormat;

	/**
	 * Constructor.
	 *
	 * @param parts the parts of the "provider function". See {@link AggregateProviderCreationParts} for the
	 *              particular role of each function input.
	 * @param context context used to create the provider
	 */
	public AggregateProviderHolderBase(final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		this.mvHierarchies = parts.getHierarchies();
		// A definition with null properties yields an empty Properties object, so the getProperty
		// lookups below never hit a null receiver.
		this.properties = Objects.requireNonNullElseGet(parts.getDefinition().getProperties(), Properties::new);
		this.cubeSelectionResultFormat = context.getSelectionSession().getCubeStreamedView().getQueryResultFormat();

		final String partialProviderSelectorPluginKey = this.properties
				.getProperty(PARTIAL_PROVIDER_SELECTOR_PLUGIN_KEY_PROPERTY, "DEFAULT");
		this.partialProviderSelector = IPartialProviderSelector.create(
				Registry.getRegistry(),
				partialProviderSelectorPluginKey);

		// Must be assigned before createFallbackProvider runs, because that method reads the
		// partitioning description and NUMA selector from this field.
		this.fallbackProviderDefinition = parts.getDefinition();
		this.fallbackProvider = this.createFallbackProvider(parts, context);

		// Must exist before createPartialProviders, because createPartialProvider puts each
		// completed definition into this map while the stream is collected.
		this.partialProviderDefinitions = new HashMap<>();
		// The result is an unmodifiable map; two partial definitions with the same name give the
		// same coordinate, and Collectors.toUnmodifiableMap then throws IllegalStateException.
		this.partialProviders = this.createPartialProviders(parts, context);

		// Only a warning is logged; construction continues.
		if (this.fallbackProviderDefinition.getNumaNodeSelectorPlugin() != null) {
			LOGGER.warning("Provider definition specifies a plugin value for a NUMA selector ("
					+ this.fallbackProviderDefinition.getNumaNodeSelectorPlugin() + ")."
					+ this.getClass().getSimpleName() + " does not use this, so the value is ignored");
		}

		// Parse the range sharing limit value. Use the default value if absent.
		final String rangeSharingAsString = this.properties.getProperty(
				"rangeSharing",
				Integer.toString(1000000));
		// For example, "500" gives 500 and an absent property gives 1000000, while "abc" raises
		// IllegalArgumentException carrying the bad text.
		try {
			this.rangeSharingLimit = Integer.parseInt(rangeSharingAsString);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException("The rangeSharing property must be an integer: "
					+ rangeSharingAsString);
		}
	}

	/**
	 * Constructor from already built components.
	 *
	 */
	public AggregateProviderHolderBase(
			final Properties properties,
			final List<? extends IMultiVersionHierarchy> mvHierarchies,
			final IQueryResultFormat cubeSelectionResultFormat,
			final IPartialProviderSelector partialProviderSelector,
			final IAggregateProviderDefinition fallbackProviderDefinition,
			final IMultiVersionGlobalAggregateProvider fallbackProvider,
			final Map<ProviderCoordinate, IPartialProviderDefinition> partialProviderDefinitions,
			final Map<ProviderCoordinate, PartialAggregateProvider> partialProviders,
			final int rangeSharingLimit) {
		// References are stored as given; rewriteBase expects partialProviderDefinitions to hold
		// an entry for every key of partialProviders.
		this.properties = properties;
		this.cubeSelectionResultFormat = cubeSelectionResultFormat;
		this.partialProviderSelector = partialProviderSelector;
		this.fallbackProviderDefinition = fallbackProviderDefinition;
		this.fallbackProvider = fallbackProvider;
		this.partialProviderDefinitions = partialProviderDefinitions;
		this.partialProviders = partialProviders;
		this.mvHierarchies = mvHierarchies;
		this.rangeSharingLimit = rangeSharingLimit;
	}

	@Override
	public Map<ProviderCoordinate, ? extends IPartialAggregateProvider> getPartialProviders() {
		// Read-only view over the live map rather than a copy.
		return Collections.unmodifiableMap(this.partialProviders);
	}

	/**
	 * Copies the plugin key, properties, partitioning and NUMA selector into a fresh definition,
	 * then creates the provider over the full mapping and all hierarchies, with no measure or
	 * content restriction.
	 */
	private IMultiVersionGlobalAggregateProvider createFallbackProvider(
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		final String fallbackProviderPluginKey = parts.getDefinition().getPluginKey();
		final AggregateProviderDefinition underlyingDefinition = new AggregateProviderDefinition(fallbackProviderPluginKey)
				.setProperties(parts.getDefinition().getProperties())
				.setPartitioningDescription(this.fallbackProviderDefinition.getPartitioningDescription())
				.setNumaNodeSelectorPlugin(this.fallbackProviderDefinition.getNumaNodeSelectorPlugin());

		return IMultiVersionGlobalAggregateProvider.create(
				fallbackProviderPluginKey,
				// We will give all the provider the container hierarchies, and later transform the
				// mapping.
				new AggregateProviderCreationParts(
						parts.getProviderCoordinate(),
						underlyingDefinition,
						parts.getHierarchicalMapping(),
						parts.getHierarchies(),
						null, // fallback provider has no measures restrictions
						null, // no content restrictions
						parts.getActivePivotContext()),
				context);
	}

	private Map<ProviderCoordinate, PartialAggregateProvider> createPartialProviders(
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		// An empty list yields an empty map, leaving only the fallback provider.
		final List<IPartialProviderDefinition> definitions = this.fallbackProviderDefinition.getPartialProviders();

		final String pivotId = parts.getProviderCoordinate().getPivotId();

		// The coordinate is computed identically for the key and for the value, from the pivot id
		// and the definition name.
		return definitions.stream()
				.collect(
						Collectors.toUnmodifiableMap(
								providerDefinition -> ProviderCoordinate.at(pivotId, providerDefinition.getName()),
								providerDefinition -> this.createPartialProvider(
										ProviderCoordinate.at(pivotId, providerDefinition.getName()),
										providerDefinition,
										parts,
										context)));
	}

	/**
	 * The completed definition gets registered, drives the delegate creation and supplies the
	 * filters; the wrapper itself receives the original definition's name and the parent's full
	 * mapping.
	 */
	private PartialAggregateProvider createPartialProvider(
			final ProviderCoordinate coordinate,
			final IPartialProviderDefinition partialProviderDefinition,
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		// If the definition does not have its hierarchy scope or measure descriptions defined, complete them
		final PartialProviderDefinition completeDefinition =
				PartialProviderDefinition.createCompleteDefinition(partialProviderDefinition, parts.getHierarchicalMapping());

		// Side effect performed inside the collecting stream of createPartialProviders;
		// rewriteBase depends on this entry.
		this.partialProviderDefinitions.put(coordinate, completeDefinition);

		final IMultiVersionGlobalAggregateProvider delegate =
				this.createDelegateProvider(coordinate, completeDefinition, parts, context);

		return new PartialAggregateProvider(partialProviderDefinition.getName(),
				parts.getHierarchicalMapping(),
				delegate,
				completeDefinition.getFilters());
	}

	private IMultiVersionGlobalAggregateProvider createDelegateProvider(
			final ProviderCoordinate coordinate,
			final IPartialProviderDefinition partialProviderDefinition,
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		//create children provider, with a restricted scope
		final String pluginKey = partialProviderDefinition.getPluginKey();
		// The restriction is relative to the fallback provider's mapping, so fallbackProvider must
		// already be set.
		final IHierarchicalMapping childMapping = computeRestrictedMapping(
				this.fallbackProvider.getHierarchicalMapping(),
				partialProviderDefinition);

		final AggregateProviderDefinition delegateProviderDefinition = new AggregateProviderDefinition(
				pluginKey,
				partialProviderDefinition.getProperties(),
				partialProviderDefinition.getPartitioningDescription(),
				partialProviderDefinition.getNumaNodeSelectorPlugin(),
				partialProviderDefinition.getFilters());
		// The delegate receives the restricted mapping but all hierarchies, the partial's
		// measures, and a record predicate that is null when no filter matches a level.
		final IMultiVersionGlobalAggregateProvider delegate = IMultiVersionGlobalAggregateProvider.create(
				pluginKey,
				new AggregateProviderCreationParts(
						coordinate,
						delegateProviderDefinition,
						childMapping,
						parts.getHierarchies(),
						partialProviderDefinition.getMeasures(),
						buildPredicate(partialProviderDefinition.getFilters()),
						parts.getActivePivotContext()),
				context);

		// Only delegates that implement this interface receive the selection session.
		if (delegate instanceof IActivePivotSchemaSelectionSessionAware) {
			((IActivePivotSchemaSelectionSessionAware) delegate).setSelectionSession(
					context.getSelectionSession());
		}

		return delegate;
	}

	/**
	 * Walks every level of every non-measure hierarchy, keeps the levels whose identifier has an
	 * entry in the level filters, and ANDs their per-level predicates. For example, filters on two
	 * levels give a predicate that a record passes only if both match. Filter keys matching no
	 * level are dropped, and null is returned when nothing matches.
	 */
	private Predicate<IRecordReader> buildPredicate(final IPartialProviderDefinition.IPartialProviderFilters filters) {
		final IHierarchicalMapping mapping = this.fallbackProvider.getHierarchicalMapping();
		return mapping.getHierarchies().stream()
				.filter(Predicate.not(HierarchiesUtil::isMeasureHierarchy))
				.flatMap(h -> mapping.getLevels(mapping.getHierarchyOrdinal(h)).stream())
				.filter(l -> filters.getLevelFilters().containsKey(l.getIdentifier()))
				.map(l -> buildPredicate(l, filters))
				.reduce(Predicate::and)
				.orElse(null);
	}

	/**
	 * The field index and dictionary are resolved once here, not per record; a Collection value
	 * becomes an InCondition, and any other value becomes an EqualCondition.
	 */
	private Predicate<IRecordReader> buildPredicate(
			final ILevelInfo l,
			IPartialProviderDefinition.IPartialProviderFilters filters) {
		final var fieldAlias = l.getSelectionField();
		final var value = filters.getLevelFilters().get(l.getIdentifier());
		final var queryResultFormat = this.cubeSelectionResultFormat;
		final var fieldIndex = queryResultFormat.getDictionarizedRecordFormat().getFieldIndex(fieldAlias);
		final var dictionary = queryResultFormat.getDictionary(fieldAlias);
		final ICondition condition;
		if (value instanceof Collection) {
			condition = new InCondition(value);
		} else {
			condition = new EqualCondition(value);
		}
		// Without a dictionary, the raw field value is compared directly.
		if (dictionary.isEmpty()) {
			return reader -> condition.evaluate(reader.read(fieldIndex));
		}
		// With a dictionary, the stored value is cast to int and decoded first; for example, a
		// stored 3 is compared as dictionary.get().read(3).
		return reader -> condition.evaluate(
				dictionary.get().read((int) reader.read(fieldIndex))
		);
	}

	/**
	 * Derives the restriction map from the scope and applies it to the given parent mapping.
	 */
	private static IHierarchicalMapping computeRestrictedMapping(
			final IHierarchicalMapping parentMapping,
			final IPartialProviderDefinition partialProviderDefinition) {
		final Map<String, Map<String, Integer>> restrictions = computeRestrictedLevels(parentMapping,
				partialProviderDefinition);
		return parentMapping.restrictMapping(restrictions);
	}

	/**
	 * Restrict Levels for one AggregateProviderData depending on the scope for the given PartialProviderDefinition.
	 * <ul>
	 * <li>If a Hierarchy is specified in the scope but has no specified level, its whole scope is required</li>
	 * <li>If the Hierarchy is not specified and not a Slicer Hierarchy, it is omitted</li>
	 * </ul>
	 * All analysis hierarchies in the parent Hierarchical mapping should be omitted from the restricted Levels
	 */
	private static Map<String, Map<String, Integer>> computeRestrictedLevels(
			final IHierarchicalMapping mapping,
			final IPartialProviderDefinition partialProviderDefinition) {
		// Scope is keyed by dimension name, then hierarchy name, with a level name or null as the
		// value.
		final Map<String, Map<String, String>> scope = partialProviderDefinition.getScope();
		final Map<String, Map<String, Integer>> restrictedLevels = new HashMap<>();

		// Analysis hierarchies should be omitted
		final Set<Integer> analysisHierarchyOrdinals = getOrdinalsOfAnalysisHierarchies(mapping);

		// Starts at index 1, so the hierarchy at index 0 is never visited and never gets an entry.
		for (int i = 1; i < mapping.getHierarchyCount(); i++) {
			final IHierarchyInfo originalHierarchy = mapping.getHierarchy(i);
			final String dimension = originalHierarchy.getDimensionInfo().getName();
			final String hierarchy = originalHierarchy.getName();
			final Map<String, String> scopeByDim = scope.getOrDefault(dimension, Collections.emptyMap());
			// Hierarchies in the analysis set always get a null entry whatever the scope says; if
			// the scope named one, an info message reports that it was ignored.
			if (analysisHierarchyOrdinals.contains(originalHierarchy.getOrdinal())) {
				HierarchiesUtil.addToMap(restrictedLevels, dimension, hierarchy, null);
				if (LOGGER.isLoggable(Level.INFO) && scopeByDim.containsKey(hierarchy)) {
					LOGGER.info(String.format("Analysis Hierarchies are ignored by Aggregation Providers. Ignored configuration for %s@%s", hierarchy, dimension));
				}
			} else if (scopeByDim.containsKey(hierarchy)) {
				// A null level name keeps the whole hierarchy, and a named level is matched by
				// name against the hierarchy's levels.
				final String restrLevel = scopeByDim.get(hierarchy);
				if (restrLevel != null) {
					ILevelInfo level = null;
					for (final ILevelInfo l : mapping.getLevels(i)) {
						if (restrLevel.equals(l.getName())) {
							level = l;
							break;
						}
					}

					// An unknown level name only logs a warning, and the hierarchy then gets no
					// entry at all.
					if (level == null) {
						LOGGER.log(Level.WARNING, "Unkown level {0} within hierarchy {1}", new Object[] { restrLevel, originalHierarchy.getName() });
					} else {
						HierarchiesUtil.addToMap(restrictedLevels, dimension, hierarchy, level.getOrdinal());
					}
				} else {
					HierarchiesUtil.addToMap(restrictedLevels, dimension, hierarchy, null);
				}
			} else if (!ILevelInfo.ClassificationType.ALL.equals(mapping.getLevels(i).get(0).getClassificationType())) {
				// Hierarchies not included in the scope are omitted and not added to the restricted levels, except if they are slicer Hierarchies
				HierarchiesUtil.addToMap(restrictedLevels, dimension, hierarchy, 0);
				// Reached only for hierarchies outside the scope whose first level is not of ALL
				// type; they are kept at level 0 instead of being omitted, and this warning
				// reports it.
				LOGGER.log(
						Level.WARNING,
						"Hierarchy {0} is a slicer hierarchy and cannot be omitted from a partial storage scope. The first level will be included into the partial storage.",
						originalHierarchy.getName());
			}
		}

		return restrictedLevels;
	}

	/**
	 * Coordinates from the standard count up to the total count are mapped to the ordinals of
	 * their hierarchies. For example, standard 5 and total 7 visit coordinates 5 and 6.
	 * Coordinates in the same hierarchy collapse into one set element.
	 */
	private static Set<Integer> getOrdinalsOfAnalysisHierarchies(final IHierarchicalMapping mapping) {
		final int standardCount = mapping.getStandardCoordinateCount();
		final int totalCount = mapping.getCoordinateCount();
		if (standardCount < totalCount) {
			return IntStream.range(standardCount, totalCount)
					.map(c -> {
						final int hierarchyIdx = mapping.getHierarchyIndex(c);
						return mapping.getHierarchy(hierarchyIdx).getOrdinal();
					})
					.boxed()
					.collect(Collectors.toSet());
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Nothing is compressed here; the fallback's tasks and then each partial's tasks are merged
	 * into one TasksPerNumaNode for the caller to run.
	 */
	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		final ATasksPerNumaNode toRun = new TasksPerNumaNode()
				.merge(this.fallbackProvider.compress(destroyOnly));

		this.partialProviders.values()
				.forEach(partialProvider -> toRun.merge(partialProvider.compress(destroyOnly)));

		return toRun;
	}

	@Override
	public IActivePivotContext getContext() {
		return this.fallbackProvider.getContext();
	}

	@Override
	public IMultiVersionGlobalAggregateProvider getFallbackProvider() {
		return this.fallbackProvider;
	}

	/**
	 * The holder reports the fallback provider's full mapping, never a partial's restricted one.
	 */
	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.fallbackProvider.getHierarchicalMapping();
	}

	@Override
	public ProviderCoordinate getFallbackProviderCoordinate() {
		return this.fallbackProvider.getProviderCoordinate();
	}

	@Override
	public void setRangeSharingLimit(int limit) {
		// Takes effect for later readers through the volatile field, with no validation of the
		// value.
		this.rangeSharingLimit = limit;
	}

	@Override
	public int getRangeSharingLimit() {
		return this.rangeSharingLimit;
	}

	@Override
	public AggregateProviderHolderBase rewriteBase(final PivotMultiVersionRewriteContext context) {
		// The global mapping is rebuilt from the new selection session and dictionaries rather
		// than taken from the current fallback provider.
		final IHierarchicalMapping globalMapping = HierarchicalMapping.fromSession(
				this.mvHierarchies,
				context.getNewSelectionSession(),
				context.getDictionaryProvider());

		final Map<ProviderCoordinate, IHierarchicalMapping> mappings = this.partialProviders.entrySet()
				.stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> {
					final ProviderCoordinate coord = entry.getKey();
					// Relies on partialProviderDefinitions holding an entry for this coordinate,
					// which the main constructor guarantees for every partial it creates.
					return computeRestrictedMapping(globalMapping, this.partialProviderDefinitions.get(coord));
				}));
		mappings.put(this.getFallbackProviderCoordinate(), globalMapping);

		// All mappings are registered with the context before any provider is rewritten with that
		// same context.
		context.addProvidersMapping(mappings);

		((IPivotMultiVersionTreeRewriting) this.fallbackProvider).rewriteMultiVersion(context);
		// Each delegate is cast to IPivotMultiVersionTreeRewriting, so a delegate that does not
		// implement it fails with ClassCastException.
		this.partialProviders.values()
			.stream()
			.map(PartialAggregateProvider::getDelegate)
			.map(IPivotMultiVersionTreeRewriting.class::cast)
			.forEach(provider -> provider.rewriteMultiVersion(context));
		// The same holder is returned; its fields are not replaced by the rewrite.
		return this;
	}
}
