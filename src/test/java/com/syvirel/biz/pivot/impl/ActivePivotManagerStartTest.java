package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.builders.SimpleSelectionDescriptionBuilder;
import com.ixdaro.builders.manager.SimpleManagerDescriptionBuilder;
import com.ixdaro.collections.impl.Empty;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.lic.impl.LicenseRuntimeException;
import com.selsaren.desc.impl.DatastoreSchemaDescription;
import com.selsaren.desc.impl.StoreDescription;
import com.selsaren.store.build.impl.DatastoreBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Starts a cube the way the program does: the manager description is built with the description
 * builders, then the datastore that the manager is built on, whose schema refuses without licence.
 */
public class ActivePivotManagerStartTest {

	/** @return the description of a manager with one cube summing a quantity over a place hierarchy */
	static IActivePivotManagerDescription manager(final String aggregationFunction) {
		return new SimpleManagerDescriptionBuilder("$$generated$$", Empty.list(), Empty.list())
				.withSchema()
				.withSelection(new SimpleSelectionDescriptionBuilder().fromBaseStore("Trades")
						.withFields("city", "country", "quantity").build())
				.withCube("Cube", c -> c
						.withAggregatedMeasure().withField("quantity").withAggregationFunction(aggregationFunction)
						.withDimension("Geo").withHierarchy("Place").withLevels("country", "city"))
				.build();
	}

	@Test
	public void testCubeStartEndsAtTheLicenceRefusal() {
		final IActivePivotManagerDescription manager = manager("SUM");

		assertEquals("Manager", manager.getName());
		assertEquals("Schema", manager.getSchemas().get(0).getId());
		// The generated catalog holds every cube of the schemas.
		assertEquals("Catalog", manager.getCatalogs().get(0).getId());
		assertEquals(List.of("Cube"), manager.getCatalogs().get(0).getActivePivotIds());
		final IActivePivotDescription cube = manager.getSchemas().get(0).getActivePivotSchemaDescription()
				.getActivePivotInstanceDescriptions().get(0).getActivePivotDescription();
		final IHierarchyDescription place = cube.getAxisDimensions().getValues().get(0).getHierarchies().get(0);
		assertEquals("Place", place.getName());
		assertEquals("city", place.getLevels().get(1).getSelectionField());
		assertEquals("quantity.SUM", cube.getMeasuresDescription().getAggregatedMeasuresDescription().get(0).getName());

		// The manager is built on the datastore, whose schema refuses to be created without licence.
		assertThrows(LicenseRuntimeException.class, () -> new DatastoreBuilder()
				.setSchemaDescription(DatastoreSchemaDescription.builder()
						.withStore(StoreDescription.builder().withStoreName("Trades")
								.withField("id", "int").asKeyField()
								.withField("city").withField("country").withField("quantity", "double")
								.build())
						.build())
				.setCreationContext(CreationContext.builder().build())
				.build());
	}

	/** What the manager builder refuses before it needs the datastore. */
	@Test
	public void testManagerBuilderErrorsBeforeTheDatastore() {
		final CreationContext context = CreationContext.builder().build();
		assertThrows(NullPointerException.class,
				() -> new ActivePivotManagerBuilder(manager("SUM")).build());
		// The description is validated before any schema is created.
		assertThrows(DescriptionException.class,
				() -> new ActivePivotManagerBuilder(manager("NOPE")).setCreationContext(context).build());
		// A valid description needs the database for its schema of local cubes.
		final NullPointerException noDatabase = assertThrows(NullPointerException.class,
				() -> new ActivePivotManagerBuilder(manager("SUM")).setCreationContext(context).build());
		assertEquals("No database has been set on the builder.", noDatabase.getMessage());
	}
}
