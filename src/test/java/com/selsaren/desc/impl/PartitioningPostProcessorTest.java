/*
 * Checks that a PartitioningPostProcessor partitions the stores named in its map by the given
 * field, and returns the other stores as the same instances. The same schema is processed twice to
 * show that each run applies the map again and gives the same result.
 */
package com.selsaren.desc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests the partitionings that a {@link PartitioningPostProcessor} applies to a schema description.
 */
public class PartitioningPostProcessorTest {

	@Test
	public void testEveryRunAppliesTheGivenMap() {
		final IDatastoreSchemaDescription schema = DatastoreSchemaDescription.builder()
				.withStore(StoreDescription.builder().withStoreName("Trades")
						.withField("id", "int").asKeyField()
						.withField("desk")
						.build())
				.withStore(StoreDescription.builder().withStoreName("Products")
						.withField("name").asKeyField()
						.build())
				.build();
		// The second store, which has no entry in the map.
		final IStoreDescription products = schema.getStoreDescriptions().stream().skip(1).findFirst().get();
		final PartitioningPostProcessor processor = new PartitioningPostProcessor(Map.of("Trades", "desk"));

		for (int run = 1; run <= 2; run++) {
			final Iterator<? extends IStoreDescription> stores = processor.process(schema).getStoreDescriptions().iterator();
			// The partitioning is read back through its human-readable form.
			assertEquals("value(desk)", stores.next().getPartitioning().toHumanString(), "run " + run);
			// A store without an entry in the map comes back as the same object.
			assertSame(products, stores.next(), "run " + run);
		}
	}

}
