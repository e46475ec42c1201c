/*
 * Checks three properties of cube descriptions. A clone copies its arrays rather than sharing
 * them. A dimension's default hierarchy index follows the default hierarchy when the list is
 * reordered. Equality compares every field.
 */
package com.syvirel.biz.pivot.definitions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.syvirel.biz.pivot.definitions.IHierarchyDescription;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * What the edits, copies and comparisons of cube descriptions keep.
 */
public class DescriptionEditTest {

	@Test
	public void testCloneIsIndependent() {
		final AdvancedAggregatedMeasureDescription measure = new AdvancedAggregatedMeasureDescription(
				new String[] { "pnl", "qty" }, null, "SUM");
		// Writing into the clone's field-name array must not reach the original. If the two shared
		// one array, the check at 289 would read "price".
		measure.clone().getFieldNames()[0] = "price";
		assertEquals("pnl", measure.getFieldNames()[0]);
	}

	@Test
	public void testDefaultHierarchyFollowsReplacedHierarchies() {
		final AxisHierarchyDescription a = new AxisHierarchyDescription("A");
		final AxisHierarchyDescription b = new AxisHierarchyDescription("B");
		a.setDefaultHierarchy(true);
		final AxisDimensionDescription dimension = new AxisDimensionDescription("D", List.<IHierarchyDescription>of(a, b));
		// Hierarchy a, the default, moves from index 0 to index 1, so the default index must
		// become 1.
		dimension.setHierarchies(List.<IHierarchyDescription>of(b, a));
		assertEquals(1, dimension.getDefaultHierarchyIndex());
	}

	@Test
	public void testEqualityReadsEveryField() {
		// The two descriptions differ only in their second argument, so inequality here shows that
		// field is compared.
		assertNotEquals(new EpochDimensionDescription(true, false, true), new EpochDimensionDescription(true, true, true));
		final PartialProviderDefinition partial = PartialProviderDefinition.createFromHierarchies(
				"P", "BITMAP", Map.of("city", List.of("city")), List.of("quantity.SUM"), null);
		// A clone must be equal to the partial provider definition it came from.
		assertEquals(partial, partial.clone());
	}
}
