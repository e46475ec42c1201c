package com.selsaren.index.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.IndexStatistic;
import com.selsaren.store.record.IRecordReader;

import java.util.Collection;
import java.util.function.BiConsumer;

/**
 * Collection of utility methods to create and manipulate record indexes and their underlying parts.
 *
 */
public class RecordIndexUtil {

  /** Private constructor. */
  private RecordIndexUtil() {}

  /**
   * Rebuilds a dictionary by remapping its content to another dictionary.
   *
   * @param oldDictionary The old dictionary.
   * @param newDictionary The new dictionary. Must be empty.
   * @param transformer Transformer from a int[] to another int[].
   */
  public static void rebuildDictionary(
      IDictionary<Integer> oldDictionary,
      IWritableDictionary<Integer> newDictionary,
      BiConsumer<int[], int[]> transformer) {
    // newDictionary must start empty. Each old entry then adds exactly one new entry.
    assert newDictionary.size() == 0 : newDictionary.size();

    // The one-element buffers are reused for every entry, so the transformer must write output[0]
    // on each call.
    final int[] input = new int[1];
    final int[] output = new int[1];
    final int end = oldDictionary.getSize();
    for (int i = 0; i < end; i++) {
      input[0] = oldDictionary.readInt(i);
      transformer.accept(input, output);
      // Two old values that transform to the same output add only one entry. The size check at the
      // end then fails, so the transformer must not merge values.
      newDictionary.mapInt(output[0]);
    }

    assert newDictionary.size() == oldDictionary.size();
  }

  /**
   * Rebuilds a dictionary by remapping its content to another dictionary.
   *
   * @param oldDictionary The old dictionary.
   * @param newDictionary The new dictionary. Must be empty.
   * @param pointSize The size of the points of the old dictionary.
   * @param transformer Transformer from a int[] to another int[].
   */
  public static void rebuildDictionary(
      IDictionary<int[]> oldDictionary,
      IWritableDictionary<int[]> newDictionary,
      int pointSize,
      BiConsumer<int[], int[]> transformer) {
    assert newDictionary.size() == 0;

    // Every point of the old dictionary must have pointSize ints, because one output buffer of
    // that size is reused for all entries and handed to map on every iteration.
    final int[] output = new int[pointSize];
    final int end = oldDictionary.getSize();
    for (int i = 0; i < end; i++) {
      final int[] input = oldDictionary.read(i);
      transformer.accept(input, output);
      newDictionary.map(output);
    }

    assert newDictionary.size() == oldDictionary.size();
  }

  /**
   * Create an int[] buffer from a record and some field indexes.
   *
   * @param record the record to copy the int values from.
   * @param fieldPositions Positions of the field in the record that are to be saved.
   * @return the created buffer.
   */
  public static int[] createBuffer(IRecordReader record, int[] fieldPositions) {
    // Buffer slot i holds the field at fieldPositions[i]. An empty position array gives an empty
    // buffer.
    final int[] buffer = new int[fieldPositions.length];
    for (int i = 0; i < fieldPositions.length; i++) {
      final int fieldIndex = fieldPositions[i];
      buffer[i] = record.readInt(fieldIndex);
    }
    return buffer;
  }

  /**
   * Creates the {@link Runnable} that will free the internal memory for a given dictionary by
   * calling {@link IWritableDictionary#destroy()}.
   *
   * @param dictionary the dictionary to create a destroyer for.
   * @return the created {@link Runnable}
   */
  public static Runnable destroyer(IWritableDictionary<?> dictionary) {
    // Nothing is freed here. The dictionary is destroyed only when the returned Runnable runs.
    return dictionary::destroy;
  }

  /**
   * Create a {@link IndexStatistic} for a given index being monitored using given parts.
   *
   * @param indexId the identifier of the monitored index
   * @param indexClass the class of the monitored index
   * @param fieldNames the names of indexed fields
   * @param dictionary the underlying dictionary
   * @param mapping the underlying mapping
   * @return the created {@link IndexStatistic}
   */
  public static IMemoryStatistic createMemoryStatistic(
      long indexId,
      Class<?> indexClass,
      Collection<String> fieldNames,
      IMemoryMonitored dictionary,
      IMemoryMonitored mapping) {
    return new IndexStatistic.Builder()
        .withName("Index")
        .withCreatorClasses(indexClass)
        .withChildren(mapping.getMemoryStatistic(), dictionary.getMemoryStatistic())
        .withAttribute("indexId", indexId)
        .withAttribute("class", indexClass.getName())
        .withAttribute("fields", fieldNames.toArray(new String[] {}))
        .build();
  }
}
