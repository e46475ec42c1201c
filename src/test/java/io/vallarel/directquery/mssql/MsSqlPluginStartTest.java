package io.vallarel.directquery.mssql;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.transactsql.internal.LazyConnectionPool;
import com.ixdaro.database.transactsql.internal.TransactSqlDatabase;
import com.ixdaro.lic.impl.LicenseRuntimeException;

import io.vallarel.DataManager;
import io.vallarel.Session;
import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.api.impl.EnterpriseOnlyFeatureException;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import sqlserver.H2SqlServerDataSource;

/**
 * Starts the MS SQL connector as the host program does, on the stand-in for SQL Server. No licence
 * enables DirectQuery here: the set-up of the plug-in for a session is refused, and so is the
 * creation of the database of the connection.
 */
public class MsSqlPluginStartTest {

  @Test
  public void testStartIsRefusedWithoutLicence() {
    MsSqlPlugin.init();
    assertTrue(ExternalDatabaseApiFactoryRegistry.containsKey(MsSqlDatabaseApi.MS_SQL_KEY));
    assertThrows(EnterpriseOnlyFeatureException.class, () -> MsSqlPlugin.INSTANCE.setup(new Session()));

    // The connection reads the version of the server, then the host creates the database of the
    // session, which the licence check refuses. The pool left open opens no connection.
    final MsSqlDatabaseApi api = new MsSqlDatabaseApi(new DataManager());
    final LicenseRuntimeException refusal = LazyConnectionPool.create(() -> assertThrows(LicenseRuntimeException.class,
        () -> api.connectToDatabase(new H2SqlServerDataSource("jdbc:h2:mem:start"), Map.of())));
    assertTrue(Arrays.stream(refusal.getStackTrace())
        .anyMatch(element -> element.getClassName().equals(TransactSqlDatabase.class.getName())));
  }
}
