/*
 * Holds a TransactSQL configuration for a composite database holder. The base holder calls the
 * factory method below to get an external database that starts with an empty schema, and stopping
 * closes the configuration before the base holder shuts down.
 */
package io.vallarel.directquery.transactsql;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.database.transactsql.internal.TransactSqlDatabase;

import io.vallarel.directquery.ASqlCompositeDatabaseHolder;

/** TransactSql database holder. */
public class TransactSqlDatabaseHolder extends ASqlCompositeDatabaseHolder {

  /** Configuration of TransactSql database. */
  private final TransactSqlConfiguration configuration;

  /**
   * Constructor.
   *
   * @param configuration configuration of the TransactSql database.
   */
  public TransactSqlDatabaseHolder(final TransactSqlConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  protected ISqlDatabase createEmptyExternalDatabase(final CreationContext context) {
    // The schema comes from a builder with nothing set, so the new database starts with no tables.
    return new TransactSqlDatabase(configuration, SqlDataSchema.builder().build(), context);
  }

  @Override
  public synchronized void stop() {
    // The configuration is closed before super.stop(), and the method is synchronized, so
    // concurrent stop calls cannot interleave these two steps.
    this.configuration.close();
    super.stop();
  }
}
