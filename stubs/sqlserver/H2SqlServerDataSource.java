/*
 * Stand-in for SQL Server, which no machine here has: not part of the product. It is a data source
 * of the SQL Server driver whose connections are those of an H2 database in its MSSQLServer mode
 * (in memory or on this machine), and whose metadata reports the major version of the SQL Server
 * that it stands in for, as the MS SQL connector reads it.
 */
package sqlserver;

import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcDataSource;

/**
 * A {@link SQLServerDataSource} handing its connections on to H2.
 */
public class H2SqlServerDataSource extends SQLServerDataSource {

  private static final long serialVersionUID = 1L;

  /** The major version of the SQL Server stood in for: 2017, the first that the connector supports. */
  private static final int SQL_SERVER_MAJOR_VERSION = 14;

  /** The H2 database. */
  private final JdbcDataSource h2 = new JdbcDataSource();

  /**
   * @param h2Url the URL of an H2 database, such as {@code jdbc:h2:mem:trades;DB_CLOSE_DELAY=-1}; it is
   *        opened in the MSSQLServer mode unless it names a mode
   */
  public H2SqlServerDataSource(final String h2Url) {
    this.h2.setURL(h2Url.toUpperCase().contains(";MODE=") ? h2Url : h2Url + ";MODE=MSSQLServer");
  }

  /**
   * @return a new connection to the H2 database, whose metadata reports {@link #SQL_SERVER_MAJOR_VERSION}
   * @throws IllegalStateException if H2 cannot open it (the driver's exception has no public constructor)
   */
  @Override
  public Connection getConnection() {
    try {
      final Connection connection = this.h2.getConnection();
      final DatabaseMetaData metaData = wrap(DatabaseMetaData.class, connection.getMetaData(), null);
      return wrap(Connection.class, connection, metaData);
    } catch (final SQLException e) {
      throw new IllegalStateException("Cannot connect to " + this.h2.getURL(), e);
    }
  }

  /**
   * Wraps H2's connection, or its metadata when no metadata is given: the given metadata replaces
   * H2's, and the version of SQL Server stood in for replaces H2's version.
   */
  private static <T> T wrap(final Class<T> type, final T target, final DatabaseMetaData metaData) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          if (metaData != null && method.getName().equals("getMetaData")) {
            return metaData;
          }
          if (metaData == null && method.getName().equals("getDatabaseMajorVersion")) {
            return SQL_SERVER_MAJOR_VERSION;
          }
          try {
            return method.invoke(target, args);
          } catch (final InvocationTargetException e) {
            throw e.getCause();
          }
        }));
  }
}
