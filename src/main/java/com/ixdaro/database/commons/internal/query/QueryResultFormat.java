package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.util.impl.QfsArrays;

import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import lombok.AccessLevel;
import lombok.Data;
import lombok.RequiredArgsConstructor;

/** Default implementation of {@link IQueryResultFormat}. */
@Data
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public class QueryResultFormat implements IQueryResultFormat {

  /** {@link IRecordFormat} without any dictionarized field. */
  private final IRecordFormat plainFormat;
  /** {@link IRecordFormat} with dictionarized fields. */
  private final IRecordFormat dictionarizedFormat;
  /** Dictionaries of the fields, by field name. */
  private final Map<String, IDictionary<Object>> dictionaries;

  /**
   * Creates a new {@link QueryResultFormat} from a {@link IRecordFormat} of a query result without
   * dictionarized fields.
   *
   * @param format The query result's {@link IRecordFormat non-dictionarized} format.
   * @param dictionaries Field to dictionary mapping.
   * @return A new {@link QueryResultFormat} using the provided dictionaries to dictionarize the
   *         format.
   */
  public static QueryResultFormat fromPlainFormat(
      final IRecordFormat format, final Map<String, IDictionary<Object>> dictionaries) {

    // The provider maps each field index of the plain format to its dictionary by field name.
    final IRecordFormat dictionarizedFormat =
        IRecordFormat.dictionarize(
            format, new QueryResultDictionaryProvider(format, dictionaries));

    // The dictionaries map is stored as passed, so later changes to it are seen through
    // getDictionary.
    return new QueryResultFormat(format, dictionarizedFormat, dictionaries);
  }

  /**
   * Creates a new {@link QueryResultFormat} from a {@link IRecordFormat} of a query result with
   * dictionarized fields.
   *
   * @param dictionarizedFormat The query result's dictionarized format.
   * @param dictionaries Field to dictionary mapping.
   * @return A new {@link QueryResultFormat} using the provided dictionaries to undictionarize the
   *         format.
   */
  public static QueryResultFormat fromDictionarizedFormat(
      final IRecordFormat dictionarizedFormat, final Map<String, IDictionary<Object>> dictionaries) {
    // Here the provider is indexed by the field positions of the dictionarized format instead.
    final IRecordFormat plainFormat =
        IRecordFormat.undictionarize(
            dictionarizedFormat, new QueryResultDictionaryProvider(dictionarizedFormat, dictionaries));
    return new QueryResultFormat(plainFormat, dictionarizedFormat, dictionaries);
  }

  @Override
  public Optional<IDictionary<Object>> getDictionary(final String selectedField) {
    // Empty when the field has no dictionary or is not in the map.
    return Optional.ofNullable(this.dictionaries.get(selectedField));
  }

  @Override
  public IRecordFormat getDictionarizedRecordFormat() {
    return dictionarizedFormat;
  }

  @Override
  public IRecordFormat getPlainRecordFormat() {
    return plainFormat;
  }

  /** An {@link IDictionaryProvider} for a {@link QueryResultFormat}. */
  private static class QueryResultDictionaryProvider implements IDictionaryProvider {

    /** Array of dictionaries. The index of the dictionary is its field index in the format. */
    private final IDictionary<Object>[] dictionaries;

    /**
     * Constructs a new dictionary provider using the dictionaries of the fields of the format.
     *
     * @param format The format
     * @param dictionaries The dictionaries of the query's selected fields.
     */
    private QueryResultDictionaryProvider(
        final IRecordFormat format, final Map<String, IDictionary<Object>> dictionaries) {
      // A generic array cannot be created directly, so a helper builds it and it is cast here.
      this.dictionaries =
          (IDictionary<Object>[]) QfsArrays.genericArray(IDictionary.class, format.getFieldCount());

      // Fields missing from the map leave a null slot.
      IntStream.range(0, format.getFieldCount())
          .forEach(index -> this.dictionaries[index] = dictionaries.get(format.getFieldName(index)));
    }

    @Override
    public IDictionary<?> getDictionary(final int fieldIndex) {
      // Returns null for a field with no dictionary.
      return this.dictionaries[fieldIndex];
    }
  }
}
