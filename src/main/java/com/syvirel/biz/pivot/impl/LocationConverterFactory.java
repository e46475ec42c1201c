package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocationConverter;
import com.syvirel.biz.pivot.ILocationConverterFactory;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link ILocationConverterFactory}.</br>
 * This factory instance will be shared by all {@link LocationConverter} instances created from it.
* It holds a cache from level names to arrays {hierarchy, level} corresponding to a specified pivot. <br/>
 */
public class LocationConverterFactory implements ILocationConverterFactory {

	/**
	 * Keys take three forms: level, level@hierarchy and level@hierarchy@dimension. Values are
	 * {hierarchy ordinal, level ordinal}.
	 */
	protected final Map<String, int[]> levelOrdinalsCache;
	protected final HashSet<String> nonUniqueLevels;

	public LocationConverterFactory(List<? extends IMultiVersionHierarchy> hierarchies) {
		super();
		levelOrdinalsCache = new HashMap<String, int[]>();
		nonUniqueLevels = new HashSet<String>();

		final int hierarchyCount = hierarchies.size();
		for (int d = 0; d < hierarchyCount; d++) {
			final IHierarchy hierarchy = hierarchies.get(d);
			// Used in the fully qualified level key
			final String dimensionName = hierarchy.getHierarchyInfo().getDimensionInfo().getName();
			final List<? extends ILevel> levels = hierarchy.getLevels();
			final int levelCount = levels.size();
			for (int l = 0; l < levelCount; l++) {
				final ILevel level = levels.get(l);
				// Update levelOrdinalsCache with pairs <level name@hierarchy name@dimension name;
				// ordinals>;
				// used to refer to an unique level
				final int[] ordinals = { hierarchy.getOrdinal(), level.getOrdinal() };
				// The fully qualified key is always put, and a repeat overwrites it.
				levelOrdinalsCache.put(level.getName() + "@" + hierarchy.getName() + "@" + dimensionName, ordinals);
				// For the shorter keys the first level wins. Later duplicates are recorded in
				// nonUniqueLevels, which lookups must check before the cache.
				putIfAbsent(levelOrdinalsCache, level.getName() + "@" + hierarchy.getName(), ordinals, nonUniqueLevels);
				putIfAbsent(levelOrdinalsCache, level.getName(), ordinals, nonUniqueLevels);
			}
		}
	}

	@Override
	public ILocationConverter createLocationConverter(IActivePivotVersion pivotVersion) {
		return new LocationConverter(pivotVersion, this);
	}

	@Override
	public Map<String, int[]> getLevelOrdinalsCache() {
		return this.levelOrdinalsCache;
	}

	@Override
	public HashSet<String> getNonUniqueLevels() {
		return this.nonUniqueLevels;
	}

	/**
	 * Keeps the first value for a key and records any repeated key in ifPresent.
	 */
	private <K, V> void putIfAbsent(Map<K, V> map, K key, V value, HashSet<K> ifPresent) {
		if (map.containsKey(key)) {
			ifPresent.add(key);
		} else {
			map.put(key, value);
		}
	}

}
