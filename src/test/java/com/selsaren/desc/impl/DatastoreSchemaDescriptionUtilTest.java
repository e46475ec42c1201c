/*
 * Checks that getAllReachableFields maps each field reachable from a store to its join paths,
 * following references to other stores. A two-store schema with one reference is built and the
 * paths of a local field and of a field reached through the reference are read back.
 */
package com.selsaren.desc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.api.schema.JoinPath;
import com.selsaren.desc.IDatastoreSchemaDescription;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests the lookups of {@link DatastoreSchemaDescriptionUtil}.
 */
public class DatastoreSchemaDescriptionUtilTest {

	@Test
	public void testReachableFieldsWithoutReferencePath() {
		final IDatastoreSchemaDescription schema = DatastoreSchemaDescription.builder()
				.withStore(StoreDescription.builder().withStoreName("Trades")
						.withField("id", "int").asKeyField()
						.withField("product")
						.build())
				.withStore(StoreDescription.builder().withStoreName("Products")
						.withField("name").asKeyField()
						.build())
				.withReference(ReferenceDescription.builder()
						.fromStore("Trades").toStore("Products").withName("toProducts")
						.withMapping("product", "name")
						.build())
				.build();

		// Passed null as the third argument, the lookup still reaches the fields of the store and
		// of its referenced store.
		final Map<String, Collection<JoinPath>> fields = DatastoreSchemaDescriptionUtil.getAllReachableFields(schema, "Trades", null);
		// A field of the start store is reached by the empty path.
		assertEquals(List.of(JoinPath.empty()), fields.get("id"));
		// A field of the referenced store is reached through the reference name.
		assertEquals(List.of(JoinPath.of("toProducts")), fields.get("name"));
	}

}
