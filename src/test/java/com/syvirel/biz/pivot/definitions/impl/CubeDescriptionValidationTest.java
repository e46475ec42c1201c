package com.syvirel.biz.pivot.definitions.impl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.builders.SimpleSelectionDescriptionBuilder;
import com.ixdaro.builders.manager.SimpleManagerDescriptionBuilder;
import com.ixdaro.collections.impl.Empty;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.ICubeDescriptionBuilder;
import com.selsaren.agg.IGenericAggregationFunction;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.fwk.filtering.impl.TrueCondition;

import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * The errors that the validation of a manager description reports, before any database is there:
 * each points at the faulty part of the cube, found through the plugin registries.
 */
public class CubeDescriptionValidationTest {

	private static IActivePivotManagerDescription manager(
			final Function<ICubeDescriptionBuilder.INamedCubeDescriptionBuilder, ICanBuildCubeDescription<IActivePivotInstanceDescription>> cube) {
		return new SimpleManagerDescriptionBuilder("M", Empty.list(), Empty.list())
				.withSchema("S")
				.withSelection(new SimpleSelectionDescriptionBuilder().fromBaseStore("Trades")
						.withFields("city", "country", "quantity").build())
				.withCube("Cube", cube)
				.build();
	}

	/** @return the messages of the error and of its causes, one a line */
	private static String refusal(final IActivePivotManagerDescription description) {
		Throwable error = assertThrows(DescriptionException.class, () -> description.validate((Object) null));
		final StringBuilder messages = new StringBuilder();
		for (; error != null; error = error.getCause()) {
			messages.append(error.getMessage()).append('\n');
		}
		return messages.toString();
	}

	private static void assertRefused(final String expected,
			final Function<ICubeDescriptionBuilder.INamedCubeDescriptionBuilder, ICanBuildCubeDescription<IActivePivotInstanceDescription>> cube) {
		final String messages = refusal(manager(cube));
		assertTrue(messages.contains(expected), messages);
		assertTrue(messages.startsWith("The schema with index #0 is not valid."), messages);
	}

	@Test
	public void testPluginKeysUnknownToTheRegistries() {
		assertRefused("The aggregation function 'NOPE' is not valid",
				c -> c.withAggregatedMeasure().withField("quantity").withAggregationFunction("NOPE")
						.withSingleLevelDimension("city"));
		assertRefused("The aggregate provider is not valid",
				c -> c.withAggregatedMeasure().sum("quantity")
						.withSingleLevelDimension("city")
						.withAggregateProvider().withType("NOPE"));
		// A plain plugin's key is looked up in the registry of plain plugins.
		final DescriptionException error = assertThrows(DescriptionException.class,
				() -> new PluginDefinition("NOPE").validate(IGenericAggregationFunction.class));
		assertTrue(error.getMessage().contains("SUM"), error.getMessage());
	}

	@Test
	public void testNamesUsedTwice() {
		// Measures sharing a name pass the builder and are refused by the validation.
		assertRefused("There are at least 2 aggregated measures with the same name: quantity.SUM",
				c -> c.withAggregatedMeasure().sum("quantity").withAggregatedMeasure().sum("quantity")
						.withSingleLevelDimension("city"));
		// Levels sharing a name are refused by the builder itself.
		assertBuilderRefuses("Hierarchy Place contains two levels with the same name: city",
				c -> c.withAggregatedMeasure().sum("quantity")
						.withDimension("Geo").withHierarchy("Place").withLevel("city").withLevel("city", "country"));
	}

	@Test
	public void testPartialProviderWithoutLevels() {
		// A partial provider with no levels keeps them all, so it may filter on any of them.
		assertDoesNotThrow(() -> manager(c -> c.withAggregatedMeasure().sum("quantity")
				.withSingleLevelDimension("city")
				.withAggregateProvider().jit()
				.withPartialProvider().bitmap().includingOnlyMeasures("quantity.SUM")
				.filteredOn(Map.<LevelIdentifier, Object>of(LevelIdentifier.simple("city"), "Paris")))
				.validate((Object) null));
	}

	@Test
	public void testFilteredCubeWithoutSelection() {
		final IActivePivotManagerDescription description = manager(c -> c.withAggregatedMeasure().sum("quantity")
				.withSingleLevelDimension("city").withFilter(TrueCondition.TRUE));
		description.getSchemas().get(0).getActivePivotSchemaDescription().setDatabaseSelection(null);
		assertTrue(refusal(description).contains("The database selection must not be null."));
	}

	private static void assertBuilderRefuses(final String expected,
			final Function<ICubeDescriptionBuilder.INamedCubeDescriptionBuilder, ICanBuildCubeDescription<IActivePivotInstanceDescription>> cube) {
		final IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> manager(cube));
		assertTrue(error.getMessage().contains(expected), error.getMessage());
	}
}
