package com.selsaren.store.build.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.lic.impl.LicenseRuntimeException;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.impl.DatastoreSchemaDescription;
import com.selsaren.desc.impl.ReferenceDescription;
import com.selsaren.desc.impl.StoreDescription;

import org.junit.jupiter.api.Test;

/**
 * Builds a datastore from a schema description, up to the licence check that ends the build.
 */
public class DatastoreBuilderTest {

	@Test
	public void testBuildRunsUpToTheLicenceCheck() {
		final IDatastoreSchemaDescription description = DatastoreSchemaDescription.builder()
				.withStore(StoreDescription.builder().withStoreName("Trades")
						.withField("id", "int").asKeyField()
						.withField("product")
						.withField("quantity", "double")
						.withModuloPartitioning("id", 2)
						.build())
				.withStore(StoreDescription.builder().withStoreName("Products")
						.withField("name").asKeyField()
						.withField("price", "double")
						.build())
				.withReference(ReferenceDescription.builder()
						.fromStore("Trades").toStore("Products").withName("TradeToProduct")
						.withMapping("product", "name")
						.build())
				.build();

		assertThrows(LicenseRuntimeException.class,
				() -> new DatastoreBuilder().setSchemaDescription(description).build());
	}
}
