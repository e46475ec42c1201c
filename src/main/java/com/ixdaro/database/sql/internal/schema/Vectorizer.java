package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gathers scalar fields named after a common prefix and an index, such as {@code price_0},
 * {@code price_1}, ..., into a single vector field read from these columns.
 */
public class Vectorizer {

  /** What follows the prefix in the name of an indexed column: an optional separator and an index. */
  private static final Pattern INDEX_SUFFIX = Pattern.compile("\\D?(\\d+)");

  private Vectorizer() {}

  /**
   * Vectorizes the fields in place if the settings enable it: the fields named
   * {@code prefix<delimiter><index>} are gathered when there are at least as many of them as the
   * threshold of the settings.
   *
   * @param fields the fields of a table, changed in place
   * @param settings the settings of the database
   */
  public static void autoVectorizeFieldsIfEnabled(
      final List<ISqlFieldDescription> fields,
      final IDirectQueryEmulatedVectorSettings settings) {
    if (settings.useAutoVectorizer()) {
      vectorizeFields(
          fields,
          delimiterIndexer(settings.autoVectorizerDelimiter()),
          settings.minThresholdForAutoVectorizer());
    }
  }

  /**
   * Vectorizes in place the fields named {@code prefix<delimiter><index>}.
   *
   * @param fields the fields of a table, changed in place
   * @param delimiter the delimiter between the prefix and the index
   */
  public static void vectorizeFields(final List<ISqlFieldDescription> fields, final String delimiter) {
    vectorizeFields(fields, delimiterIndexer(delimiter), 2);
  }

  /**
   * Vectorizes in place the fields whose names are one of the given prefixes followed by an
   * index.
   *
   * @param fields the fields of a table, changed in place
   * @param vectors the prefixes of the vectors to build
   */
  public static void vectorizeFields(final List<ISqlFieldDescription> fields, final List<String> vectors) {
    vectorizeFields(fields, prefixIndexer(vectors), 2);
  }

  /**
   * Vectorizes the fields of a table whose names are one of the given prefixes followed by an
   * index.
   *
   * @param table the table
   * @param arrayPrefixes the prefixes of the vectors to build
   * @return the table with vector fields
   */
  public static ISqlDataTable vectorizeTable(final ISqlDataTable table, final List<String> arrayPrefixes) {
    return ISqlDataTableVisitor.switchOnType(
        table,
        t -> {
          final List<ISqlFieldDescription> fields = new ArrayList<>(t.getFields());
          vectorizeFields(fields, arrayPrefixes);
          return t.toBuilder().fields(fields).build();
        },
        t -> {
          throw new IllegalArgumentException(
              "Cannot vectorize the columns of the unnested vector table " + t.getName());
        });
  }

  /** Gives the prefix and index of a name split around the last delimiter, or null. */
  private static Function<String, IndexedName> delimiterIndexer(final String delimiter) {
    return name -> {
      final int position = name.lastIndexOf(delimiter);
      if (position <= 0 || delimiter.isEmpty()) {
        return null;
      }
      final String index = name.substring(position + delimiter.length());
      return index.matches("\\d+")
          ? new IndexedName(name.substring(0, position), Integer.parseInt(index))
          : null;
    };
  }

  /**
   * Gives the prefix and index of a name made of one of the prefixes, an optional separator that is
   * not a digit and an index, or null.
   */
  private static Function<String, IndexedName> prefixIndexer(final List<String> prefixes) {
    // The longest prefixes are tried first, so that a name is given to the most specific prefix.
    final List<String> byLength = new ArrayList<>(prefixes);
    byLength.sort(Comparator.comparingInt(String::length).reversed());
    return name -> {
      for (final String prefix : byLength) {
        if (name.startsWith(prefix)) {
          final Matcher matcher = INDEX_SUFFIX.matcher(name.substring(prefix.length()));
          if (matcher.matches()) {
            return new IndexedName(prefix, Integer.parseInt(matcher.group(1)));
          }
        }
      }
      return null;
    };
  }

  /**
   * Replaces each group of at least {@code threshold} scalar single-column fields sharing a prefix
   * by one vector field named after the prefix, at the place of the first field of the group.
   */
  private static void vectorizeFields(
      final List<ISqlFieldDescription> fields,
      final Function<String, IndexedName> indexer,
      final int threshold) {
    final Map<String, List<IndexedField>> groups = new LinkedHashMap<>();
    for (final ISqlFieldDescription field : fields) {
      final IndexedName indexed = indexer.apply(field.getName());
      if (indexed != null
          && field instanceof ISingleColumnFieldDescription
          && !field.getType().isArray()) {
        groups.computeIfAbsent(indexed.prefix, k -> new ArrayList<>())
            .add(new IndexedField(indexed.index, (ISingleColumnFieldDescription) field));
      }
    }
    groups.forEach((prefix, group) -> {
      if (group.size() < Math.max(threshold, 2)) {
        return;
      }
      group.sort(Comparator.comparingInt(f -> f.index));
      final ISingleColumnFieldDescription first = group.get(0).field;
      final List<IExternalColumn> columns = new ArrayList<>();
      for (final IndexedField f : group) {
        if (f.field.getType().getDataType() != first.getType().getDataType()) {
          throw new IllegalArgumentException(
              "Cannot build vector " + prefix + " from columns of different types: "
                  + first.getName() + " and " + f.field.getName());
        }
        columns.add(f.field.getExternalColumn());
      }
      final IFieldType vectorType = FieldType.toArray(first.getType());
      final int position = group.stream().mapToInt(f -> fields.indexOf(f.field)).min().getAsInt();
      group.forEach(f -> fields.remove(f.field));
      fields.add(
          Math.min(position, fields.size()),
          MultiColumnVectorSqlFieldDescription.builder()
              .tableName(first.getTableName())
              .name(prefix)
              .type(vectorType)
              .externalColumns(List.copyOf(columns))
              .build());
    });
  }

  /** A name split into a prefix and an index. */
  private static final class IndexedName {
    private final String prefix;
    private final int index;

    private IndexedName(final String prefix, final int index) {
      this.prefix = prefix;
      this.index = index;
    }
  }

  /** A field with the index read from its name. */
  private static final class IndexedField {
    private final int index;
    private final ISingleColumnFieldDescription field;

    private IndexedField(final int index, final ISingleColumnFieldDescription field) {
      this.index = index;
      this.field = field;
    }
  }
}
