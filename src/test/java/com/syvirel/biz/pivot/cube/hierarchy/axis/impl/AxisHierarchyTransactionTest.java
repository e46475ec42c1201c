package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.type.StandardTypes;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.ChristmasDictionary;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.definitions.impl.DefinitionUtil;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Builds axis hierarchies the way the dimensions factory does, through the "Axis" plugin of the
 * registry, feeds them members by transactions and expands range locations over their members.
 */
public class AxisHierarchyTransactionTest {

	/** @return a hierarchy with the all level then the given levels, of string members */
	@SuppressWarnings("unchecked")
	private static MultiVersionAxisHierarchy hierarchy(final String name, final int ordinal, final String... levelNames)
			throws Exception {
		final IHierarchyInfo info = new HierarchyInfo(name, new Properties(), ordinal, null, true, false,
				new DimensionInfo(name, new Properties(), ordinal, Set.of(), true, IDimension.DimensionType.REGULAR));
		final List<ILevelInfo> levels = new ArrayList<>();
		levels.add(HierarchiesUtil.buildAllMemberLevelInfo(info, 0));
		final IWritableDictionary<Object>[] dictionaries = new IWritableDictionary[levelNames.length + 1];
		for (int l = 0; l < levelNames.length; l++) {
			levels.add(LevelInfo.builder(levelNames[l], l + 1, info).selectionField(levelNames[l])
					.dataType(StandardTypes.STRING)
					.comparator(DefinitionUtil.generateOptimizedComparator(null, StandardTypes.STRING)).build());
			dictionaries[l + 1] = new ChristmasDictionary<>();
		}
		return (MultiVersionAxisHierarchy) Registry.getExtendedPluginValue(IMultiVersionHierarchy.class, "Axis")
				.create(info, levels, dictionaries);
	}

	private static IEpoch epoch(final long id) {
		return new Epoch(id, IEpoch.MASTER_BRANCH_NAME, false, id);
	}

	private static void add(final MultiVersionAxisHierarchy hierarchy, final Object... path) throws Exception {
		hierarchy.getOrCreateTransaction().getAddedDelta().contributeMember(path, 1);
	}

	private static void remove(final MultiVersionAxisHierarchy hierarchy, final Object... path) throws Exception {
		hierarchy.getOrCreateTransaction().getRemovedDelta().contributeMember(path, 1);
	}

	private static String names(final List<? extends IAxisMember> members) {
		return members.stream().map(m -> String.valueOf(m.getDiscriminator())).sorted().collect(Collectors.joining(","));
	}

	@Test
	public void testMembersCountedAcrossTransactionsAndVersions() throws Exception {
		final MultiVersionAxisHierarchy hierarchy = hierarchy("Place", 1, "country", "city");
		add(hierarchy, "AllMember", "FR", "Paris");
		add(hierarchy, "AllMember", "FR", "Lyon");
		add(hierarchy, "AllMember", "DE", "Berlin");
		hierarchy.commit(epoch(1));
		assertEquals("DE,FR", names(hierarchy.retrieveMembers(1)));
		assertEquals("Berlin,Lyon,Paris", names(hierarchy.retrieveMembers(2)));
		final AxisHierarchyVersion first = hierarchy.getMostRecentVersion();

		// Paris is contributed twice, so one removal keeps it; its parent stays while it has a child.
		add(hierarchy, "AllMember", "FR", "Paris");
		remove(hierarchy, "AllMember", "FR", "Paris");
		remove(hierarchy, "AllMember", "FR", "Lyon");
		hierarchy.commit(epoch(2));
		assertEquals("DE,FR", names(hierarchy.retrieveMembers(1)));
		assertEquals("Berlin,Paris", names(hierarchy.retrieveMembers(2)));

		// Removing the last contribution of the last city of FR removes FR too.
		remove(hierarchy, "AllMember", "FR", "Paris");
		hierarchy.commit(epoch(3));
		assertEquals("DE", names(hierarchy.retrieveMembers(1)));
		assertEquals("Berlin", names(hierarchy.retrieveMembers(2)));
		// The version of the first epoch still sees its members.
		assertEquals("DE,FR", names(first.retrieveMembers(1)));
		assertEquals("Berlin,Lyon,Paris", names(first.retrieveMembers(2)));
	}

	@Test
	public void testRangeLocationsExpandToTheExistingMembers() throws Exception {
		final MultiVersionAxisHierarchy place = hierarchy("Place", 1, "country", "city");
		add(place, "AllMember", "FR", "Paris");
		add(place, "AllMember", "FR", "Lyon");
		add(place, "AllMember", "DE", "Berlin");
		place.commit(epoch(1));
		final MultiVersionAxisHierarchy currency = hierarchy("Currency", 2, "currency");
		add(currency, "AllMember", "EUR");
		add(currency, "AllMember", "USD");
		currency.commit(epoch(1));
		// The hierarchy of ordinal 0, the measures, takes no part in the expansion.
		final List<IHierarchy> hierarchies = Arrays.asList(null, place.getMostRecentVersion(),
				currency.getMostRecentVersion());

		// Wildcards on both hierarchies give the cross product of their members.
		assertEquals("[AllMember\\DE\\Berlin|AllMember\\EUR, AllMember\\DE\\Berlin|AllMember\\USD, "
				+ "AllMember\\FR\\Lyon|AllMember\\EUR, AllMember\\FR\\Lyon|AllMember\\USD, "
				+ "AllMember\\FR\\Paris|AllMember\\EUR, AllMember\\FR\\Paris|AllMember\\USD]",
				expand(hierarchies, new Object[][] {{"AllMember", null, null}, {"AllMember", null}}));
		// A collection keeps its existing members only, under the given parent; a point location stays.
		assertEquals("[AllMember\\FR\\Paris|AllMember\\EUR, AllMember\\FR|AllMember\\USD]",
				expand(hierarchies, new Object[][] {{"AllMember", "FR", Arrays.asList("Paris", "Berlin", "Rome")}, {"AllMember", "EUR"}},
						new Object[][] {{"AllMember", "FR"}, {"AllMember", "USD"}}));
		// No member matches: nothing.
		assertEquals("[]", expand(hierarchies, new Object[][] {{"AllMember", "IT", null}, {"AllMember", null}}));
	}

	/** @return the expanded locations, sorted */
	private static String expand(final List<IHierarchy> hierarchies, final Object[][]... locations) {
		final List<ILocation> input = new ArrayList<>();
		for (final Object[][] location : locations) {
			input.add(new Location(location));
		}
		return LocationUtil.expandAll(hierarchies, input).stream().map(Object::toString).sorted()
				.collect(Collectors.toList()).toString();
	}
}
