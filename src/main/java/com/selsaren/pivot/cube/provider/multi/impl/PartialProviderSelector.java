package com.selsaren.pivot.cube.provider.multi.impl;

import com.ixdaro.copper.LevelIdentifier;
import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.IPartialProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialProviderSelector;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.impl.LocationUtil;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PartialProviderSelector implements IPartialProviderSelector {

	/** Key of this plugin. */
	public static final String PLUGIN_KEY = "DEFAULT";

	/**
	 * Must match the key under which PartialProviderSelectorExtendedPlugin registers this class.
	 */
	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public <ProviderT extends IPartialProvider> ProviderT selectProvider(
			final Collection<? extends ProviderT> availableProviders,
			ILocation location,
			ICubeFilter filter,
			Collection<? extends IMeasureMember> measures,
			Collection<? extends IHierarchy> hierarchies,
			ISubCubeProperties subCubeProperties) {
		// Returns the compatible provider with the highest location affinity, or null when none is
		// compatible. Among equal affinities, the result depends on IdentityHashMap iteration
		// order.
		final Map<ProviderT, Integer> compatibleProviders = getAffinityOfCompatibleProviders(availableProviders, location, measures, CubeFilter.intersect(subCubeProperties, filter), hierarchies);

		return compatibleProviders
				.entrySet()
				.stream()
				.max(Map.Entry.comparingByValue())
				.map(Map.Entry::getKey)
				.orElse(null);
	}

	@Override
	public <ProviderT extends IPartialAggregateProviderVersion> ProviderT select(Collection<? extends ProviderT> availableProviders,
			ILocation location,
			final ICubeFilter filter,
			final ISubCubeProperties subCubeProperties,
			Collection<? extends IMeasureMember> measures,
			final Collection<? extends IHierarchy> hierarchies) {
		final Map<ProviderT, Integer> compatibleProviders = getAffinityOfCompatibleProviders(availableProviders, location, measures, CubeFilter.intersect(subCubeProperties, filter), hierarchies);

		// We choose the provider with the lowest cardinality.
		// In case of equality, we take the highest location affinity and finally the highest partitioning cardinality.
		long minCardinality = Long.MAX_VALUE;
		int maxAffinity = Integer.MIN_VALUE;
		int partitioningScore = 0;
		ProviderT selectedProvider = null;
		for (Map.Entry<ProviderT, Integer> entry : compatibleProviders.entrySet()) {
			final ProviderT provider = entry.getKey();
			final int affinity = entry.getValue();
			final long providerCardinality = provider.getCardinality();
			if (providerCardinality < minCardinality) {
				minCardinality = providerCardinality;
				maxAffinity = affinity;
				partitioningScore = provider.getPartitioning().getCardinality();
				selectedProvider = provider;
			} else if (providerCardinality == minCardinality) {
				if (affinity > maxAffinity) {
					maxAffinity = affinity;
					partitioningScore = provider.getPartitioning().getCardinality();
					selectedProvider = provider;
				} else if (affinity == maxAffinity) {
					final int newScore = provider.getPartitioning().getCardinality();
					if (newScore > partitioningScore) {
						partitioningScore = newScore;
						selectedProvider = provider;
					}
				}
			}
		}
		return selectedProvider;
	}

	/**
	 * Returns the compatible providers and their location affinity.
	 * A partial provider is compatible with a query if and only if all the following conditions are satisfied:
	 * 	<ul>
	 *     	<li>The provider has all the necessary measures</li>
	 *     	<li>The provider is compatible with the query's security</li>
	 *     	<li>The provider has a non-negative affinity with the query's location</li>
	 *     	<li>The query is included in the provider's filter scope</li>
	 *  </ul>
	 *
	 * @param availableProviders The available partial providers to select from.
	 * @param location The location of the query.
	 * @param measures The measures needed for the query.
	 * @param securityAndFilters The security and non-reduced filters for the query.
	 * @param hierarchies The hierarchies of the cube.
	 * @param <ProviderT> The type of provider to select.
	 * @return A map with compatible providers and their location affinity.
	 */
	public static <ProviderT extends IPartialProvider> Map<ProviderT, Integer> getAffinityOfCompatibleProviders(
			final Collection<? extends ProviderT> availableProviders,
			final ILocation location,
			final Collection<? extends IMeasureMember> measures,
			final ISubCubeProperties securityAndFilters,
			final Collection<? extends IHierarchy> hierarchies
	) {
		// Keyed by identity, so two distinct providers that are equal by equals() are still both
		// kept.
		Map<ProviderT, Integer> compatibleProviders = new IdentityHashMap<>();

		for (ProviderT partialProvider : availableProviders) {
			if (!checkMeasureAvailability(partialProvider, measures)) {
				continue;
			}
			if (!checkSubcubeCompatibility(partialProvider, securityAndFilters)) {
				continue;
			}
			final int affinity = partialProvider.getLocationAffinity(location);
			// A negative affinity means the provider cannot answer this location.
			if (affinity < 0) {
				continue;
			}
			final boolean isMatchingProviderScope = checkQueryIncludedInProviderFilterScope(
					partialProvider.getFilters(),
					location,
					securityAndFilters,
					hierarchies);
			if (isMatchingProviderScope) {
				compatibleProviders.put(partialProvider, affinity);
			}
		}

		return compatibleProviders;
	}

	/**
	 * Checks if the partial provider is compatible with the subcube security.
	 * A partial provider is compatible with a subcube security if:
	 * <ul>
	 *     <li>The subcube security does not restrict any hierarchy,</li>
	 *     <li>Or, for each restricted hierarchy in the subcube security, there is a partial hierarchy at greater or equal depth,</li>
	 *     <li>or the provider's filters grant the same members on that hierarchy.</li>
	 * </ul>
	 *
	 * @param provider The provider.
	 * @param subCube The subcube security.
	 * @return {@code true} if the provider is compatible with the subcube security.
	 */
	public static boolean checkSubcubeCompatibility(IPartialProvider provider, ISubCubeProperties subCube) {
		// A null subcube or one without restricted hierarchies imposes nothing, so every provider
		// passes.
		if (subCube == null) {
			return true;
		}

		// first check the security
		final Map<String, Set<String>> restrictedAxisHierarchies = subCube.getRestrictedHierarchies();
		if (restrictedAxisHierarchies.isEmpty()) {
			return true;
		}
		final Map<String, Map<String, Integer>> partialHierarchies = provider.getPartialHierarchies();
		final ISubCubeProperties providerFiltersSubCube = provider.getFiltersAsSubCube();
		final Map<String, Set<String>> dimensionsRestrictedByFilter = providerFiltersSubCube.getRestrictedHierarchies();
		for (Map.Entry<String, Set<String>> restrictedAxisDimension : restrictedAxisHierarchies.entrySet()) {
			final String dimension = restrictedAxisDimension.getKey();
			final Map<String, Integer> partialHierByDim = partialHierarchies.get(dimension);
			// The provider has no partial hierarchy in this dimension. Its own filters must then
			// restrict every hierarchy the security restricts, with identical granted members.
			if (partialHierByDim == null) {
				final Set<String> restrictedHierarchiesForDimension = dimensionsRestrictedByFilter.get(dimension);
				if (restrictedHierarchiesForDimension != null && restrictedHierarchiesForDimension.containsAll(restrictedAxisDimension.getValue())) {
					for (String restrictedAxisHierarchy : restrictedAxisDimension.getValue()) {
						if (!areRestrictionsOnHierarchyTheSame(subCube, providerFiltersSubCube, dimension, restrictedAxisHierarchy)) {
							return false;
						}
					}
				} else {
					return false;
				}
			} else {
				for (String restrictedAxisHierarchy : restrictedAxisDimension.getValue()) {
					if (partialHierByDim.containsKey(restrictedAxisHierarchy)) {
						Integer restrictionDepth = partialHierByDim.get(restrictedAxisHierarchy);
						// A null depth is accepted. Example: a security restriction at depth 2
						// against a partial hierarchy of depth 1 rejects the provider.
						if (restrictionDepth != null && restrictionDepth < subCube.getSubCubeTree(dimension, restrictedAxisHierarchy).getRestrictionDepth()) {
							return false;
						}
					} else if (dimensionsRestrictedByFilter.containsKey(dimension) && dimensionsRestrictedByFilter.get(dimension).contains(restrictedAxisHierarchy)){
						if (!areRestrictionsOnHierarchyTheSame(subCube, providerFiltersSubCube, dimension, restrictedAxisHierarchy)) {
							return false;
						}
					} else {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Requires exact equality of granted members, so a subset or superset does not match.
	 */
	private static boolean areRestrictionsOnHierarchyTheSame(ISubCubeProperties subCube, ISubCubeProperties otherSubCube, String dimension, String hierarchy) {
		return subCube.getGrantedMembers(dimension, hierarchy).equals(otherSubCube.getGrantedMembers(dimension, hierarchy));
	}

	/**
	 * Check that the query is included in the provider filter scope. The provider's filters are checked one by one.
	 * For each level filter, either the query restricts the same level with a subset of the provider's filter,
	 * or the query's subcube only grants members within the provider's filter.
	 *
	 * @param providerFilters Filters of pattern {@code level -> value or list of values}.
	 * @param location The location of the query.
	 * @param subcube The query's {@link ISubCubeProperties}.
	 * @param hierarchies The list of hierarchies.
	 * @return {@code true} if the query is included in the provider filter scope.
	 */
	private static boolean checkQueryIncludedInProviderFilterScope(
			final IPartialProviderDefinition.IPartialProviderFilters providerFilters,
			final ILocation location,
			final ISubCubeProperties subcube,
			final Collection<? extends IHierarchy> hierarchies
	) {
		Map<LevelIdentifier, Object> levelFilters = providerFilters.getLevelFilters();
		// A provider without level filters covers every query scope.
		if (levelFilters == null || levelFilters.isEmpty()) {
			return true;
		}
		// allMatch stops at the first failing filter, so getHierarchy only runs, and can only
		// throw, for filters actually reached.
		return levelFilters
				.entrySet()
				.stream()
				.allMatch(
					levelEntry -> isLevelFilterRespected(
						location,
						// Get the query's SubCubeProperties
						subcube,
						// Get the level identifier
						levelEntry.getKey(),
						getHierarchy(hierarchies, levelEntry.getKey()),
						// Get the filter value restricting the level
							levelEntry.getValue()
					)
				);
	}

	/**
	 * Matches on both hierarchy and dimension names, since a hierarchy name can repeat across
	 * dimensions. Throws IllegalStateException when the filtered level's hierarchy is not among
	 * the cube hierarchies.
	 */
	private static IHierarchy getHierarchy(Collection<? extends IHierarchy> hierarchies, LevelIdentifier level) {
		return hierarchies
				.stream()
				.filter(
					h ->
					h.getName().equals(level.getHierarchy().hierarchy) &&
					h.getHierarchyInfo().getDimensionInfo().getName().equals(level.getHierarchy().dimension)
				)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("Missing hierarchy for level " + level.toDescription()));
	}

	/**
	 * Checks that the query location and subcube respect the provider's filter on a level.
	 * <br>
	 * If the query location does not reach the level, the subcube should restrict the hierarchy to members within the filter.
	 * <br>
	 * If the query location reaches the level, the location's coordinate should match the provider's filter,
	 * or the granted members in the location's scope should all be within the filter.
	 *
	 * @param location The query's location.
	 * @param subcube The query's {@link ISubCubeProperties}.
	 * @param levelIdentifier The filtered level.
	 * @param hierarchy The hierarchy to which the level belongs.
	 * @param partialProviderFilter The value of the provider's filter on the level.
	 *
	 * @return {@code true} if the level filter of the provider is compatible with that of the location.
	 */
	private static boolean isLevelFilterRespected(
			final ILocation location,
			final ISubCubeProperties subcube,
			final LevelIdentifier levelIdentifier,
			final IHierarchy hierarchy,
			final Object partialProviderFilter
	) {
		final int levelDepth = getLevelDepth(levelIdentifier, hierarchy);
		// Location hierarchy indices are the hierarchy ordinal shifted down by one.
		int hierarchyIndex = hierarchy.getOrdinal() - 1;
		final Object locationRestriction = getLocationRestriction(location, levelDepth, hierarchyIndex);
		// A null coordinate at a reached level takes the same path as an unreached level.
		if (locationRestriction == null) {
			return isLevelFilterRespectedWithoutLocationRestriction(subcube, hierarchy, partialProviderFilter, levelDepth);
		} else {
			return isLevelFilterRespectedWithLocationRestriction(subcube, hierarchy, partialProviderFilter, levelDepth, locationRestriction);
		}
	}

	/**
	 * Location does not have any coordinates up to the targeted level: we should have our filter be contained in the subcube.
	 *
	 * @param subcube The query's {@link ISubCubeProperties}.
	 * @param hierarchy The hierarchy on which the targeted level belongs.
	 * @param partialProviderFilter The value of {@code level} in the provider's filter.
	 * @param levelDepth The depth of the filtered level.
	 *
	 * @return {@code true} if the subcube mandates the filter value of the provider.
	 */
	private static boolean isLevelFilterRespectedWithoutLocationRestriction(
			final ISubCubeProperties subcube,
			final IHierarchy hierarchy,
			final Object partialProviderFilter,
			final int levelDepth
	) {
		// With no restriction, the query spans every member of the hierarchy, so it cannot fit
		// inside the provider filter.
		if (subcubeHasNoRestriction(subcube, hierarchy)) {
			return false;
		}

		return isSubcubeImplyingLevelValue(subcube, hierarchy, levelDepth, partialProviderFilter);
	}

	/**
	 * The location does have coordinates to the targeted level. We check that the location value belongs to the filter given by the provider,
	 * or that every granted member of the subcube on that level within the location's scope belongs to that filter.
	 * @param subcube The {@link ISubCubeProperties}.
	 * @param hierarchy The hierarchy to which the level belongs.
	 * @param partialProviderFilter If the level is filtered with a single value, it will be a single object. If the level is filtered with a list, it will be a list.
	 * @param levelDepth The depth of the filtered level.
	 * @param locationValue The value at the targeted {@code levelDepth}.
	 *
	 * @return {@code true} if the subcube mandates the filter value of the provider.
	 */
	private static boolean isLevelFilterRespectedWithLocationRestriction(
			final ISubCubeProperties subcube,
			final IHierarchy hierarchy,
			final Object partialProviderFilter,
			final int levelDepth,
			final Object locationValue
	) {
		// If the location targets a single member that is contained in the provider's filter scope, the filter scope is respected.
		if (LocationUtil.doesCoordinateBelongToScope(partialProviderFilter, locationValue)) {
			return true;
		}
		// If the location does not filter the level on a specific provider scope (but on more), then the subcube should contain only restrictions that are in the provider filter scope.
		else if (subcubeHasNoRestriction(subcube, hierarchy)) {
			return false;
		} else {
			// The location filter does not belong to the provider's filter scope: check the granted members within the location's scope.
			return isIntersectionInFilterScope(subcube, locationValue, hierarchy, levelDepth, partialProviderFilter);
		}
	}

	private static Object getLocationRestriction(ILocation location, int levelDepth, int hierarchyIndex) {
		// The level ordinal doubles as the coordinate index. Example: a filter on level ordinal 2
		// against a location of depth 2 yields null, while depth 3 yields the coordinate at index
		// 2.
		return location.getLevelDepth(hierarchyIndex) <= levelDepth ? null : location.getCoordinate(hierarchyIndex, levelDepth);
	}

	/**
	 * Throws IllegalStateException when no level of the hierarchy has the filtered level's name.
	 */
	private static int getLevelDepth(final LevelIdentifier levelIdentifier, final IHierarchy hierarchy) {
		return hierarchy
				.getLevels()
				.stream()
				.filter(lvl -> lvl.getName().equals(levelIdentifier.level))
				.findFirst().orElseThrow(() -> new IllegalStateException("Unknown level " + levelIdentifier + " in hierarchy " + hierarchy))
				.getOrdinal();
	}

	/**
	 * Checks that the subcube is not empty and that all the granted members of the subcube belong to the provider's filter scope.
	 *
	 * @param subcube The query's {@link ISubCubeProperties}.
	 * @param hierarchy The hierarchy to which the level belongs.
	 * @param levelDepth The depth of the filtered level.
	 * @param partialProviderFilter The value of the provider's filter on the level.
	 * @return {@code true} if there are granted members and all of them belong to the provider's filter scope.
	 */
	private static boolean isSubcubeImplyingLevelValue(
			final ISubCubeProperties subcube,
			final IHierarchy hierarchy,
			final int levelDepth,
			final Object partialProviderFilter
	) {
		IAxisHierarchy axisHierarchy = toAxisHierarchy(hierarchy);
		Iterator<Object> grantedMembers = getGrantedMembersIterator(subcube, axisHierarchy, levelDepth);
		// No granted member at this depth means nothing proves the query stays within the filter.
		if (!grantedMembers.hasNext()) {
			return false;
		}
		do {
			Object granted = grantedMembers.next();
			if (!LocationUtil.doesCoordinateBelongToScope(partialProviderFilter, granted)) {
				return false;
			}
		} while (grantedMembers.hasNext());
		return true;
	}

	private static boolean isIntersectionInFilterScope(
			final ISubCubeProperties subcube,
			final Object locationValue,
			final IHierarchy hierarchy,
			final int levelDepth,
			final Object partialProviderFilter
	) {
		IAxisHierarchy axisHierarchy = toAxisHierarchy(hierarchy);
		// A single coordinate is wrapped so it can be tested like a range.
		final Collection<?> locationValues = locationValue instanceof Collection ? (Collection<?>) locationValue : List.of(locationValue);
		Iterator<?> grantedMembers = getGrantedMembersIterator(subcube, axisHierarchy, levelDepth);
		// An empty grant list is treated as not proving inclusion, which matches
		// isSubcubeImplyingLevelValue.
		if (!grantedMembers.hasNext()) {
			return false;
		}
		do {
			final Object granted = grantedMembers.next();
			if (
				LocationUtil.doesCoordinateBelongToScope(locationValues, granted) &&
				!LocationUtil.doesCoordinateBelongToScope(partialProviderFilter, granted)
			) {
				// A granted member within the location's scope is outside of the provider's filter.
				return false;
			}
		} while (grantedMembers.hasNext());
		return true;
	}

	private static Iterator<Object> getGrantedMembersIterator(
			final ISubCubeProperties subcube,
			final IAxisHierarchy hierarchy,
			final int levelDepth
	) {
		String hierarchyName = hierarchy.getHierarchyInfo().getName();
		String dimensionName = hierarchy.getHierarchyInfo().getDimensionInfo().getName();
		// Retrieved members may sit at other depths; only those exactly at the filtered level are
		// compared, by discriminator.
		return subcube
				.getSubCubeTree(dimensionName, hierarchyName)
				.retrieveAxisMembers(levelDepth, hierarchy)
				.stream()
				.filter(m -> m.getDepth() == levelDepth)
				.map(IAxisMember::getDiscriminator)
				.iterator();
	}

	private static boolean subcubeHasNoRestriction(final ISubCubeProperties subcube, IHierarchy hierarchy) {
		// A null subcube counts as unrestricted.
		if (subcube == null) {
			return true;
		}
		String dimensionName = hierarchy.getHierarchyInfo().getDimensionInfo().getName();
		String hierarchyName = hierarchy.getHierarchyInfo().getName();
		Set<String> restrictedHierarchies = subcube.getRestrictedHierarchies().get(dimensionName);
		return restrictedHierarchies == null || !restrictedHierarchies.contains(hierarchyName);
	}

	public static boolean checkMeasureAvailability(IPartialProvider provider, Collection<? extends IMeasureMember> measures) {
		// When either side has no measure list, measures do not constrain the choice.
		if (provider.getMeasures() == null || measures == null) {
			return true;
		}

		for (IMeasureMember measure : measures) {
			// Null measures are considered available.
			if (measure == null) {
				continue;
			}
			if (!provider.getMeasures().containsMeasure(measure.getName())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Granted members can only be retrieved from axis hierarchies. Any other hierarchy reaching
	 * this point fails with InternalServiceException.
	 */
	private static IAxisHierarchy toAxisHierarchy(IHierarchy hierarchy) {
		if (!(hierarchy instanceof IAxisHierarchy)) {
			throw new InternalServiceException("Invalid hierarchy " + hierarchy + " is not an instance of " + IAxisHierarchy.class.getName());
		}
		return (IAxisHierarchy) hierarchy;
	}
}
