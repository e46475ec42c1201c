package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.type.StandardTypes;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.ChristmasDictionary;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.definitions.impl.DefinitionUtil;
import com.syvirel.fwk.Registry;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Builds an axis hierarchy the way the dimensions factory does, through the "Axis" plugin of the
 * registry, and feeds it members by transactions.
 */
public class AxisHierarchyTransactionTest {

	@SuppressWarnings("unchecked")
	private static MultiVersionAxisHierarchy hierarchy() {
		final IHierarchyInfo info = new HierarchyInfo("Place", new Properties(), 1, null, true, false,
				new DimensionInfo("Geo", new Properties(), 1, Set.of(), true, IDimension.DimensionType.REGULAR));
		final List<ILevelInfo> levels = List.of(
				HierarchiesUtil.buildAllMemberLevelInfo(info, 0),
				level(info, "country", 1),
				level(info, "city", 2));
		final IWritableDictionary<Object>[] dictionaries = new IWritableDictionary[] {
				null, new ChristmasDictionary<>(), new ChristmasDictionary<>()};
		final IMultiVersionHierarchy hierarchy = Registry.getExtendedPluginValue(IMultiVersionHierarchy.class, "Axis")
				.create(info, levels, dictionaries);
		return (MultiVersionAxisHierarchy) hierarchy;
	}

	private static ILevelInfo level(final IHierarchyInfo info, final String name, final int ordinal) {
		return LevelInfo.builder(name, ordinal, info).selectionField(name).dataType(StandardTypes.STRING)
				.comparator(DefinitionUtil.generateOptimizedComparator(null, StandardTypes.STRING)).build();
	}

	private static String names(final List<? extends IAxisMember> members) {
		return members.stream().map(m -> String.valueOf(m.getDiscriminator())).sorted().collect(Collectors.joining(","));
	}

	@Test
	public void testMembersAddedAndRemovedByTransactions() throws Exception {
		final MultiVersionAxisHierarchy hierarchy = hierarchy();
		hierarchy.getOrCreateTransaction().getAddedDelta().contributeMember(new Object[] {"AllMember", "FR", "Paris"}, 1);
		hierarchy.getOrCreateTransaction().getAddedDelta().contributeMember(new Object[] {"AllMember", "FR", "Lyon"}, 1);
		hierarchy.getOrCreateTransaction().getAddedDelta().contributeMember(new Object[] {"AllMember", "DE", "Berlin"}, 1);
		hierarchy.commit(epoch(1));
		assertEquals("DE,FR", names(hierarchy.retrieveMembers(1)));
		assertEquals("Berlin,Lyon,Paris", names(hierarchy.retrieveMembers(2)));
	}

	private static IEpoch epoch(long id) {
		return new Epoch(id, IEpoch.MASTER_BRANCH_NAME, false, id);
	}
}
