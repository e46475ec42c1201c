package com.selsaren.store.query;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;

import java.util.Arrays;
import java.util.List;

/**
 * Specific can to both allow query runner concurrency and trasnaction queries.
 */
@DeprecatedApi(forRemoval = "6.1.0")
public interface ITransactionQueryRunner extends IQueryRunner {

  /**
   * Create a reusable getByKey query.
   *
   * @see ICompiledGetByKey
   * @see #createGetByKeyQuery(String, List)
   * @param baseStore the base store where the query is performed
   * @param selectedFields names/paths of the fields of the records
   * @return the {@link ICompiledGetByKey} object representing the query
   */
  default ICompiledGetByKey createGetByKeyQuery(String baseStore, String... selectedFields) {
    // Varargs paths are wrapped by Arrays.asList and converted to AliasedField, so only the list
    // overload needs implementing. A null array makes Arrays.asList throw NullPointerException.
    return createGetByKeyQuery(baseStore, DeprecatedDatabaseApi.convert(Arrays.asList(selectedFields)));
  }

  /**
   * Create a reusable getByKey query.
   *
   * @see ICompiledGetByKey
   * @see #createGetByKeyQuery(String, String...)
   * @param baseStore the base store where the query is performed
   * @param selectedFields names/paths of the fields of the records
   * @return the {@link ICompiledGetByKey} object representing the query
   */
  ICompiledGetByKey createGetByKeyQuery(String baseStore, List<AliasedField> selectedFields);

}
