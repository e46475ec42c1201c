package io.vallarel.directquery.mssql;

import com.ixdaro.database.mssql.api.MsSqlDirectQuerySettings;
import com.ixdaro.database.mssql.internal.util.MsSqlConfigurationFactory;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import io.vallarel.DataManager;
import io.vallarel.directquery.transactsql.TransactSqlManager;

/** Class for managing the connection to a MS SQL database. */
public class MsSqlManager extends TransactSqlManager {

  /**
   * Constructor.
   *
   * @param dataManager the data manager holding the native data stores.
   */
  public MsSqlManager(final DataManager dataManager) {
    // The data manager is passed through to the Transact-SQL base manager.
    super(dataManager);
  }

  /**
   * Initialize the connection to the remote SQL database.
   *
   * @param ds datasource to the remote SQL database.
   * @param settings connection settings
   */
  public void connect(
      final SQLServerDataSource ds, final MsSqlDirectQuerySettings settings) {
    // The data source and settings are turned into a Transact-SQL configuration, which the base
    // class then uses as its connection.
    TransactSqlConfiguration sqlConfiguration = MsSqlConfigurationFactory.create(ds, settings);
    super.setConnection(sqlConfiguration);
  }
}
