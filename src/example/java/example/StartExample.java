/*
 * Starts an embedded engine in two independent phases and prints how each one ends. First it
 * describes two stores joined by a reference, plus a cube that sums quantity per product, and
 * starts them as one application. Then it registers the MS SQL plug-in, sets it up and connects it
 * to an in-memory H2 database. Each phase catches its own start failures, so a failed start does
 * not stop the next phase.
 */
package example;

import com.ixdaro.builders.SimpleSelectionDescriptionBuilder;
import com.ixdaro.builders.manager.SimpleManagerDescriptionBuilder;
import com.ixdaro.collections.impl.Empty;
import com.ixdaro.directquery.internal.Application;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.impl.DatastoreSchemaDescription;
import com.selsaren.desc.impl.ReferenceDescription;
import com.selsaren.desc.impl.StoreDescription;
import com.selsaren.store.build.impl.DatastoreBuilder;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;

import io.vallarel.DataManager;
import io.vallarel.Session;
import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.directquery.mssql.MsSqlDatabaseApi;
import io.vallarel.directquery.mssql.MsSqlPlugin;

import java.util.Map;

import sqlserver.H2SqlServerDataSource;

/**
 * A program embedding the engine: it starts an application of two stores and one cube, then the
 * SQL connector as the host program does, and prints how each start ends.
 */
public class StartExample {

  /**
   * @param args unused
   */
  public static void main(final String[] args) {
    // An exception thrown while the descriptions are built or printed is not caught and ends main
    // before the connector phase runs.
    startApplication();
    startSqlConnector();
  }

  /** Describes a datastore and a cube on it, and starts them as one application. */
  static void startApplication() {
    // The reference maps Trades.product to the key field Products.name, so each trade row resolves
    // to exactly one product.
    final IDatastoreSchemaDescription datastore = DatastoreSchemaDescription.builder()
        .withStore(StoreDescription.builder().withStoreName("Trades")
            .withField("id", "int").asKeyField()
            .withField("product")
            .withField("quantity", "double")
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
    // The selection exposes only product and quantity from Trades, and the cube uses both of them:
    // the sum measure reads quantity and the single level reads product.
    final IActivePivotManagerDescription manager =
        new SimpleManagerDescriptionBuilder("Manager", Empty.list(), Empty.list())
            .withSchema()
            .withSelection(new SimpleSelectionDescriptionBuilder().fromBaseStore("Trades")
                .withFields("product", "quantity").build())
            .withCube("Cube", c -> c
                .withAggregatedMeasure().sum("quantity")
                .withDimension("Product").withHierarchy("Product").withLevels("product"))
            .build();
    System.out.println("Datastore: stores " + datastore.getStoreDescriptions().stream()
        .map(s -> s.getName() + s.getFields().stream().map(f -> f.getName()).toList()).toList()
        + ", references " + datastore.getReferenceDescriptions().stream().map(r -> r.getName()).toList());
    // Both get(0) calls assume at least one schema and one catalog; an empty list throws
    // IndexOutOfBoundsException here, outside the try block.
    System.out.println("Manager " + manager.getName() + ": schema " + manager.getSchemas().get(0).getId()
        + ", cubes " + manager.getCatalogs().get(0).getActivePivotIds());

    // The try-with-resources closes the application after the status is printed, so an exception
    // from close also reaches the catch.
    try (Application application = new Application(new DatastoreBuilder().setSchemaDescription(datastore), manager)) {
      application.start();
      System.out.println("Application started: " + application.getManager().getStatus());
    } catch (final Exception e) {
      System.out.println("Application start ended: " + e);
    }
  }

  /** Starts the MS SQL connector as the host program does, one step after the other. */
  static void startSqlConnector() {
    // Registration has to come first, or the containsKey check would report false.
    MsSqlPlugin.init();
    System.out.println("MS SQL plug-in registered: "
        + ExternalDatabaseApiFactoryRegistry.containsKey(MsSqlDatabaseApi.MS_SQL_KEY));
    try {
      // Only RuntimeException is caught; the connection is still attempted when set-up fails.
      MsSqlPlugin.INSTANCE.setup(new Session());
      System.out.println("MS SQL plug-in set up");
    } catch (final RuntimeException e) {
      System.out.println("MS SQL plug-in set-up ended: " + e);
    }
    final MsSqlDatabaseApi api = new MsSqlDatabaseApi(new DataManager());
    try {
      // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database open until the JVM exits, instead of
      // dropping it when its last connection closes.
      api.connectToDatabase(new H2SqlServerDataSource("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1"), Map.of());
      System.out.println("MS SQL database connected, tables: " + api.getTables());
    } catch (final RuntimeException e) {
      // The cause is appended only when it is present, so a wrapped failure still shows its
      // underlying reason.
      System.out.println("MS SQL connection ended: " + e + (e.getCause() == null ? "" : ", caused by " + e.getCause()));
    }
  }
}
