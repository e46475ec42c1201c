package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.store.record.IRecordReader;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Builder of a {@link GetByKeyQuery}, step by step.
 *
 * @param <R> the type of the builder returned once the fields are set
 */
public interface IGetByKeyQueryBuilder<R> {

  /**
   * Sets the base table to read from.
   *
   * @param tableName the base table name
   * @return the builder
   */
  IGetByKeyQueryBuilderWithTable<R> forTable(String tableName);

  /**
   * Step setting the selected fields.
   *
   * @param <R> the type of the returned builder
   */
  interface IGetByKeyQueryBuilderWithTable<R> {

    /**
     * Selects the given fields of the base table, returned under their aliases.
     *
     * @param fields the selected fields
     * @return the builder
     */
    R withAliasedFields(List<AliasedField> fields);

    /**
     * Same as {@link #withAliasedFields(List)}.
     *
     * @param fields the selected fields
     * @return the builder
     */
    default R withAliasedFields(final AliasedField... fields) {
      return withAliasedFields(Arrays.asList(fields));
    }

    /**
     * Selects the given fields, with aliases made from their positions.
     *
     * @param fields the selected fields
     * @return the builder
     */
    R withFields(List<FieldPath> fields);

    /**
     * Same as {@link #withFields(List)}.
     *
     * @param fields the selected fields
     * @return the builder
     */
    default R withFields(final FieldPath... fields) {
      return withFields(Arrays.asList(fields));
    }

    /**
     * Selects all the fields of the base table, under their own names.
     *
     * @return the builder
     */
    R selectingAllTableFields();
  }

  /** Last step, where the options can be set before the query is compiled. */
  interface IGetByKeyCompiler {

    /**
     * Sets the tags of the query.
     *
     * @param queryTags the tags of the query
     * @return the builder
     */
    IGetByKeyCompiler withQueryTags(Map<String, String> queryTags);

    /**
     * Compiles the query that was built.
     *
     * @return the query, prepared for execution
     */
    IPreparedGetByKeyQuery compile();

    /**
     * Returns the built query.
     *
     * @return the query
     */
    GetByKeyQuery toQuery();
  }

  /** Step giving the values of the key fields of the read row. */
  interface INeedDictionarizedValues {

    /**
     * Reads the row whose key fields have the given values.
     *
     * @param key the values of the key fields, in the order of the key
     * @return the runner
     */
    IGetByKeyQueryRunner withKey(List<Object> key);

    /**
     * Same as {@link #withKey(List)}.
     *
     * @param key the values of the key fields, in the order of the key
     * @return the runner
     */
    default IGetByKeyQueryRunner withKey(final Object... key) {
      return withKey(Arrays.asList(key));
    }

    /**
     * Reads the row whose key fields have the values at the given dictionary positions.
     *
     * @param key the dictionary positions of the values of the key fields
     * @return the runner
     */
    IGetByKeyQueryRunner withDictionarizedKey(int[] key);
  }

  /** Get-by-key query ready to be run. */
  interface IGetByKeyQueryRunner {

    /**
     * Runs the query.
     *
     * @return the read row, or null if no row has the key
     */
    IRecordReader run();
  }
}
