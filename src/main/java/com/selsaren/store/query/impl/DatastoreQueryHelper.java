package com.selsaren.store.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.Types;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.query.ICompiledGetByKey;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.InvalidQueryException;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.record.IKeyRecordFormat;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.ref.IReferenceMetadata;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IParser;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class DatastoreQueryHelper {

  /**
   * Static helpers only, so instances are never created.
   */
  private DatastoreQueryHelper() {
    // hidden
  }

  /**
   * Select values from the store at given lookup key.
   *
   * @param datastoreVersion the {@link IDatastoreVersion} on which to execute.
   * @param selectedFields   the array ofields to respond with.
   * @param storeName        the store to look into.
   * @param key              the {@link Object} array representing the lookup key.
   *
   * @return an {@link IRecordReader} with the selected values.
   * @throws UnsupportedOperationException thrown when a selected field is auto generated.
   */
  public static final IRecordReader getByKey(
      IDatastoreVersion datastoreVersion,
      String storeName,
      Object[] key,
      String... selectedFields)
      throws UnsupportedOperationException {
    // Wraps the varargs as a fixed-size list view and hands off to the list overload.
    return getByKey(datastoreVersion, storeName, key, Arrays.asList(selectedFields));
  }

  /**
   * Select values from the store at given lookup key.
   *
   * @param datastoreVersion the {@link IDatastoreVersion} on which to execute.
   * @param selectedFields   the list of fields to respond with.
   * @param storeName        the store to look into.
   * @param key              the {@link Object} array representing the lookup key.
   *
   * @return an {@link IRecordReader} with the selected values.
   * @throws UnsupportedOperationException thrown when a selected field is auto generated.
   */
  public static final IRecordReader getByKey(
      IDatastoreVersion datastoreVersion,
      String storeName,
      Object[] key,
      List<String> selectedFields)
      throws UnsupportedOperationException {
    // The get-by-key query is compiled again on every call and then run against the same version
    // it was compiled from.
    ICompiledGetByKey query = createGetByKeyQuery(datastoreVersion, storeName, selectedFields);

    return query.runInVersion(datastoreVersion, key);
  }


  /**
   * Runs a getByKey query in a datastore version with the provided attributes.
   *
   * @param datastoreVersion the {@link IDatastoreVersion} on which to execute.
   * @param storeName        the store to look into.
   * @param selectedFields   the list of fields to respond with.
   * @param key              the {@link Object} array representing the lookup key.
   * @return an {@link IRecordReader} with the selected values.
   * @throws UnsupportedOperationException thrown when a selected field is auto generated.
   */
  public static IRecordReader getByKey(IDatastoreVersion datastoreVersion, String storeName,
      List<AliasedField> selectedFields, Object[] key) throws UnsupportedOperationException {
    // Compiles against the query metadata of the version's own schema, so field names resolve the
    // way that version sees them.
    var schemaMetadata = datastoreVersion.getSchema().getQueryMetadata();
    ICompiledGetByKey query = createGetByKeyQuery(schemaMetadata, storeName, selectedFields);
    return query.runInVersion(datastoreVersion, key);
  }


  /**
   * Select values from the store at key extracted from given map.
   *
   * @param datastoreVersion the {@link IDatastoreVersion} on which to execute.
   * @param selectedFields   the array of fields to respond with.
   * @param storeName        the store to look into.
   * @param key              the {@link Map} key/value map used to build lookup key.
   *
   * @return an {@link IRecordReader} with the selected values.
   * @throws IllegalArgumentException      thrown when key map does not match store key.
   * @throws UnsupportedOperationException thrown when a selected field is auto generated.
   */
  public static final IRecordReader getByKey(
      IDatastoreVersion datastoreVersion,
      String storeName,
      Map<String, Object> key,
      List<String> selectedFields)
      throws IllegalArgumentException, UnsupportedOperationException {
    IStoreFormat storeFormat =
        datastoreVersion
            .getSchema()
            .getStore(storeName)
            .getMetadata()
            .getStoreFormat();

    // A store without a format is reported with the standard unknown-store message, which lists
    // what the schema holds.
    if (storeFormat == null) {
      throw new IllegalArgumentException(
          SchemaHelper.unknownStoreMessage(
              datastoreVersion.getSchema().getMetadata(), storeName));
    }
    int keySize = storeFormat.getKeyFields().length;

    // Only the entry count is checked here. The names are not, so a map with the right size but a
    // misspelled field still passes.
    if (keySize != key.size()) {
      throw new IllegalArgumentException(
          "key size (" + key.size() +
              ") is not equal to number of key fields in store (" +
              storeFormat.getKeyFields().length + ").");
    }

    // The array follows the store's key-field order, not the map's iteration order. With key
    // fields "id" then "date", keyArray is {map.get("id"), map.get("date")}.
    Object[] keyArray = new Object[keySize];
    IKeyRecordFormat keyFormat = storeFormat.getKeyRecordFormat();
    int[] keyFieldsIdx = storeFormat.getKeyFields();
        for (int i = 0; i < keySize; i++) {
      // A key field name that is absent from the map leaves null in that slot.
      keyArray[i] = key.get(keyFormat.getFieldName(keyFieldsIdx[i]));
    }

    return getByKey(datastoreVersion, storeName, keyArray, selectedFields);
  }

  /**
   * Select values from the store at key extracted from given map. This API does not ensure
   * that all key fields are provided in the given map.
   *
   * @param datastoreVersion the {@link IDatastoreVersion} on which to execute.
   * @param selectedFields   the array of fields to respond with.
   * @param storeName        the store to look into.
   * @param key              the {@link Map} key/value map used to build lookup key.
   *
   * @return an {@link IRecordReader} with the selected values.
   * @throws IllegalArgumentException      thrown when key map does not match store key.
   * @throws UnsupportedOperationException thrown when a selected field is auto generated.
   */
  public static final IRecordReader getByKey(IDatastoreVersion datastoreVersion, String storeName,
      Map<String, Object> key, String... selectedFields)
      throws IllegalArgumentException, UnsupportedOperationException {
    return getByKey(datastoreVersion, storeName, key, Arrays.asList(selectedFields));
  }

  /**
   * Parses a String of an operand according to the parser linked to the store field containing the
   * operand.
   *
   * @param schema    the {@link IDatastoreSchemaVersion} on which to execute.
   * @param baseStore the root table of the hierarchy.
   * @param path      the path to the field that uses a parser for its operand contained within the
   *                  root store's hierarchy.
   * @param operand   a String operand related to the field and store contained in the path and that
   *                  is to
   *                  be parsed.
   *
   * @return an Object (assuming a valid parser is set for the field).
   */
  public static Object parseStrOperand(
      IDatastoreSchemaVersion schema,
      String baseStore,
      String path,
      String operand) {
    var metadata = schema.getQueryMetadata().getMetadata();
    // The path is resolved from the base store, so the parser comes from the store that actually
    // owns the field, which may be reached through references.
    ReachableField field = DeprecatedDatabaseApi.createReachableFieldFrom(baseStore, path);
    var resolvedField = SchemaHelper.resolve(metadata, field);
    var store = metadata.getStoreMetadata(resolvedField.getStore());
    // The parser plugin is looked up by the plain field name in the resolved store, not by the
    // full path.
    String parserKey = store.getParserPlugins().get(field.getFieldName());
    IParser<?> parser = Registry.getPluginValue(IParser.class, parserKey);
    return parser.parse(operand);
  }

  /**
   * Returns a {@link List} of all fields from stores accessible through the references from {@code
   * baseStore} expressed as Strings according to their paths.
   *
   * @param schema        the graph of stores and references on which to execute.
   * @param baseStore     the root table of the hierarchy.
   *
   * @return the {@link List} of {@link String} paths of all fields within the hierarchy starting
   *     from the base table.
   */
  public static List<String> getAllFields(
      IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> schema,
      String baseStore) {
    List<String> result = new LinkedList<>();
    // The empty prefix makes base-store fields appear under their bare names.
    addAllFieldsRec(schema, baseStore, "", result);
    return result;
  }

  /**
   * Depth-first walk. A store's own fields come before those of the stores it references, in
   * record-format order, and the LinkedList keeps that order.
   */
  protected static void addAllFieldsRec(
      IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> schema,
      String storeName,
      String fieldPrefix,
      List<String> target) {
    IRecordFormat recordFormat =
        schema.get(storeName).getStoreFormat().getRecordFormat();

    int fieldCount = recordFormat.getFieldCount();
    for (int i = 0; i < fieldCount; ++i) {
      target.add(fieldPrefix + recordFormat.getFieldName(i));
    }

    // Each reference is followed separately. A store reached by two references appears twice, once
    // under each reference prefix.
    for (Map.Entry<String, Collection<IReferenceMetadata>> e : schema.getEdgesFrom(storeName)
        .entrySet()) {
      String targetStoreName = e.getKey();
      for (IReferenceMetadata refName : e.getValue()) {
        // A field "name" reached through reference "toProduct" is listed as "toProduct", then
        // PATH_SEPARATOR, then "name". Prefixes build up at each hop.
        String newFieldPrefix = fieldPrefix + refName.getName() + IQuery.PATH_SEPARATOR;
        addAllFieldsRec(schema, targetStoreName, newFieldPrefix, target);
      }
    }
  }

  /**
   * Returns a {@link Map} of all fields from stores accessible through the references from {@code
   * baseStore} expressed as Strings according to their paths and their associated types.
   *
   * @param schema        the graph of stores and references on which to execute.
   * @param baseStore     the root table of the hierarchy.
   *
   * @return the {@link Map} of {@link String} paths of all fields within the hierarchy starting
   *     from the base table and their types.
   */
  public static Map<String, String> getAllFieldsAndTypes(
      IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> schema,
      String baseStore) {
    // A HashMap, so the result keeps no field order, unlike getAllFields.
    Map<String, String> result = new HashMap<>();
    addAllFieldsAndTypesRec(schema, baseStore, "", result);
    return result;
  }

  /**
   * Fills a {@link Map} with all fields from stores accessible through the references from {@code
   * storeName} expressed as Strings according to their paths and their associated types.
   *
   * @param schema      the graph of stores and references on which to execute.
   * @param storeName   the table from which to start.
   * @param fieldPrefix a {@link String} that is prepended to the path describe by a reference's
   *                    name and
   *                    that must be followed by the field name so as to be contained within an
   *                    existing field's path.
   * @param target      a {@link Map} containing String paths of all fields within the hierarchy
   *                    starting from the base table describing it along with information such as
   *                    the
   *                    field's type.
   */
  @SuppressWarnings({"PMD.PrematureDeclaration", "PMD.ExcessiveMethodLength"})
  protected static void addAllFieldsAndTypesRec(
      IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> schema,
      String storeName,
      String fieldPrefix,
      Map<String, String> target) {
    // Same traversal as addAllFieldsRec, but it records a type string for each path. A repeated
    // path overwrites the earlier entry.
    IRecordFormat recordFormat =
        schema.get(storeName).getStoreFormat().getRecordFormat();

    int fieldCount = recordFormat.getFieldCount();
    for (int i = 0; i < fieldCount; ++i) {
      String dataType;
      // A field's content class, when it has one, takes precedence over the generic type string.
      if (recordFormat.getContentClass(i) != null) {
        dataType = recordFormat.getContentClass(i).getSimpleName();
      } else {
        dataType = Types.getTypeString(recordFormat.getType(i));
      }
      target.put(fieldPrefix + recordFormat.getFieldName(i), dataType);
    }

    for (Map.Entry<String, Collection<IReferenceMetadata>> e : schema.getEdgesFrom(storeName)
        .entrySet()) {
      String targetStoreName = e.getKey();
      for (IReferenceMetadata refName : e.getValue()) {
        String newFieldPrefix = fieldPrefix + refName.getName() + IQuery.PATH_SEPARATOR;
        addAllFieldsAndTypesRec(
            schema,
            targetStoreName,
            newFieldPrefix,
            target);
      }
    }
  }

  /**
   * Run a distinct query on a field returning all distinct values.
   *
   * @param datastoreVersion the version on which to execute.
   * @param storeName        the name of the store on which to query the field values.
   * @param fieldName        the name of the field for which to return distinct values.
   *
   * @return a set containing every distinct value of the field.
   * @throws IllegalArgumentException thrown when the requested field does not exist in the store
   *                                  (via its storeName).
   */
  public static Set<Object> selectDistinct(
      IDatastoreVersion datastoreVersion,
      String storeName,
      String fieldName)
      throws IllegalArgumentException, InvalidQueryException {
    // With no condition, every record of the store counts.
    return selectDistinct(datastoreVersion,
        storeName,
        fieldName,
        BaseConditions.TRUE);
  }

  /**
   * Run a distinct query on a field returning all distinct values that meet the condition.
   *
   * @param datastoreVersion the version on which to execute.
   * @param storeName        the name of the store on which to query the field values.
   * @param fieldName        the name of the field for which to return distinct values.
   * @param condition        the condition to filter the query on.
   *
   * @return a set containing every distinct value of the field.
   * @throws IllegalArgumentException thrown when the requested field does not exist in the store
   *                                  (via its storeName).
   */
  public static Set<Object> selectDistinct(
      IDatastoreVersion datastoreVersion,
      String storeName,
      String fieldName,
      ICondition condition)
      throws IllegalArgumentException, InvalidQueryException {
    // The cursor is closed by try-with-resources, both on return and when the stream throws.
    try (ICursor cursor = datastoreVersion.getQueryRunner()
        .distinctQuery(
            DistinctQuery.builder()
                .baseTable(storeName)
                .fields(List.of(AliasedField.fromFieldName(fieldName)))
                .condition(
                    Objects.requireNonNullElse(condition, BaseConditions.TRUE)
                )
                .build()
        )
        .withTimeout(Duration.ofHours(1))
        .run()) {
      // Values are read by field name and the set is unmodifiable, so callers cannot add to it.
      return StreamSupport.stream(cursor.spliterator(), false)
          .map(r -> r.read(fieldName))
          .collect(Collectors.toUnmodifiableSet());
    } catch (TimeoutException e) {
      throw new IxdaRoRuntimeException("Timeout executing distinct query " + e);
    }
  }

  /**
   * Return value exists in queried field in a store.
   *
   * @param datastoreVersion the version on which to execute.
   * @param storeName        the name of the store on which to query the field values.
   * @param fieldName        the name of the field to get the value from.
   * @param value            value that will be looked for in the queried field.
   *
   * @return boolean indicating the existence of a queried value or not in a store.
   * @throws IllegalArgumentException thrown when the requested field does not exist in the store
   *                                  (via its storeName).
   */
  public static boolean exist(
      IDatastoreVersion datastoreVersion,
      String storeName,
      String fieldName,
      Object value) throws NullPointerException,
      IllegalArgumentException, InvalidQueryException {

    // Limiting to one result stops the query at the first match; only existence matters, not the
    // count.
    try (ICursor result = datastoreVersion.getDatastoreQueryRunner()
        .forStore(storeName)
        .withCondition(BaseConditions.equal(
            FieldPath.of(fieldName),
            value
        ))
        .withResultsLimit(1)
        .selecting(fieldName)
        .run()) {
      // The queried value exists if the cursor holds at least one record.
      return result.next();
    }
  }


  /**
   * {@link IPartitionedResultAcceptor} that builds a {@link ICursor} with the partitioned results.
   */
  public static class CursorCreator implements IPartitionedResultAcceptor {

    /**
     * The executed query
     */
    protected final ICompiledQuery query;

    /**
     * Storage for the partitioned results in the order of partition IDs.
     */
    protected final SortedMap<Integer, ICursor> toMerge;

    /**
     * Merged cursor
     */
    protected ICursor cursor;

    private final boolean dictionarizedValues;

    protected Throwable ex;

    public CursorCreator(ICompiledQuery query, boolean dictionarizedValues) {
      this.query = query;
      // TreeMap keeps the results ordered by partition ID, so the merge order does not depend on
      // the order in which partitions finish.
      this.toMerge = new TreeMap<>();
      this.dictionarizedValues = dictionarizedValues;
    }

    @Override
    public void onResult(int partitionId, final ICursor partitionResult) {
      // Partitions with nothing to return must hand in an EmptyResultCursor; a null cursor is
      // refused here, before it ever reaches MergeCursor.
      Objects.requireNonNull(partitionResult,
          MergeCursor.class.getSimpleName()
              + " does not handle null sub cursors, use "
              + EmptyResultCursor.class.getName()
              + " instead."
      );
      // Partition results can arrive concurrently, and TreeMap is not thread-safe.
      synchronized (this.toMerge) {
        // A second result for the same partition ID replaces the first.
        this.toMerge.put(partitionId, partitionResult);
      }
    }

    @Override
    public void complete() {
      ICursor result;
      // The empty cursor uses the dictionarized format, so the undictionarize step below still
      // gets a cursor in the format it expects.
      if (this.toMerge.isEmpty()) {
        result =
            new EmptyResultCursor(query.getQueryResultFormat().getDictionarizedRecordFormat());
      } else {
        // Merge
        ICursor mergeResult = new MergeCursor(this.toMerge.values().toArray(new ICursor[0]));

        // Apply limit.
        int limit = query.getOriginatingQuery().getLimit();
        // A limit of 0 means unlimited. The limit is applied after merging, so it caps the total
        // across all partitions rather than each one.
        if (limit != 0) {
          mergeResult = new SizeLimitCursor(mergeResult, limit);
        }

        result = mergeResult;
      }
      // Values stay dictionarized only when the caller asked for that at construction. Otherwise
      // they are decoded as the last step.
      if (this.dictionarizedValues) {
        this.cursor = result;
      } else {
        // Undictionarize.
        this.cursor = this.query.getUndictionarizer().undictionarize(result);
      }
    }

    @Override public void completeExceptionally(Throwable ex) {
      // Only the failure is recorded here; it is raised when getCursor is called.
      this.ex = ex;
    }

    /**
     * @return The final {@link ICursor} result.
     */
    public ICursor getCursor() {
      // A recorded failure takes precedence over any cursor built.
      if (null != ex) {
        throw new IxdaRoRuntimeException(ex);
      }
      // Null until complete() has run.
      return this.cursor;
    }
  }

  /**
   * Consume completely the given cursor to compute its size.
   *
   * @param cursor Cursor to consume.
   * @return Cursor size.
   */
  public static int getCursorSize(ICursor cursor) {
    int size = 0;
    // Recompute size.
    cursor.rewind();
    // Reads every record, so the cost grows with the cursor's size.
    while (cursor.next()) {
      // Iterate over every record
      ++size;
    }
    // Rewind for potential later usage.
    cursor.rewind();

    return size;
  }

  /**
   * Compile a {@link RecordQuery} and return an {@link ICompiledQuery}.
   *
   * @param schema         schema of the datastore.
   * @param baseStore      the root table of the hierarchy.
   * @param condition      the condition to filter the query on.
   * @param selectedFields the fields to select from the query.
   *
   * @return the {@link ICompiledQuery} compiled from the {@link RecordQuery}.
   */
  public static ICompiledQuery getQuery(IMultiVersionDatastoreSchema schema,
      String baseStore,
      ICondition condition,
      List<AliasedField> selectedFields) {
    // Fields on referenced stores are reached through the selected paths.
    IRecordQuery query = new RecordQuery(
        baseStore,
        condition,
        selectedFields,
        new RecordQuery.AutoDetectOuterReference(),
        0
    );

    // Compiled against the current query metadata of the multi-version schema, not against any
    // particular version.
    return AQueryRunner.compile(schema.getQueryMetadata(), query);
  }


  /**
   * Compile and return an {@link ICompiledGetByKey} query from an {@link IDatastoreVersion}.
   *
   * @param datastoreVersion the {@link IDatastoreVersion} for which to compile.
   * @param storeName        the origin tables of the query.
   * @param selectedFields   the fields to select from the query.
   *
   * @return the {@link ICompiledGetByKey} compiled from {@code getByKey}
   * @throws UnsupportedOperationException thrown when a selected field is auto generated.
   * @deprecated Use
   *     {@link DatastoreQueryHelper#createGetByKeyQuery(IDatastoreSchemaQueryMetadata, String, List)}
   *     instead.
   */
  @Deprecated(since = "6.0.0", forRemoval = true)
  public static ICompiledGetByKey createGetByKeyQuery(IDatastoreVersion datastoreVersion,
      String storeName,
      List<String> selectedFields) throws UnsupportedOperationException {
    // Plain field names are converted to AliasedField before delegating to the non-deprecated
    // overload.
    var fields = DeprecatedDatabaseApi.convert(selectedFields);
    return createGetByKeyQuery(datastoreVersion.getSchema().getQueryMetadata(),
        storeName,
        fields);
  }

  /**
   * Compile and return an {@link ICompiledGetByKey} query.
   *
   * @param datastoreVersion the {@link IDatastoreVersion} for which to compile.
   * @param storeName        the origin tables of the query.
   * @param selectedFields   the fields to select from the query.
   *
   * @return the {@link ICompiledGetByKey} compiled from {@code getByKey}
   * @throws UnsupportedOperationException thrown when a selected field is auto generated.
   *
   * @deprecated Use
   *     {@link DatastoreQueryHelper#createGetByKeyQuery(IDatastoreSchemaQueryMetadata, String, List)}
   *     instead.
   */
  @Deprecated(since = "6.0.0", forRemoval = true)
  public static ICompiledGetByKey createGetByKeyQuery(IDatastoreVersion datastoreVersion,
      String storeName,
      String... selectedFields) throws UnsupportedOperationException {
    return createGetByKeyQuery(datastoreVersion, storeName, Arrays.asList(selectedFields));
  }

  /**
   * Compile and return an {@link ICompiledGetByKey} query.
   *
   * @param metadata       the metadata under which to compile.
   * @param storeName      the origin tables of the query.
   * @param selectedFields the fields to select from the query.
   * @return the {@link ICompiledGetByKey} compiled from {@code getByKey}
   * @throws UnsupportedOperationException thrown when a selected field is auto generated.
   */

  public static ICompiledGetByKey createGetByKeyQuery(
      IDatastoreSchemaQueryMetadata metadata,
      String storeName,
      List<AliasedField> selectedFields)
      throws UnsupportedOperationException {
    // Compilation needs only the schema query metadata; no datastore version is involved until the
    // query is run.
    return CompiledGetByKey.compileGetByKeyQuery(
        metadata,
        GetByKeyQuery
            .builder()
            .baseTable(storeName)
            .fields(selectedFields)
            .build()
    );
  }

}
