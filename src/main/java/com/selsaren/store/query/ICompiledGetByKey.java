package com.selsaren.store.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordReader;

import java.util.Map;

/**
 * A compiled getByKey query dealing with only one table.<br>
 * The compiled query can be run on any type of data objects (AObjects, Map<String,Object>, Object[]
 * or getDictionarizedbyKey).<br>
 * Compared to the non-compiled version of the query, {@link IGetByKeyQuery}, this query implies
 * that the names of the fields which are result of the query and the names of the key fields remain
 * the same during its all lifecycle. It also implies that the stores involved in the query and the
 * order of the key fields remain the same.
 * <p>
 * Therefore, the PreparedGetByKeyQuery can be reused efficiently several times instead of using
 * three equivalent {@link IStoreQueryRunner#getByKey getByKey} methods on the {@link IQueryRunner}.
 * This makes this class the most efficient and powerful way to make "getByKey" queries.
 *
 */
public interface ICompiledGetByKey extends IPreparedGetByKeyQuery {

  /**
   * Use the prepared query with the following values of the key.
   *
   * @param values the key fields all together in a single array following dictionarization.
   * @return reader on the result record in the Store of the array from the listed field names
   */
  IRecordReader runInTransactionWithDictionarizedKey(int[] values);

  /**
   * @param values the values following dictionarization of the key to lookup on.
   * @param throwExceptionIfNoMatch throws a {@link RuntimeException} if no data can be found using
   *     the key
   *
   * @return reader on the result record in the Store of the array from the listed field names
   */
  IRecordReader runInTransactionWithDictionarizedKey(int[] values, boolean throwExceptionIfNoMatch);

  /**
   * Looks up the record whose key fields equal the given values. The values are given in the
   * key-field order fixed when this query was compiled. They are plain values, unlike the int
   * arrays taken by runInTransactionWithDictionarizedKey.
   */
  IRecordReader runInTransaction(Object[] values);

  /**
   * Same lookup as the one-argument form. When throwExceptionIfNoMatch is true, a key with no
   * matching record raises a RuntimeException, as documented for the dictionarized variant.
   */
  IRecordReader runInTransaction(Object[] values, boolean throwExceptionIfNoMatch);

  /**
   * Use the prepared query with the value of the keys. Each map contains the Key field names and
   * corresponding values of the query.
   *
   * @param values the Map containing the key for the query.
   * @return reader on the result record in the Store of the array from the listed field names
   */
  IRecordReader runInTransaction(Map<String, Object> values);

  /**
   * @param version the specific version of the datastore to perform the query on
   * @param dictionarizedValues the dictionarized values of the key
   * @return reader on the result record in the Store of the array from the listed field names
   */
  IRecordReader runInVersionWithDictionarizedKey(IDatastoreVersion version, int... dictionarizedValues);

  /**
   * @param version the specific version of the datastore to perform the query on
   * @param values the values of the key
   * @return reader on the result record in the Store of the array from the listed field names
   */
  IRecordReader runInVersion(IDatastoreVersion version, Object... values);

  /**
   * Runs in version but the "Key" field names can changed to match running in transaction. It means
   * that you can use the same map as an object DTO is a transaction then use a map dedicated for a
   * version query in order to get access to the version.
   *
   * @param version the specific version of the datastore to perform the query on
   * @param values the Map containing the key fields following dictionarization as Key and
   *     dictionarizedObjects as value.
   * @return reader on the result record in the Store of the array from the listed field names
   */
  IRecordReader runInVersion(IDatastoreVersion version, Map<String, Object> values);

  /** @return the query which was used to create this compiled get by key query */
  GetByKeyQuery getOriginatingQuery();
}
