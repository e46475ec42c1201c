package io.vallarel.directquery.mssql;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.mssql.api.MsSqlDirectQuerySettings;
import com.ixdaro.database.sql.internal.jdbc.ExternalFieldDescriptor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.transactsql.internal.LazyConnectionPool;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.database.transactsql.internal.TransactSqlDatabase;
import com.ixdaro.database.transactsql.internal.TransactSqlDiscoverer;
import com.ixdaro.database.transactsql.internal.TransactSqlSupportedFeatures;
import com.ixdaro.database.transactsql.private_.TransactSqlExternalColumn;
import com.ixdaro.lic.impl.LicenseRuntimeException;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import io.vallarel.Session;
import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.api.impl.EnterpriseOnlyFeatureException;

import java.sql.JDBCType;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Starts the MS SQL connector as the host program does. No licence enables DirectQuery here: the set-up
 * of the plug-in for a session is refused, and so is the creation of the database of a connection.
 */
public class MsSqlPluginStartTest {

  /** The setting giving the URL of the database, which is on this machine. */
  private static final String URL_SETTING = "directquery.mssql.url";

  @Test
  public void testStartIsRefusedWithoutLicence() {
    MsSqlPlugin.init();
    assertTrue(ExternalDatabaseApiFactoryRegistry.containsKey(MsSqlDatabaseApi.MS_SQL_KEY));
    assertThrows(EnterpriseOnlyFeatureException.class, () -> MsSqlPlugin.INSTANCE.setup(new Session()));

    // The connection, as MsSqlDatabaseApi describes it.
    final SQLServerDataSource dataSource = new SQLServerDataSource();
    dataSource.setURL(System.getProperty(URL_SETTING, "jdbc:sqlserver://localhost:1433;encrypt=false"));
    final TransactSqlConfiguration configuration = LazyConnectionPool.create(() -> new TransactSqlConfiguration(
        dataSource, "mssql", MsSqlDirectQuerySettings.createSettingsFromLegacy(),
        TransactSqlSupportedFeatures.builder().build()));

    // An external table, described as the discoverer reads it.
    final ExternalFieldDescriptor desk = new ExternalFieldDescriptor(JDBCType.NVARCHAR, "nvarchar", 50, 0, true);
    final SqlDataTable trades = SqlDataTable.builder()
        .name("trades")
        .fields(List.<ISqlFieldDescription>of(SingleColumnFieldDescription.builder()
            .tableName("trades")
            .name("desk")
            .externalColumn(new TransactSqlExternalColumn("DESK", desk))
            .type(TransactSqlDiscoverer.matchTypeFromDescription(desk))
            .hasDictionary(true)
            .build()))
        .externalTable(new NamedExternalTable("\"db\".\"dbo\".\"trades\"", "db", "dbo", "trades"))
        .build();
    final SqlDataSchema schema = SqlDataSchema.builder().tables(List.of(trades)).build();

    try (configuration) {
      assertThrows(LicenseRuntimeException.class,
          () -> new TransactSqlDatabase(configuration, schema, CreationContext.builder().build()));
    }
  }
}
