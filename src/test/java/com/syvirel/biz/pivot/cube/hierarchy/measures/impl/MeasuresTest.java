/*
 * Checks two measure behaviours. A merge with precedence lets incoming members replace existing
 * ones of the same name and reports the members it replaces. A provider stacked on another returns
 * the post-processor registered on it for a measure. The measures are built directly, and the
 * post-processor is a proxy that returns null for every call.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Merges of measure hierarchies, and measures providers stacked on one another.
 */
public class MeasuresTest {

	@Test
	public void testAMergeWithPrecedenceReportsTheMembersItReplaces() throws Exception {
		final IHierarchyInfo info = HierarchiesUtil.buildMeasureHierarchyInfo(HierarchiesUtil.buildMeasureDimensionInfo());
		final AggregatedMeasure<?, ?> sum = new AggregatedMeasure<>("quantity", "quantity.SUM", 0, "SUM");
		// The MAX measure is given the name "quantity.SUM", the same name as the SUM measure, so
		// the merge treats the two as one member.
		final AggregatedMeasure<?, ?> max = new AggregatedMeasure<>("price", "quantity.SUM", 0, "MAX");
		final MeasureHierarchy hierarchy = new MeasureHierarchy(info, List.of(sum));
		final List<IMember> added = new ArrayList<>();
		final List<IMember> removed = new ArrayList<>();
		// The last argument, true, gives the incoming hierarchy precedence. The lists receive the
		// members that the merge adds and removes.
		hierarchy.merge(new MeasureHierarchy(info, List.of(max)), added, removed, true);
		assertSame(max, hierarchy.retrieveMembers(new Object[] { "quantity.SUM" }).get(0));
		// The native measures merged in replace theirs too.
		assertEquals(3, removed.size());
		// The replaced SUM measure comes first in the removed list, before the native measures.
		assertSame(sum, removed.get(0));
	}

	@Test
	public void testStackedAdditionalProvidersServeTheirOwnPostProcessors() {
		final AdditionalMeasuresProvider inner = new AdditionalMeasuresProvider(new SimpleMeasuresProvider(), List.of(), null);
		// The outer provider wraps the inner one, which in turn wraps a simple provider, giving
		// two stacked levels.
		final AdditionalMeasuresProvider outer = new AdditionalMeasuresProvider(inner, List.of(), null);
		final PostProcessedMeasure measure = new PostProcessedMeasure("pp", "key", null, null, null, true);
		final IPostProcessor postProcessor = (IPostProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IPostProcessor.class }, (proxy, method, arguments) -> null);
		outer.addMeasure(measure);
		outer.addPostProcessor(measure, postProcessor);
		// The post-processor is registered through the outer provider and must be found through it
		// as well.
		assertSame(postProcessor, outer.getPostProcessor(measure));
	}

}
