/*
 * Connects TransactSQL to the generic SQL database manager. The base class calls back here to
 * build a holder for a configuration, to discover one table's schema and to list the available
 * tables, each through a discoverer tied to the manager's current configuration.
 */
package io.vallarel.directquery.transactsql;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.database.transactsql.internal.TransactSqlDiscoverer;

import io.vallarel.DataManager;
import io.vallarel.directquery.ASqlCompositeDatabaseHolder;
import io.vallarel.directquery.sql.ASqlDatabaseManager;

import java.util.List;
import java.util.Map;

/** TransactSql database manager. */
public class TransactSqlManager extends ASqlDatabaseManager<TransactSqlConfiguration> {

  /**
   * Constructor.
   *
   * @param dataManager data manager where the database will be added
   */
  public TransactSqlManager(final DataManager dataManager) {
    super(dataManager);
  }

  @Override
  protected ASqlCompositeDatabaseHolder createDatabaseHolder(final TransactSqlConfiguration config) {
    return new TransactSqlDatabaseHolder(config);
  }

  @Override
  protected SqlDataTable discover(final SqlTableId tableId) {
    // A new discoverer is built on every call from config(), so it uses whatever configuration the
    // manager holds at that moment.
    return new TransactSqlDiscoverer(this.config()).fromTableId(tableId);
  }

  @Override
  public Map<String, Map<String, List<String>>> listTables() {
    // The base-class helper turns the discoverer's raw listing into nested maps of names.
    return ASqlDatabaseManager.toTableNames(TransactSqlDiscoverer.listTables(config()));
  }
}
