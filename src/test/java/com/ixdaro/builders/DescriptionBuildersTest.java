package com.ixdaro.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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

	@Test
	void aPropertyIsGivenOnlyToTheMeasureItWasAddedTo() {
		final SimplePreAggregatedMeasureBuilder withOneProperty = (SimplePreAggregatedMeasureBuilder) new SimplePreAggregatedMeasureBuilder(d -> null)
				.withField("price")
				.withAggregationFunction("SUM")
				.withProperty("a", "1");
		final SimplePreAggregatedMeasureBuilder withTwoProperties = (SimplePreAggregatedMeasureBuilder) withOneProperty.withProperty("b", "2");

		assertNull(withOneProperty.toDescription().getProperties().getProperty("b"));
		assertEquals("2", withTwoProperties.toDescription().getProperties().getProperty("b"));
	}
}
