package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationConverter;
import com.syvirel.biz.pivot.ILocationConverterFactory;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link ILocationConverter} using caches.
 *
 */
public class LocationConverter implements ILocationConverter {

    /**
     * Epoch and Branch levels are skipped in all three key forms: short, hierarchy-qualified and
     * fully qualified.
     */
    protected static final Collection<String> IGNORED_LOCATIONS = new HashSet<String>();

    static {
        IGNORED_LOCATIONS.add("Epoch");
        IGNORED_LOCATIONS.add("Branch");
        IGNORED_LOCATIONS.add("Epoch@" + IHierarchy.EPOCH_HIERARCHY_NAME);
        IGNORED_LOCATIONS.add("Branch@" + IHierarchy.EPOCH_HIERARCHY_NAME);
        IGNORED_LOCATIONS.add("Epoch@" + IHierarchy.EPOCH_HIERARCHY_NAME + "@" + IDimension.EPOCH_DIMENSION_NAME);
        IGNORED_LOCATIONS.add("Branch@" + IHierarchy.EPOCH_HIERARCHY_NAME + "@" + IDimension.EPOCH_DIMENSION_NAME);
    }

    /** The pivot version used to access cube metadata */
    final IActivePivotVersion pivot;

    /** A reference to the factory that created this converter */
    final ILocationConverterFactory factory;

    public LocationConverter(final IActivePivotVersion pivot, final ILocationConverterFactory factory) {
        this.pivot = pivot;
        this.factory = factory;
    }

    @Override
    public ILocation computeLocation(Map<String, ? extends Object> queryParameters, boolean useDefaultMembers) {
        // The ordinals of hierarchies named in the parameters are collected for
        // fillDefaultMembers.
        if (useDefaultMembers) {
            // Get location with wildcards, collecting the specified hierarchies
            Set<Integer> hierarchiesOrdinals = new HashSet<Integer>(queryParameters.size());
            final ILocation stringLocWithWildCards = computeLocation(queryParameters, hierarchiesOrdinals);

            return LocationUtil.fillDefaultMembers(pivot.getHierarchies(), stringLocWithWildCards, hierarchiesOrdinals);
        } else {
            // The hierarchy ordinals are not needed in this case
            return computeLocation(queryParameters, null);
        }
    }

    /**
     * Computes an {@link ILocation} from a map of parameters.
     * <ul>
     * <li>
     * Wildcards: Occurrences of {@link ILocation#WILDCARD} are replaced by
     * <code>null</code>.
     * <li>
     * Levels: the levels specified within the parameter map are included in the
     * resulting location. The top level of each hierarchy is set to 'AllMember' if
     * it is an 'All' level, and to <code>null</code> otherwise. Unspecified levels
     * are <code>null</code>. <code>hierarchiesOrdinals</code>, if not
     * <code>null</code>, is updated with the ordinals of the specified hierarchies.
     * </ul>
     *
     */
    protected ILocation computeLocation(final Map<String, ?> queryParameters, final Set<Integer> hierarchiesOrdinals) {
        // Pairs of [hierarchy ordinal/level ordinal] -> coordinate value
        List<IPair<int[], Object>> ordinalsToDiscriminator = new ArrayList<>();

        // Detect levels to include in the location and retrieve their ordinals
        for (Map.Entry<String, ?> entry : queryParameters.entrySet()) {
            final String key = entry.getKey();
            if (shouldIgnore(key)) {// An epoch or branch level.
                // Ignoring it.
                continue;
            }
            final int[] ordinals = retrieveLevelOrdinals(key);
            // An unknown key throws here. An ambiguous key throws earlier, in
            // retrieveLevelOrdinals.
            if (ordinals == null) {
                throw new IllegalArgumentException(key + " does not match any existing level.");
            }

            // Add the ordinals + discriminator to the list
            ordinalsToDiscriminator.add(new Pair<>(
                    ordinals,
                    entry.getValue()));

            // Add the hierarchy ordinal to the given set of hierarchies
            if (hierarchiesOrdinals != null) {
                // ordinals[0] is the hierarchy ordinal and ordinals[1] the level ordinal.
                hierarchiesOrdinals.add(ordinals[0]);
            }
        }

        // Create a location
        final Object[][] arrayLocation = new Object[pivot.getHierarchies().size() - 1][];

        // Hierarchy 0 of the pivot is left out, so array index i stands for hierarchy ordinal i +
        // 1. With 4 hierarchies the array has 3 entries, and index 0 is ordinal 1.
        for (int i = 0; i < arrayLocation.length; i++) {
            final int ordinal = i + 1;

            // Each hierarchy starts with one coordinate at depth 0: the All member, or null when
            // the top level is not an All level.
            arrayLocation[i] = new Object[]{getAllMember(i)};

            for (final IPair<int[], Object> pair : ordinalsToDiscriminator) {
                // Every parameter is scanned once per hierarchy.
                if (ordinal == pair.getLeft()[0]) {
                    int lvlOrdinal = pair.getLeft()[1];

                    final Object[] loc = arrayLocation[i];
                    // The array grows to lvlOrdinal + 1 and the gaps stay null, meaning wildcard.
                    // For example, level 2 on [AllMember] gives [AllMember, null, value].
                    if (lvlOrdinal >= loc.length) {
                        final Object[] newLoc = new Object[lvlOrdinal + 1];
                        System.arraycopy(loc, 0, newLoc, 0, loc.length);
                        arrayLocation[i] = newLoc;
                    }

                    // A null indicates *, a default value has to be used if we need to
                    // differentiate a null from a wildcard
                    final Object qualifier = pair.getRight();
                    // WILDCARD becomes null. If two keys name the same level, the one iterated
                    // last in the map wins.
                    if (ILocation.WILDCARD.equals(qualifier)) {
                        arrayLocation[i][lvlOrdinal] = null;
                    } else {
                        // Regular case, add this level coordinate
                        arrayLocation[i][lvlOrdinal] = qualifier;
                    }
                }
            }

        }

        return new Location(arrayLocation);
    }

    /**
     * Checks if a level should be excluded from the computed location.
     *
     * @param levelName name of the level
     * @return true if the level should be excluded, false otherwise
     */
    protected boolean shouldIgnore(String levelName) {
        return IGNORED_LOCATIONS.contains(levelName);
    }

    /**
     * Returns the All member of the specified hierarchy. The returned object is the
     * one to be used in {@link ILocation}.
     *
     * @param hierarchyIndex
     * @return the All member of the specified hierarchy, or <code>null</code> if
     *         its top level is not an 'All' level.
     */
    public Object getAllMember(int hierarchyIndex) {
        // hierarchyIndex is a location index, so the pivot hierarchy is found at hierarchyIndex +
        // 1.
        final ILevel topLevel = (pivot.getHierarchies().get(hierarchyIndex + 1)).getLevels().get(0);
        return topLevel.getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL ? "AllMember"
                : null;
    }

    /**
     * Retrieves an array containing the ordinals of the specified level according to
     * this pivot model.
     *
     * @param levelName
     * @return the ordinals {hierarchy, level} or {@code null} if no match is
     *         detected
     * @throws IllegalArgumentException if the levelName is not an unique identifier
     *                                  for a level of this cube.
     *
     */
    public int[] retrieveLevelOrdinals(final String levelName) throws IllegalArgumentException {
        // Checked first because the cache still holds an entry for an ambiguous name: the first
        // level registered under it. Returns null for an unknown name.
        if (getNonUniqueLevels().contains(levelName)) {
            throw new IllegalArgumentException(levelName
                    + " is not an unique identifier for a level of this cube. (several levels match)");
        }
        return getLevelOrdinalsCache().get(levelName);
    }

    @Override
    public Map<String, int[]> getLevelOrdinalsCache() {
        // Returns the factory's shared cache, not a copy.
        return factory.getLevelOrdinalsCache();
    }

    @Override
    public HashSet<String> getNonUniqueLevels() {
        return factory.getNonUniqueLevels();
    }

  
}
