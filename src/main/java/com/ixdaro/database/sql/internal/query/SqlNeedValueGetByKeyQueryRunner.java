/*
 * Turns a get-by-key lookup into a runner, taking the key either as plain values or as
 * dictionary-encoded ints. withDictionarizedKey decodes each int with the key field's dictionary
 * at the same position, then hands the result to withKey. withKey passes the prepared query and
 * the key to the supplied factory.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedGetByKeyQuery;
import com.selsaren.dic.IWritableDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * First step to run a GetByKeyQuery.
 * Sets the values for the fields of the key.
 *
 */
public class SqlNeedValueGetByKeyQueryRunner implements IGetByKeyQueryBuilder.INeedDictionarizedValues {

  private final SqlPreparedGetByKeyQuery query;
  /**
   * Factory that builds the runner from the query and a key of plain values.
   */
  private final BiFunction<
      GetByKeyQuery,
      List<Object>,
      IGetByKeyQueryBuilder.IGetByKeyQueryRunner>
      getGetByKeyQueryRunner;

  @Override
  public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(List<Object> key) {
    return getGetByKeyQueryRunner.apply(query.getQuery(), key);
  }

  @Override
  public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withDictionarizedKey(int[] key) {
    // Copied into a new list so the padding below leaves the query's own list of dictionaries
    // untouched.
    List<Optional<IWritableDictionary<Object>>> dictionaries =
        new ArrayList<>(query.getKeyFieldDictionaries());
    // A key shorter than the dictionary list gives a negative count, so the empty range pads
    // nothing.
    final int missingDictionaries = key.length - dictionaries.size();
    IntStream.range(0, missingDictionaries).forEach(i -> dictionaries.add(Optional.empty()));
    // Positions without a dictionary keep the raw int. With dictionaries [d0]
    // and key [5, 7], the result is [d0.read(5), 7].
    final List<Object> undictionarizedKey =
        IntStream.range(0, key.length)
            .mapToObj(i -> dictionaries.get(i).map(dict -> dict.read(key[i])).orElse(key[i]))
            .collect(Collectors.toList());
    return withKey(undictionarizedKey);
  }

  protected SqlNeedValueGetByKeyQueryRunner(
      SqlPreparedGetByKeyQuery query,
      BiFunction<GetByKeyQuery, List<Object>, IGetByKeyQueryBuilder.IGetByKeyQueryRunner>
          getGetByKeyQueryRunner) {
    this.query = query;
    this.getGetByKeyQueryRunner = getGetByKeyQueryRunner;
  }
}
