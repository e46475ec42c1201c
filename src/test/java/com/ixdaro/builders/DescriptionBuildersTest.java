/*
 * Exercises three description builders: a cube builder keeps its aggregates cache size across the
 * switch to aggregation procedures, a pre-aggregated measure builder gives each derived builder
 * its own properties, and a selection builder refuses an alias that its two field lists both use.
 */
package com.ixdaro.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.collections.impl.ImmutableArrayList;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.JoinPath;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;

import org.junit.jupiter.api.Test;

/**
 * Tests the cube, measure and selection description builders.
 */
public class DescriptionBuildersTest {

	@Test
	void aggregatesCacheIsKeptWhenTheNextStepIsTheAggregationProcedures() {
		// The function d -> d hands the built description back unchanged, so the test can read it
		// directly.
		final IActivePivotInstanceDescription description = new SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription>(d -> d)
				.withAggregatesCache()
				.withSize(250)
				.withAggregationProcedures(procedures -> procedures)
				.build();

		// The size 250 was set before withAggregationProcedures, so this checks that step keeps
		// the cache settings.
		assertEquals(250, description.getActivePivotDescription().getAggregatesCacheDescription().getSize());
	}

	@Test
	void aPropertyIsGivenOnlyToTheMeasureItWasAddedTo() {
		// The chained calls return a wider type, so the result is cast back to reach
		// toDescription.
		final SimplePreAggregatedMeasureBuilder withOneProperty = (SimplePreAggregatedMeasureBuilder) new SimplePreAggregatedMeasureBuilder(d -> null)
				.withField("price")
				.withAggregationFunction("SUM")
				.withProperty("a", "1");
		// Adding b derives a second builder from the first one.
		final SimplePreAggregatedMeasureBuilder withTwoProperties = (SimplePreAggregatedMeasureBuilder) withOneProperty.withProperty("b", "2");

		// The first builder must not see b, so withProperty has to leave the builder it was called
		// on untouched rather than share one properties object with the new builder.
		assertNull(withOneProperty.toDescription().getProperties().getProperty("b"));
		assertEquals("2", withTwoProperties.toDescription().getProperties().getProperty("b"));
	}

	@Test
	void anAliasOfTheStoreFieldsThatIsAlreadySelectedIsRefused() {
		// Both field lists use the alias name, once for the field of the base table and once for
		// the field of the same name reached through the TradeToProduct join.
		final SimpleSelectionDescriptionBuilder.BuildableWithAllFields builder = new SimpleSelectionDescriptionBuilder.BuildableWithAllFields(
				null,
				"Trades",
				JoinPath.of("TradeToProduct"),
				ImmutableArrayList.of(AliasedField.create("name", new FieldPath(JoinPath.empty(), "name"))),
				ImmutableArrayList.of(AliasedField.create("name", new FieldPath(JoinPath.of("TradeToProduct"), "name"))));

		// Constructing the builder succeeds; the repeated alias is only refused when build runs.
		assertThrows(IllegalStateException.class, builder::build);
	}
}
