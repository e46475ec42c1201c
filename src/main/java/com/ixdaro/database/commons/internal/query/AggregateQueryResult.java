/*
 * Holds an aggregate query result as a store of dictionarized points and their aggregates, plus
 * one dictionary for each coordinate field. The constructor checks that the coordinates format
 * matches the point length and that every coordinate field has a dictionary. createCursor turns
 * the encoded points back into plain values and pairs them row by row with the aggregates. merge
 * combines point stores but keeps this instance's dictionaries and format. emptyQueryResult builds
 * a result with no coordinate fields.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.composer.records.internal.TableCursorToRecordCursorAdapter;
import com.ixdaro.database.internal.query.CoordinatesFormat;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.ICoordinatesFormat;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.table.ITableCursor;
import com.ixdaro.tech.aggregation.internal.AggregateStoreFormat;
import com.ixdaro.tech.chunks.internal.table.TableCursor;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.pivot.agg.impl.EmptyAggregateStore;
import com.selsaren.util.impl.QfsLists;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * {@link IAggregateQueryResult} backed by a {@link PointAggregateStore} and a dictionary for each
 * coordinate field.
 *
 * <p>Each coordinate field is the alias of the aggregate on it was used to give a grouped by field
 * a public name.
 */
public class AggregateQueryResult implements IAggregateQueryResult {

  private final PointAggregateStore pointAggregateStore;

  private final Map<String, IDictionary<Object>> dictionaries;

  private final ICoordinatesFormat coordinatesFormat;

  /**
   * Constructor.
   *
   * @param pointAggregateStore The underlying data store.
   * @param dictionaries The dictionaries associated to the point fields. The key is the coordinate
   *     field (the name aliased grouped by field).
   * @param coordinatesFormat The coordinates format.
   */
  public AggregateQueryResult(
      final PointAggregateStore pointAggregateStore,
      final Map<String, ? extends IDictionary<?>> dictionaries,
      final ICoordinatesFormat coordinatesFormat) {
    this.pointAggregateStore = pointAggregateStore;
    // The values are cast to IDictionary<Object> without checks, so lookups can return plain
    // objects.
    this.dictionaries = QfsCollections.mapValues(dictionaries, dic -> (IDictionary<Object>) dic);
    this.coordinatesFormat = coordinatesFormat;
    // Validation runs after the fields are assigned, and an invalid input throws an
    // IllegalArgumentException from the constructor.
    validateCoordinates(pointAggregateStore, coordinatesFormat);
    validateDictionaries(dictionaries, coordinatesFormat);
  }

  private static void validateCoordinates(
      final PointAggregateStore pointAggregateStore, final ICoordinatesFormat coordinatesFormat) {
    // Check coordinates
    final int pointLength = pointAggregateStore.getPoints().getPointLength();
    // For example, a format with fields [ccy, desk] needs points of length 2, and points of length
    // 3 are rejected.
    if (coordinatesFormat.getFieldCount() != pointLength) {
      throw new IllegalArgumentException(
          "The number of coordinate fields "
              + coordinatesFormat.getFieldCount()
              + " should equal the point length of the point index "
              + pointLength);
    }
  }

  private static void validateDictionaries(
      final Map<String, ? extends IDictionary<?>> dictionaries,
      final ICoordinatesFormat coordinatesFormat) {
    // Check dictionaries
    final Predicate<String> isFieldWithoutDictionary = field -> !dictionaries.containsKey(field);

    // Only coordinate fields are checked, so extra dictionary entries are allowed; a format with
    // [ccy, desk] and dictionaries for only ccy fails on desk.
    if (coordinatesFormat.getFieldNames().stream().anyMatch(isFieldWithoutDictionary)) {
      throw new IllegalArgumentException(
          "Each coordinate field "
              + coordinatesFormat.getFieldNames()
              + " should be part of "
              + dictionaries.keySet());
    }
  }

  @Override
  public PointAggregateStore getPointAggregateStore() {
    return this.pointAggregateStore;
  }

  @Override
  public IDictionary<Object> getDictionary(final String pointField) {
    // Looks up by the map key, so it accepts any name that has a dictionary, and throws rather
    // than return null for the others.
    final IDictionary<Object> dictionary = this.dictionaries.get(pointField);
    if (dictionary == null) {
      throw new IllegalArgumentException(
          "The given alias " + pointField + " is not part of the coordinate fields ");
    }

    return dictionary;
  }

  @Override
  public ICoordinatesFormat getCoordinatesFormat() {
    return this.coordinatesFormat;
  }

  @Override
  public AggregateQueryResult merge(final List<? extends IAggregateQueryResult> others) {
    // Only the point aggregate stores of the others are used; their dictionaries and formats are
    // not read.
    final PointAggregateStore mergedStore =
        this.pointAggregateStore.merge(
            others.stream()
                .map(IAggregateQueryResult::getPointAggregateStore)
                .collect(Collectors.toUnmodifiableList()));
    // The merged result goes through the constructor checks again, using this instance's
    // dictionaries and format.
    return new AggregateQueryResult(mergedStore, this.dictionaries, this.coordinatesFormat);
  }

  @Override
  public IAggregateCursor createCursor() {
    // The aggregate cursor reads the aggregate columns as stored, with no dictionary decoding.
    final ITableCursor aggregateReader = TableCursor.create(this.pointAggregateStore.getAggregates());

    // Instantiate coordinate readers

    @SuppressWarnings("unchecked")
    final List<IDictionary<Object>> pointDictionaries =
        QfsLists.of(
            this.coordinatesFormat.getFieldCount(),
            i -> this.dictionaries.get(this.coordinatesFormat.getFieldName(i)));

    // Decodes each point column with the dictionary at the same position, so column i is read with
    // the dictionary of coordinate field i.
    final ITableCursor pointCursor =
        DictionarizedToPlainTableCursorAdapter.create(
            TableCursor.create(this.pointAggregateStore.getPoints()),
            pointDictionaries);

    // Both record cursors share the point count, so row n of the coordinates lines up with row n
    // of the aggregates.
    final int size = this.pointAggregateStore.getPoints().size();

    return new AggregateCursor(
        new TableCursorToRecordCursorAdapter(this.coordinatesFormat, pointCursor, size),
        new TableCursorToRecordCursorAdapter(
            AggregateStoreFormat.from(this.pointAggregateStore.getAggregates()),
            aggregateReader,
            size));
  }

  /**
   * Returns an empty query result.
   *
   * @return The empty result.
   */
  public static AggregateQueryResult emptyQueryResult(
      final IRetrievalResultTracker resultTracker) {
    // The format has no fields, so the constructor checks need no dictionaries and require the
    // points to have length zero.
    return new AggregateQueryResult(
        new PointAggregateStore(
            new IntegerArrayDictionaryWithHash(0), EmptyAggregateStore.INSTANCE, resultTracker),
        Map.of(),
        new CoordinatesFormat(List.of(), List.of()));
  }
}
