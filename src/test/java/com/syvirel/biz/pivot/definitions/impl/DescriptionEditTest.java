package com.syvirel.biz.pivot.definitions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * What the edits, copies and comparisons of cube descriptions keep.
 */
public class DescriptionEditTest {

	@Test
	public void testCloneIsIndependent() {
		final AdvancedAggregatedMeasureDescription measure = new AdvancedAggregatedMeasureDescription(
				new String[] { "pnl", "qty" }, null, "SUM");
		measure.clone().getFieldNames()[0] = "price";
		assertEquals("pnl", measure.getFieldNames()[0]);
	}
}
