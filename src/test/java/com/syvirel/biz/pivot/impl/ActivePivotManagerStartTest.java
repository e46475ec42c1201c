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
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;

import org.junit.jupiter.api.Test;

/**
 * Starts a cube the way the program does: the manager description is built with the description
 * builders, then the datastore that the manager is built on, whose schema refuses without licence.
 */
public class ActivePivotManagerStartTest {

	@Test
	public void testCubeStartEndsAtTheLicenceRefusal() {
		final IActivePivotManagerDescription manager =
				new SimpleManagerDescriptionBuilder("$$generated$$", Empty.list(), Empty.list())
						.withSchema()
						.withSelection(new SimpleSelectionDescriptionBuilder().fromBaseStore("Trades")
								.withFields("city", "country", "quantity").build())
						.withCube("Cube", c -> c
								.withAggregatedMeasure().sum("quantity")
								.withDimension("Geo").withHierarchy("Place").withLevels("country", "city"))
						.build();

		assertEquals("Manager", manager.getName());
		assertEquals("Schema", manager.getSchemas().get(0).getId());
		// The generated catalog holds every cube of the schemas.
		assertEquals("Catalog", manager.getCatalogs().get(0).getId());
		assertEquals(java.util.List.of("Cube"), manager.getCatalogs().get(0).getActivePivotIds());
		final IActivePivotDescription cube = manager.getSchemas().get(0).getActivePivotSchemaDescription()
				.getActivePivotInstanceDescriptions().get(0).getActivePivotDescription();
		final IHierarchyDescription place = cube.getAxisDimensions().getValues().get(0).getHierarchies().get(0);
		assertEquals("Place", place.getName());
		assertEquals("city", place.getLevels().get(1).getSelectionField());
		assertEquals("quantity.SUM", cube.getMeasuresDescription().getAggregatedMeasuresDescription().get(0).getName());
		// The description is valid before any database is there.
		manager.validate((Object) null);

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
}
