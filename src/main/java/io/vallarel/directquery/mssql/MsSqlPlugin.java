package io.vallarel.directquery.mssql;

import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.directquery.transactsql.ATransactSqlPlugin;
import io.vallarel.plugins.CorePluginRegistry;

public class MsSqlPlugin extends ATransactSqlPlugin {

  private static final String NAME = "DirectQuery MS SQL";

  /**
   * Single shared instance. The private constructor below prevents any others.
   */
  public static final MsSqlPlugin INSTANCE = new MsSqlPlugin();

  private MsSqlPlugin() {

  }

  /**
   * Initializes the plugin, i.e. register it to {@link ExternalDatabaseApiFactoryRegistry} and
   * {@link CorePluginRegistry}.
   */
  public static void init() {
    // Register the factory only once to be able to call init() multiple times.
    if (!ExternalDatabaseApiFactoryRegistry.containsKey(MsSqlDatabaseApi.MS_SQL_KEY)) {
      // Only the factory registration is guarded. CorePluginRegistry.register below runs on every
      // init call.
      ExternalDatabaseApiFactoryRegistry.registerApiFactory(
          MsSqlDatabaseApi.MS_SQL_KEY, MsSqlDatabaseApi::new);
    }
    CorePluginRegistry.register(INSTANCE);
  }

  public String getName() {
    return NAME;
  }

}
