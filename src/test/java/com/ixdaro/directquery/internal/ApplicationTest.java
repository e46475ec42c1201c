package com.ixdaro.directquery.internal;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.builders.SimpleSelectionDescriptionBuilder;
import com.ixdaro.builders.manager.SimpleManagerDescriptionBuilder;
import com.ixdaro.collections.impl.Empty;
import com.ixdaro.lic.impl.LicenseRuntimeException;
import com.ixdaro.pivot.contribution.impl.CubeFeedingPromise;
import com.selsaren.desc.impl.DatastoreSchemaDescription;
import com.selsaren.desc.impl.ReferenceDescription;
import com.selsaren.desc.impl.StoreDescription;
import com.selsaren.store.build.impl.DatastoreBuilder;
import com.selsaren.store.build.impl.DatastoreBuilderTest;
import com.selsaren.store.build.impl.DatastoreBuilderTest.Built;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Starts an application of two stores and a cube: the datastore is built with the context of the
 * application, and its schema refuses to be created without licence.
 */
public class ApplicationTest {

  /** @return the application, its datastore builder recording in {@code built} the stores handed to the schema */
  private static Application application(final Built built) {
    // The datastore builder, as a user gives it, with the stores handed to the schema kept.
    final DatastoreBuilder datastore = DatastoreBuilderTest.recordingBuilder(built);
    return new Application(datastore.setSchemaDescription(DatastoreSchemaDescription.builder()
            .withStore(StoreDescription.builder().withStoreName("Trades")
                .withField("id", "int").asKeyField().withField("product").withField("quantity", "double").build())
            .withStore(StoreDescription.builder().withStoreName("Products")
                .withField("name").asKeyField().withField("price", "double").build())
            .withReference(ReferenceDescription.builder().fromStore("Trades").toStore("Products")
                .withName("TradeToProduct").withMapping("product", "name").build())
            .build()),
        new SimpleManagerDescriptionBuilder("Manager", Empty.list(), Empty.list())
            .withSchema()
            .withSelection(new SimpleSelectionDescriptionBuilder().fromBaseStore("Trades")
                .withFields("product", "quantity").build())
            .withCube("Cube", c -> c
                .withAggregatedMeasure().sum("quantity")
                .withDimension("Product").withHierarchy("Product").withLevels("product"))
            .build());
  }

  @Test
  public void testStartBuildsTheStoresThenEndsAtTheLicenceRefusal() throws Exception {
    final Built built = new Built();
    final Application application = application(built);

    final LicenseRuntimeException refusal = assertThrows(LicenseRuntimeException.class, application::start);

    assertEquals("Check that your license is correctly installed.", refusal.getMessage());
    assertEquals(List.of("Trades", "Products"),
        Arrays.stream(built.stores).map(s -> s.getMetadata().getName()).toList());
    assertEquals("Products", built.stores[0].getMetadata().getReferencesMetadata().get(0).getTargetStoreName());
    // The datastore was built with the context of the application.
    assertSame(application.getBranchPermissionManager(), built.context.getBranchPermissionsManager());
    // No manager was built on the refused datastore, and there is nothing to stop.
    assertNull(application.getManager());
    application.close();
  }

  @Test
  public void testStartAsyncReturnsAPromiseThatFailsWithTheLicenceRefusal() throws Exception {
    final Built built = new Built();
    final Application application = application(built);

    final CubeFeedingPromise promise = assertDoesNotThrow(application::startAsync);

    // The promise reports the error of the start, as it reports a failed feeding.
    final IllegalStateException failure = assertThrows(IllegalStateException.class, promise::waitForCompletion);
    assertInstanceOf(LicenseRuntimeException.class, failure.getCause().getCause());
    assertEquals(List.of("Trades", "Products"),
        Arrays.stream(built.stores).map(s -> s.getMetadata().getName()).toList());
    application.close();
  }
}
