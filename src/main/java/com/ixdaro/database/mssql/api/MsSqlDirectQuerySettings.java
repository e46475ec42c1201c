package com.ixdaro.database.mssql.api;

import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.transactsql.internal.ITransactSqlDirectQuerySettings;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * The settings of a Microsoft SQL Server database.
 */
@Value
@Builder(toBuilder = true)
@Accessors(fluent = true)
public class MsSqlDirectQuerySettings implements ITransactSqlDirectQuerySettings {

  /** The time a query may run for, used before the settings could be configured. */
  public static final Duration LEGACY_QUERY_TIMEOUT =
      DatabaseQueryUtil.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT;
  /**
   * The maximum number of sub-queries of a multi-step query when the property {@link
   * IxdaRoProperty#DIRECT_QUERY_SUB_QUERY_LIMIT}, which set it before it could be configured, is not
   * set.
   */
  public static final int LEGACY_MAX_SUB_QUERIES = 100;
  /** The delimiter between the prefix and the index of the columns of an emulated vector. */
  public static final String LEGACY_VECTOR_DELIMITER = "_";
  /** The minimum number of columns of an emulated vector. */
  public static final int LEGACY_VECTOR_THRESHOLD = 2;

  /** The time a query on the database may run for. */
  Duration externalDatabaseQueryTimeout;
  /** The maximum number of sub-queries a multi-step query may be split into. */
  int maxSubQueriesAllowedInMultiStepsQuery;
  /** What is done when a get-by-key query is run. */
  GetByKeyBehavior getByKeyBehavior;
  /** Whether the columns forming a vector are found automatically. */
  boolean useAutoVectorizer;
  /** The delimiter between the prefix and the index in the names of the columns of a vector. */
  String autoVectorizerDelimiter;
  /** The minimum number of columns forming a vector. */
  int minThresholdForAutoVectorizer;

  /**
   * Gives the settings that applied before the settings of a database could be configured: get-by-key
   * queries are run, the sub-queries are limited by the property {@link
   * IxdaRoProperty#DIRECT_QUERY_SUB_QUERY_LIMIT}, and vectors are not searched for automatically.
   *
   * @return the settings
   */
  public static MsSqlDirectQuerySettings createSettingsFromLegacy() {
    return MsSqlDirectQuerySettings.builder()
        .externalDatabaseQueryTimeout(LEGACY_QUERY_TIMEOUT)
        .maxSubQueriesAllowedInMultiStepsQuery(
            PropertyRegistry.getInteger(IxdaRoProperty.DIRECT_QUERY_SUB_QUERY_LIMIT, LEGACY_MAX_SUB_QUERIES))
        .getByKeyBehavior(GetByKeyBehavior.ALLOW)
        .useAutoVectorizer(false)
        .autoVectorizerDelimiter(LEGACY_VECTOR_DELIMITER)
        .minThresholdForAutoVectorizer(LEGACY_VECTOR_THRESHOLD)
        .build();
  }
}
