package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Merges of measure hierarchies.
 */
public class MeasuresTest {

	@Test
	public void testAMergeWithPrecedenceReportsTheMembersItReplaces() throws Exception {
		final IHierarchyInfo info = HierarchiesUtil.buildMeasureHierarchyInfo(HierarchiesUtil.buildMeasureDimensionInfo());
		final AggregatedMeasure<?, ?> sum = new AggregatedMeasure<>("quantity", "quantity.SUM", 0, "SUM");
		final AggregatedMeasure<?, ?> max = new AggregatedMeasure<>("price", "quantity.SUM", 0, "MAX");
		final MeasureHierarchy hierarchy = new MeasureHierarchy(info, List.of(sum));
		final List<IMember> added = new ArrayList<>();
		final List<IMember> removed = new ArrayList<>();
		hierarchy.merge(new MeasureHierarchy(info, List.of(max)), added, removed, true);
		assertSame(max, hierarchy.retrieveMembers(new Object[] { "quantity.SUM" }).get(0));
		// The native measures merged in replace theirs too.
		assertEquals(3, removed.size());
		assertSame(sum, removed.get(0));
	}

}
