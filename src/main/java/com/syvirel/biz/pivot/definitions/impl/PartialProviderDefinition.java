package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.logging.MessagesCore;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.part.IPartitioningDescription;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.AggregatedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IBasicAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Implementation of an {@link IPartialProviderDefinition}.
 *
 */
public class PartialProviderDefinition extends AggregateProviderDefinition implements IPartialProviderDefinition {
	/** serialVersionUID */
	private static final long serialVersionUID = 51100L;

	/**
	 * Shared by every instance. Each call to getDefaultName takes the next number, even when the
	 * caller later replaces the name.
	 */
	private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);
	private static final Logger LOGGER = MessagesCore.getLogger(PartialProviderDefinition.class);

	/**
	 * Dimension chosen when none was set.
	 *
	 * @deprecated
	 */
	@Deprecated(forRemoval = true)
	public static final String NO_DIMENSION_DEFINED = "NO_DIMENSION_DEFINED";

	/** Name of the provider. */
	protected String name;
	/** If the declared hierarchies belong to the scope (<code>true</code>)
	 * or if all but the hierarchies have to be considered (<code>false</code>).
	 */
	protected boolean includeHierarchies = true;
	/** Map of [dimensionName,Map[hierarchyName,deepestLevel]] */
	protected Map<String,Map<String,String>> scope;
	/** Collection of measures names. */
	protected Collection<String> measures;
	/** If the declared measures belong to the scope (<code>true</code>) or if all but the measures have to be
	 * considered (<code>false</code>).
	 */
	protected boolean includeMeasures = true;

	/**
	 * publicly protected constructor
	 *
	 * Use only for deserialization
	 */
	public PartialProviderDefinition() {
		// A name is drawn even here; deserialized fields overwrite it afterwards.
		name = getDefaultName();
	}

	/**
	 * Builds a partial aggregate provider definition with default values.
	 *
	 * @param pluginKey The type of underlying storage used by the provider.
	 */
	public PartialProviderDefinition(final String pluginKey) {
		this(
				PartialProviderDefinition.getDefaultName(),
				pluginKey,
				null,
				null,
				PartialProviderFilters.noFilter(),
				null,
				null,
				null
		);
	}

	/**
	 * Creates a partial provider definition for the given scope.
	 *
	 * @param name The name of the provider.
	 * @param pluginKey The type of underlying storage used by the provider.
	 * @param scope The scope of the partial aggregate provider. Map<Dimension,Hierarchies>. The key is the name of the dimension, the Value, the list of hierarchies.
	 * @param measures The collection of aggregated measures brought by the partial provider.
	 * @param props Properties related to the plugin
	 * @return The created partial aggregate provider definition.
	 */
	public static PartialProviderDefinition createFromHierarchies(
			final String name, final String pluginKey,
			final Map<String, List<String>> scope,
			final Collection<String> measures,
			final Properties props
	) {
		// Each listed hierarchy is mapped to a null deepest level, which puts the whole hierarchy
		// in scope.
		final Map<String, Map<String, String>> elts = new HashMap<>(scope.size());
		// Select all the levels
		for (final Map.Entry<String, List<String>> scopeElt : scope.entrySet()) {
			final String dimension = scopeElt.getKey();
			for (String hierarchy : scopeElt.getValue()) {
				HierarchiesUtil.addToMap(elts, dimension, hierarchy, null);
			}
		}
		return new PartialProviderDefinition(
				name,
				pluginKey,
				elts,
				measures,
				PartialProviderFilters.noFilter(),
				props,
				null,
				null
		);
	}

	/**
	 * Creates a partial provider definition for the given scope.
	 *
	 * @param pluginKey The type of underlying storage used by the provider.
	 * @param scope The scope of the partial aggregate provider. Map<Dimension,Hierarchies>. The key is the name of the dimension, the Value, the list of hierarchies.
	 * @param measures The collection of aggregated measures brought by the partial provider.
	 * @param props Properties related to the plugin
	 * @return The created partial aggregate provider definition.
	 */
	public static PartialProviderDefinition createFromHierarchies(
			final String pluginKey,
			final Map<String, List<String>> scope,
			final Collection<String> measures,
			final Properties props
	) {
		return PartialProviderDefinition.createFromHierarchies(
				PartialProviderDefinition.getDefaultName(),
				pluginKey,
				scope,
				measures,
				props
		);
	}

	/**
	 * Creates a partial provider definition with default measures for the given scope.
	 *
	 * @param pluginKey The type of underlying storage used by the provider.
	 * @param scope The scope of the partial aggregate provider. Map<Dimension,Hierarchies>. The key is the name of the dimension, the Value, the list of hierarchies.
	 * @param props Properties related to the plugin
	 * @return The created partial aggregate provider definition.
	 */
	public static PartialProviderDefinition createFromHierarchies(
			final String pluginKey,
			final Map<String, List<String>> scope,
			final Properties props
	) {
		return PartialProviderDefinition.createFromHierarchies(
				PartialProviderDefinition.getDefaultName(),
				pluginKey,
				scope,
				null,
				props
		);
	}

	/**
	 * <p>
	 * Creates a {@link PartialProviderDefinition}, that defines a scope on which a custom {@link IAggregateStorage} will be stored.
	 * The storage will be filled with the levels specified in the scope. Only the specified measures are kept. Any other will be discarded.
	 * </p>
	 * <p>
	 * A few default measures will always be added:
	 * <ul>
	 * <li>"contributors.COUNT"</li>
	 * <li>"update.TIMESTAMP"</li>
	 * </ul>
	 * </p>
	 * <p>
	 * When the <i>includeHierarchies</i> attribute is <code>true</code>, only the specified hierarchies (with the correct deepest level) are kept in the partial provider.
	 * Any other hierarchy is removed. This attribute also determines if the filters, defined with {@link IPartialProviderFilters#includeLevelMembers(LevelIdentifier...)},
	 * are kept or removed.
	 * </p>
	 * <p>
	 * If the <i>includeMeasures</i> attribute is <code>true</code>, only the provided measures are added to the partial provider. If the <i>includeMeasures</i> attribute is <code>false</code>,
	 * all measures are added except the provided ones.
	 * </p>
	 * <p>
	 * For example:
	 * <pre>
	 * <code>
	 * new PartialProviderDefinition("provider-1", "JUST_IN_TIME", null, measures,
	 * 	// By default all levels are used
	 * 	PartialProviderFilters.builder()
	 * 		// The filter 'includedLevelsFilter' is used if 'getIncludeHierarchy' is true.
	 * 		//.includeLevelMembers(Arrays.asList(booksDimension.country.getIdentifier()), includedLevelsFilter)
	 * 		// The filter 'excludedLevelFilter' is used if 'getIncludeHierarchy' is false.
	 * 		//.includeLevelMembers(Arrays.asList(departmentHierarchy.getDepartmentLevel().getIdentifier()), excludedLevelFilter)
	 * 		.build()
	 * )
	 * </code>
	 * </pre>
	 * </p>
	 * <p>
	 * A hierarchy that needs to be in the scope of the storage, but without choosing a specific level, can be declared with a <code>null</code> level. When excluding a hierarchy with
	 * the includeHierarchies argument set to <code>false</code>, the highest level of this hierarchy will be the one before the removed one.
	 * </p>
	 *
	 * @param name The name of the provider.
	 * @param pluginKey The type of underlying storage used by the provider.
	 * @param scope The scope of the partial aggregate provider. Map<Dimension, Map<Hierarchy,DeepestLevel>>. The key is the name of the dimension,
	 * the Value, the map of hierarchies:deepest level. If the deepestLevel is <code>null</code>, the full hierarchy is included.
	 * @param measures The collection of aggregated measures brought by the partial provider.
	 * If None all measures will be used.
	 * @param filters The supported filters.
	 * @param props Properties related to the plugin
	 * @param partitioning The partitioning description of the provider.
	 * @param numaSelectorKey The key of the NUMA node selector plugin.
	 */
	public PartialProviderDefinition(
		final String name,
		final String pluginKey,
		final Map<String, Map<String, String>> scope,
		final Collection<String> measures,
		@NonNull final IPartialProviderFilters filters,
		final Properties props,
		final IPartitioningDescription partitioning,
		final String numaSelectorKey
	) {
		super(pluginKey, props, null, numaSelectorKey);
		this.measures = measures != null ? Collections.unmodifiableList(new ArrayList<>(measures)) : null;
		this.name = name == null ? getDefaultName() : name;
		// This is an unmodifiable view, not a copy. Later changes to the caller's map still show
		// through, and the inner hierarchy maps stay mutable.
		this.scope = scope == null ? null : Collections.unmodifiableMap(scope);
		this.measures = measures != null ? Collections.unmodifiableList(new ArrayList<>(measures)) : null;
		this.partitioning = partitioning;
		this.filters = filters;
	}

	/**
	 * First call gives "PartialProvider-0", the next "PartialProvider-1". The atomic counter keeps
	 * names distinct across threads until it wraps past Integer.MAX_VALUE.
	 */
	public static String getDefaultName() {
		return String.format(
				"%sProvider-%d",
				"Partial",
				PartialProviderDefinition.ID_GENERATOR.getAndIncrement()
		);
	}

	@Override
	public PartialProviderDefinition clone() {
		final PartialProviderDefinition clone = (PartialProviderDefinition) super.clone();

		clone.name = this.name;

		// A new list is made so the clone shares no backing collection with this instance.
		if (this.measures != null) {
			clone.measures = Collections.unmodifiableList(new ArrayList<>(this.measures));
		}

		// Inner hierarchy maps are copied into new HashMaps, so changing the clone's scope leaves
		// the original unaffected.
		if (this.scope != null) {
			clone.scope = Collections.unmodifiableMap(
					scope.entrySet()
							.stream()
							.collect(Collectors.toMap(Map.Entry::getKey, entry -> new HashMap<>(entry.getValue())))
			);
		}
		return clone;
	}

	public PartialProviderDefinition setName(String name) {
		// A null name draws a fresh default name, consuming one counter value.
		this.name = name == null ? getDefaultName() : name;
		return this;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public PartialProviderDefinition setIncludeHierarchies(boolean includeHierarchies) {
		this.includeHierarchies = includeHierarchies;
		return this;
	}

	@Override
	public boolean getIncludeHierarchies() {
		return this.includeHierarchies;
	}

	public PartialProviderDefinition setIncludeMeasures(boolean includeMeasures) {
		this.includeMeasures = includeMeasures;
		return this;
	}

	@Override
	public boolean getIncludeMeasures() {
		return this.includeMeasures;
	}

	public PartialProviderDefinition setMeasures(Collection<String> measures) {
		// Copies the argument, so later changes by the caller are not seen. By contrast, setScope
		// keeps a view of the caller's map.
		this.measures = Collections.unmodifiableList(new ArrayList<>(measures));
		return this;
	}

	@Override
	public Collection<String> getMeasures() {
		return this.measures;
	}

	@Override
	public PartialProviderDefinition setPartitioningDescription(final IPartitioningDescription partitioning) {
		return (PartialProviderDefinition) super.setPartitioningDescription(partitioning);
	}

	@Override
	public PartialProviderDefinition setNumaNodeSelectorPlugin(final String numaSelectorKey) {
		return (PartialProviderDefinition) super.setNumaNodeSelectorPlugin(numaSelectorKey);
	}

	@Override
	public Map<String, Map<String, String>> getScope() {
		return this.scope;
	}

	public PartialProviderDefinition setScope(Map<String, Map<String, String>> scope) {
		this.scope = Collections.unmodifiableMap(scope);
		return this;
	}

	@Override
	public PartialProviderDefinition setFilters(final IPartialProviderFilters filters) {
		this.filters = filters;
		return this;
	}

	@Override
	public PartialProviderDefinition setProperties(Properties properties) {
		return (PartialProviderDefinition) super.setProperties(properties);
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		super.validate(parameters);

		if (measures != null) {
			// Expects parameters[1] to hold the cube's measure descriptions. The cast is
			// unchecked.
			this.verifyMeasures((List) parameters[1], measures.toArray(new String[0]));
		}

		if ("JUST_IN_TIME".equalsIgnoreCase(getPluginKey())) {
			PartialProviderDefinition.LOGGER.log(Level.WARNING, "A partial aggregate provider of type 'JUST_IN_TIME' has been defined. It is probably a mistake as that can only impair the performance of queries.");
		}
		// A null scope means no restriction, but an empty scope is rejected. Exclude mode needs a
		// scope to exclude from.
		if (scope != null && scope.isEmpty()) {
			throw new DescriptionException("The partial storage '" + pluginKey + "' must define a scope of hierarchies.");
		}
		if (includeHierarchies == false && scope == null) {
			throw new DescriptionException("The partial storage '" + pluginKey + "' must define a scope of hierarchies when includeHierarchies is false.");
		}

		checkFiltersMatchHandledHierarchies();

		// A null measure collection means all measures, but an empty one is rejected.
		if (measures != null && measures.isEmpty()) {
			throw new DescriptionException("The partial storage '" + pluginKey + "' must define a collection of measures.");
		}
	}

	/**
	 * Throws from inside the lambda, so DescriptionException must be unchecked. Only the first
	 * excluded level found in the key set is reported.
	 */
	protected void checkFiltersMatchHandledHierarchies() {
		this.filters
				.getLevelFilters()
				.keySet()
				.stream()
				.filter(this::isExcludedLevel)
				.findAny()
				.ifPresent(
						lvl -> {
							throw new DescriptionException("A partial aggregate provider cannot be filtered on the level: " + lvl + " while excluding it.");
						}
				);
	}

	/**
	 * A level is in scope when there is no scope, or when its hierarchy is declared with a null
	 * level or with exactly this level; a shallower level of the same hierarchy does not count.
	 * Include mode excludes levels outside the scope, and exclude mode excludes levels inside it.
	 */
	protected boolean isExcludedLevel(final LevelIdentifier levelIdentifier) {
		final boolean levelInScope;
		if (scope == null) {
			levelInScope = true;
		} else {
			if (scope.containsKey(levelIdentifier.getHierarchy().dimension)) {
				final Map<String, String> hierMap = scope.get(levelIdentifier.getHierarchy().dimension);
				if (hierMap.containsKey(levelIdentifier.getHierarchy().hierarchy)) {
					final String lvl = hierMap.get(levelIdentifier.getHierarchy().hierarchy);
					levelInScope = lvl == null || lvl.equals(levelIdentifier.level);
				} else {
					levelInScope = false;
				}
			} else {
				levelInScope = false;
			}
		}
		return levelInScope ^ includeHierarchies;
	}

	/**
	 * Verify the measures.
	 *
	 * @param cubeMeasures all measures present in the cube.
	 * @param measures the measures to verify.
	 */
	protected void verifyMeasures(final List<IMeasureMemberDescription> cubeMeasures, String... measures) {
		// Native measures skip the lookup. The others must match a cube measure by exact name; the
		// first match is checked.
		for (String measure : measures) {
			// Native measures are not looked up in the cube measures.
			if (!AggregatedMeasure.NATIVE_MEASURES_NAMES.contains(measure)) {
				cubeMeasures.stream()
						.filter(m -> m.getName().equals(measure))
						.findAny()
						.ifPresentOrElse(
								measureDesc -> {
									if (!(measureDesc instanceof IBasicAggregatedMeasureDescription) && !(measureDesc instanceof INativeMeasureDescription)) {
										throw new DescriptionException("Partial provider measures must be valid aggregated measures. Found measure "
												+ measure + " (" + measureDesc.getClass().getSimpleName() + ").");
									}
								},
								() -> {
									throw new DescriptionException("Measure " + measure + " should be a valid aggregated measure.");
								}
						);
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hashCode(this.name);
		result = prime * result + (this.scope == null ? 0 : this.scope.hashCode());
		result = prime * result + (this.measures == null ? 0 : this.measures.hashCode());
		// 1231 and 1237 are the same constants Boolean.hashCode uses.
		result = prime * result + (this.includeHierarchies ? 1231 : 1237);
		result = prime * result + (this.includeMeasures ? 1231 : 1237);
		result = prime * result + Objects.hashCode(this.filters);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PartialProviderDefinition other = (PartialProviderDefinition) obj;
		if (!super.equals(obj)) {
			return false;
		}
		return Objects.equals(this.name, other.name)
				&& this.includeHierarchies == other.includeHierarchies
				&& Objects.equals(this.scope, other.scope)
				&& this.includeMeasures == other.includeMeasures
				&& Objects.equals(this.measures, other.measures)
				&& Objects.equals(this.filters, other.filters);
	}

	/**
	 * Return a {@link PartialProviderDefinition} with is scope including every hierarchy or level that is not declared in the given definition.
	 *
	 * @param definition the partial provider definition used to create the complete one
	 * @param mapping the mapping which will be used to create the aggregate provider
	 * @return a parameter bag of a partial provider definition
	 */
	public static PartialProviderDefinition createCompleteDefinition(
			final IPartialProviderDefinition definition,
			final IHierarchicalMapping mapping
	) {
		final Map<String, Map<String, String>> scope = definition.getScope();
		final int hierarchyCount = mapping.getHierarchyCount();
		final Map<String, Map<String, List<? extends ILevelInfo>>> dimensions = new HashMap<>();
		final boolean includeHierarchy = definition.getIncludeHierarchies();
		final Map<String, Map<String, String>> newScope = new HashMap<>();
		// In exclude mode, or with no scope, the new scope starts from every hierarchy at its
		// deepest level. Declared entries are then applied on top.
		final boolean fill = !includeHierarchy || scope == null;

		// Fill the levels definitions.
		for (int i = 1; i < hierarchyCount; i++) {
			final IHierarchyInfo originalHierarchy = mapping.getHierarchy(i);
			final String dimension = originalHierarchy.getDimensionInfo().getName();
			final String hierarchy = originalHierarchy.getName();
			final List<? extends ILevelInfo> levels = mapping.getLevels(i);
			HierarchiesUtil.addToMap(dimensions, dimension, hierarchy, levels);

			if(fill) {
				// if we do not iterate over the scope, then we fill it with the whole universe.
				// In this case, it's convenient to find the deepest level now.
				// Note that we can use get(size -1) because all levels are sorted by ordinal
				String level = levels.get(levels.size() - 1).getName();
				HierarchiesUtil.addToMap(newScope, dimension, hierarchy, level);
			}

		}

		if(scope != null) {
			// iterate over the scope to find the depest levels
			for (Map.Entry<String, Map<String, String>> scopeEntry : scope.entrySet()) {
				// for each dimension
				final String dimensionDefined = scopeEntry.getKey();
				final Set<Map.Entry<String, String>> hierarchiesDefined = scopeEntry.getValue().entrySet();
				// A single unknown dimension aborts the whole build.
				if (dimensions.containsKey(dimensionDefined)) {
					PartialProviderDefinition.validateHierarchiesWithDimension(
							newScope,
							dimensions,
							dimensionDefined,
							hierarchiesDefined,
							includeHierarchy
					);
				} else {
					throw new IxdaRoRuntimeException("The dimension " + dimensionDefined + " used in the partial provider does not exist");
				}
			}
		}

		final boolean includeMeasure = definition.getIncludeMeasures();
		final Collection<String> definedMeasures = definition.getMeasures();
		final List<? extends IAggregatedMeasure<?, ?>> allMeasures = mapping.getAggregatedMeasureMembers();
		final Collection<String> newMeasures = validateMeasures(definedMeasures, allMeasures, includeMeasure);

		// The returned definition always has an explicit scope and measure list. Name, filters,
		// properties, partitioning and NUMA key are carried over unchanged.
		return new PartialProviderDefinition(
				definition.getName(),
				definition.getPluginKey(),
				newScope,
				newMeasures,
				definition.getFilters(),
				definition.getProperties(),
				definition.getPartitioningDescription(),
				definition.getNumaNodeSelectorPlugin()
		);
	}

	protected static Collection<String> validateMeasures(
			final Collection<String> definedMeasures,
			final List<? extends IAggregatedMeasure<?, ?>> allMeasures,
			final boolean includeMeasure
	) {
		// Join measures are never kept. Example: measures {a, b, c} with {a} gives {a} in include
		// mode and {b, c} in exclude mode; both then get contributors.COUNT and update.TIMESTAMP.
		// Only when definedMeasures is null are these two defaults not forced in.
		if (definedMeasures != null) {
			final Collection<String> newMeasures = new HashSet<>();
			for (final IAggregatedMeasure<?, ?> measure : allMeasures) {
				if (measure instanceof IJoinMeasure) {
					continue;
				}
				final String measureName = measure.getName();
				if((includeMeasure && definedMeasures.contains(measureName))
						|| (!includeMeasure && !definedMeasures.contains(measureName))) {
					newMeasures.add(measureName);
				}
			}

			newMeasures.add("contributors.COUNT");
			newMeasures.add("update.TIMESTAMP");
			return newMeasures;
		} else {
			// take all measure names
			return allMeasures
					.stream()
					.filter(m -> !(m instanceof IJoinMeasure))
					.map(IAggregatedElement::getName)
					.collect(Collectors.toList());
		}
	}

	protected static void validateHierarchiesWithDimension(
			final Map<String, Map<String, String>> newScope,
			final Map<String, Map<String, List<? extends ILevelInfo>>> dimensions,
			final String dimensionDefined,
			final Set<Map.Entry<String, String>> hierarchiesDefined,
			final boolean includeHierarchy
	) {
		// Not null, since the caller checked that the dimension exists.
		final Map<String, List<? extends ILevelInfo>> hierarchies = dimensions.get(dimensionDefined);
		for (final Map.Entry<String, String> hierEntry : hierarchiesDefined) {
			final String hierarchy = hierEntry.getKey();
			final String level = hierEntry.getValue();
			if (hierarchies.containsKey(hierarchy)) {
				PartialProviderDefinition.validateLevel(
						newScope,
						dimensionDefined,
						hierarchy,
						level,
						hierarchies,
						includeHierarchy
				);
			} else {
				throw new IxdaRoRuntimeException("The hierarchy " + hierarchy + " used in the partial provider does not exist");
			}
		}
	}

	protected static void validateLevel(
			final Map<String, Map<String, String>> newScope,
			final String dimension,
			final String hierarchy,
			final String level,
			final Map<String, List<? extends ILevelInfo>> hierarchies,
			final boolean includeHierarchy
	) {
		final List<? extends ILevelInfo> levels = hierarchies.get(hierarchy);
		final int ordinal = PartialProviderDefinition.getOrdinalLevel(levels, level);

		// A null level also yields -1. That case is valid and means the whole hierarchy.
		if (ordinal == -1 && level != null) {
			PartialProviderDefinition.LOGGER.severe("The hierarchy " + hierarchy + " in dimension " + dimension + " does not contain the level " + level);
			throw new IxdaRoRuntimeException("The hierarchy " + hierarchy + " in dimension " + dimension + " does not contain the level " + level);
		}

		// Include mode stores the declared level (or null) as the deepest level. Exclude mode
		// replaces it with the level one above, using the ordinal as a list index. Example:
		// excluding ordinal 3 keeps the level at index 2. Ordinal 1 or lower, or a null level,
		// stores null.
		if(includeHierarchy) {
			HierarchiesUtil.addToMap(newScope, dimension, hierarchy, level);
		} else {
			// take parent
			final String levelFound = ordinal > 1 ? levels.get(ordinal - 1).getName() : null;
			HierarchiesUtil.replaceInMap(newScope, dimension, hierarchy, levelFound);

		}
	}

	/**
	 * Return the level ordinal of a level knowing the list of all the levels of the dimension.
	 *
	 * @param levels The existing levels of the dimension hierarchy.
	 * @param level The level for which we want the ordinal.
	 * @return The ordinal of the level.
	 */
	protected static int getOrdinalLevel(final List<? extends ILevelInfo> levels, final String level) {
		// Returns -1 when the level is null or not found; the first name match wins.
		int ordinal = -1;
		if (level != null) {
			for (ILevelInfo lvl : levels) {
				if (lvl.getName().equals(level)) {
					ordinal = lvl.getOrdinal();
					break;
				}
			}
		}

		return ordinal;
	}

}
