/*
 * Turns a lookup of one row by key into a unified query by pairing each key field name with the
 * key value at the same position. The field names come either from the caller or, through
 * buildFromVersion, from the query's base table in a database version. The constructor checks the
 * two list lengths before storing them, and toUnifiedApiQuery relies on the lists lining up.
 */
package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.query.QueryUtil;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.selsaren.condition.impl.BaseConditions;

import java.util.List;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * {@link IRunnableQuery} wrapping a {@link GetByKeyQuery} and the key to look up.
 */
@EqualsAndHashCode
@ToString
@Getter
public class GetByKeyRunnableQuery implements IRunnableQuery {

  private final GetByKeyQuery query;
  private final List<String> keyFieldNames;
  private final List<Object> key;

  public GetByKeyRunnableQuery(GetByKeyQuery query, List<String> keyFieldNames, List<Object> key) {
    this.query = query;
    // Compares the key length with the number of key fields before the lists are stored, because
    // toUnifiedApiQuery pairs the two lists by index.
    QueryUtil.ensureKeyIsOfRightSize(key.size(), keyFieldNames.size());
    this.keyFieldNames = keyFieldNames;
    this.key = key;
  }

  public static GetByKeyRunnableQuery buildFromVersion(
      IDatabaseVersion version, GetByKeyQuery query, List<Object> key) {
    return new GetByKeyRunnableQuery(
        query,
        version
            .getEntityResolver()
            .getTable(query.getBaseTable())
            .getKeyFieldNames(),
        key);
  }

  @Override
  public UnifiedApiQuery toUnifiedApiQuery() {
    // Builds one equality per key position and ANDs them, so key fields [id, date] with key [7, x]
    // give and(id = 7, date = x). No parameter map or timeout is passed on.
    final IConstantCondition getByKeyCondition =
        BaseConditions.and(
            IntStream.range(0, keyFieldNames.size())
                .mapToObj(
                    i ->
                        BaseConditions.equal(
                            FieldPath.of(keyFieldNames.get(i)), key.get(i)))
                .toArray(IConstantCondition[]::new));
    return UnifiedApiQuery.from(query, getByKeyCondition);
  }

  @Override
  public String describe() {
    return getClass().getSimpleName()
        + "(query="
        + query.describe()
        + ", keyFieldNames="
        + keyFieldNames
        + ", key="
        + key
        + ")";
  }
}
