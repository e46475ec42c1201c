package com.ixdaro.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;

import org.junit.jupiter.api.Test;

/**
 * Tests the cube, measure and selection description builders.
 */
public class DescriptionBuildersTest {

	@Test
	void aggregatesCacheIsKeptWhenTheNextStepIsTheAggregationProcedures() {
		final IActivePivotInstanceDescription description = new SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription>(d -> d)
				.withAggregatesCache()
				.withSize(250)
				.withAggregationProcedures(procedures -> procedures)
				.build();

		assertEquals(250, description.getActivePivotDescription().getAggregatesCacheDescription().getSize());
	}
}
