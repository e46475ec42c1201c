/*
 * Connects the generic SQL external-database API to MS SQL Server. A URL and password are wrapped
 * in a JDBC data source. The options are checked against an enum, and a single MsSqlManager is
 * built and connected with settings from createSettingsFromLegacy. Cache settings are left to the
 * database itself.
 */
package io.vallarel.directquery.mssql;

import com.ixdaro.database.mssql.api.MsSqlDirectQuerySettings;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import io.vallarel.DataManager;
import io.vallarel.directquery.sql.ASqlDatabaseApi;

import java.util.Map;

/**
 * MS SQL implementation for an external database.
 */
public class MsSqlDatabaseApi extends ASqlDatabaseApi<MsSqlManager> {

  public static final String MS_SQL_KEY = "MS_SQL";

  public MsSqlDatabaseApi(DataManager manager) {
    super(manager);
  }

  @Override
  public String getKey() {
    return MS_SQL_KEY;
  }

  public void connectToDatabase(String url, String password, Map<String, String> options) {
    final var ds = new SQLServerDataSource();
    ds.setURL(url);
    ds.setPassword(password);
    this.connectToDatabase(ds, options);
  }

  public void connectToDatabase(SQLServerDataSource ds, Map<String, String> options) {
    // MsSqlOptions has no constants, so any key in options fails validation and only an empty map
    // passes.
    validateOptions(options, MsSqlOptions.class);

    final var settings = MsSqlDirectQuerySettings.createSettingsFromLegacy();

    // buildManager throws on a second call, so each instance connects once.
    this.buildManager(() -> new MsSqlManager(this.dataManager));
    this.getManager().connect(ds, settings);
  }

  public Boolean getCache() {
    return null;
  }

  public void setCache(boolean cache) {
    // The cache of MS SQL must be configured in the database itself
    throw new UnsupportedOperationException(
        "Cannot set cache for MS SQL database, it must be configured directly in the database.");
  }

  // Fill if needed
  public enum MsSqlOptions {}
}
