package com.ixdaro.database.commons.internal;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.commons.internal.query.QueryBuilderUtils;
import com.ixdaro.lic.impl.IxdaRoLicense;
import com.ixdaro.lic.impl.LicenseRuntimeException;
import com.ixdaro.lic.impl.Licensing;

/** Utilities shared by the databases. */
public final class DatabaseUtils {

  private DatabaseUtils() {}

  /**
   * Checks that the installed license allows querying external databases.
   *
   * @throws LicenseRuntimeException if the license is not valid or does not enable DirectQuery
   */
  public static void checkDirectQueryLicense() {
    if (!Licensing.checkLicense()) {
      throw new LicenseRuntimeException("Check that your license is correctly installed.");
    }
    final IxdaRoLicense license = Licensing.getLicense();
    if (!license.getDirectQueryEnabled()) {
      throw new LicenseRuntimeException(
          "Check that your license enables the 'DirectQuery' component, needed to query an external database.");
    }
  }

  /**
   * Checks that the base table of a distinct query exists, and that its fields are reachable from
   * it.
   *
   * @param query the query
   * @param entityResolver the resolver of the schema of the database
   * @throws RuntimeException if the table or a field cannot be resolved
   */
  public static void checkQuery(final DistinctQuery query, final IDatabaseSchemaEntityResolver entityResolver) {
    entityResolver.getTable(query.getBaseTable());
    QueryBuilderUtils.validateFields(entityResolver, query.getBaseTable(), query.getFields());
  }
}
