package com.ixdaro.database.mssql.internal.util;

import com.ixdaro.database.transactsql.internal.ITransactSqlDirectQuerySettings;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.database.transactsql.internal.TransactSqlSupportedFeatures;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory of configurations for MsSQL
 *
 */
public class MsSqlConfigurationFactory {

  /**
   * Cannot be instantiated.
   */
  private MsSqlConfigurationFactory() {
  }

  /**
   * Creates a new configuration for MS SQL Server given a data source and a settings object.
   *
   * @param dataSource The data source
   * @param settings The settings
   * @return A {@link TransactSqlConfiguration} instance.
   */
  public static TransactSqlConfiguration create(
      final SQLServerDataSource dataSource,
      final ITransactSqlDirectQuerySettings settings) {
    // Opens a connection just to read the version, so creation fails with a runtime exception if
    // the server cannot be reached.
    final int version = extractMsSqlVersion(dataSource);
    // Major versions below 14 are rejected before any configuration is built.
    if (version < 14) {
      throw new IxdaRoRuntimeException("MS SQL version " + version
          + " not supported, first version supported is SQL Server 2017 (version 14)");
    }

    TransactSqlSupportedFeatures supportedFeatures;
    // Features are set by major version: 14 has neither, 15 adds approximate distinct count, and
    // every version above 15 gets both.
    if (version == 14) {
      // 2017
      supportedFeatures = TransactSqlSupportedFeatures
          .builder()
          .supportsApproxDistinctCount(false)
          .supportsGreatestAndLeast(false)
          .build();
    } else if (version == 15) {
      supportedFeatures = TransactSqlSupportedFeatures
          .builder()
          .supportsApproxDistinctCount(true)
          .supportsGreatestAndLeast(false)
          .build();

    } else {
      supportedFeatures = TransactSqlSupportedFeatures
          .builder()
          .supportsApproxDistinctCount(true)
          .supportsGreatestAndLeast(true)
          .build();
    }
    return new TransactSqlConfiguration(dataSource, "mssql", settings, supportedFeatures);
  }

  /**
   * Extracts the MS SQL Server numeric version from the data source.
   *
   * @param dataSource The {@link SQLServerDataSource}
   * @return The MS SQL Server major version
   */
  private static int extractMsSqlVersion(final SQLServerDataSource dataSource) {
    // Try-with-resources closes the connection after the metadata read, even when that read
    // throws.
    try (final Connection connection = dataSource.getConnection()) {
      return connection.getMetaData().getDatabaseMajorVersion();
    } catch (final SQLException e) {
      // The checked SQLException is wrapped, so create() does not need to declare it.
      throw new IxdaRoRuntimeException("Fail to discover Microsoft SQL Server version", e);
    }
  }

}
