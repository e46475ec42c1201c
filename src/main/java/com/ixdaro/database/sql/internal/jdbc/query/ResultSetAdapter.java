package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.IFieldType;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** A class to convert a {@link ResultSet} into a reader usable for aggregate querying. */
public class ResultSetAdapter {

  /** Error message for SQL errors. */
  private static final String SQL_ERROR = "Failed to read result set";

  /** Original result set. */
  private final ResultSet underlying;

  protected final IResultSetReaderFactory readerFactory;

  /** ResultSet meta data. */
  private final ResultSetMetaData metaData;

  /** Mapping of the {@link SanitizedColumnIdentifier}s to the {@link ResultSet} column index. */
  private final Map<SanitizedColumnIdentifier, Integer> resultSetMapping;

  /**
   * Metadata is read once and the name-to-index map is built from it. If the metadata cannot be
   * read, an IxdaRoRuntimeException is thrown.
   */
  public ResultSetAdapter(ResultSet underlying, IResultSetReaderFactory readerFactory) {
    this.underlying = underlying;
    this.readerFactory = readerFactory;

    this.metaData = initMetadata(underlying);

    this.resultSetMapping = resolveResultSetMapping(metaData);
  }

  private static ResultSetMetaData initMetadata(ResultSet result) {
    try {
      return result.getMetaData();
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException(SQL_ERROR, e);
    }
  }

  private static Map<SanitizedColumnIdentifier, Integer> resolveResultSetMapping(
      ResultSetMetaData metaData) {
    final Map<SanitizedColumnIdentifier, Integer> mapping = new HashMap<>();
    try {
      // JDBC columns are 1-based, but the mapping stores 0-based indexes. For example, column 1
      // maps to 0 and column 3 maps to 2.
      for (int jdbcIndex = 1; jdbcIndex <= metaData.getColumnCount(); jdbcIndex++) {
        final String columnName = metaData.getColumnName(jdbcIndex);
        // If two columns produce equal identifiers, the later index replaces the earlier one.
        mapping.put(new SanitizedColumnIdentifier(columnName), jdbcIndex - 1);
      }
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException(
        "Could not resolve reference to index mappings for " + metaData,
        e
      );
    }

    // The copy is immutable, so the mapping cannot change after construction.
    return Map.copyOf(mapping);
  }

  /**
   * Creates and returns an {@link IResultSetReader} that can extract value from a {@link ResultSet}
   * given a list of column references.
   *
   * @param columns The list of column references for which to extract the value from a {@link
   *     ResultSet}
   * @param readerType The type of the resulting data when reading it.
   * @param customReaderCreator An optional custom reader creator.
   * @return The requested reader
   */
  public IResultSetReader createReader(
      List<SanitizedColumnIdentifier> columns,
      IFieldType readerType,
      @Nullable IResponseReaderCreator<List<Integer>> customReaderCreator) {

    // Uses the metadata and mapping captured at construction rather than querying the result set
    // again.
    return getResultSetReaderFromReferences(
        metaData, resultSetMapping, columns, readerType, customReaderCreator);
  }

  /**
   * Creates and returns an {@link IResultSetReader} that can extract value from a {@link ResultSet}
   * given a list of references.
   *
   * @param columnReferences The list of column references for which to extract the value from a
   *     {@link ResultSet}
   * @param type The type of the resulting data when reading it.
   * @param customReaderCreator An optional custom reader creator.
   * @return The requested reader
   */
  protected IResultSetReader getResultSetReaderFromReferences(
      ResultSetMetaData metaData,
      Map<SanitizedColumnIdentifier, Integer> resultSetMapping,
      List<SanitizedColumnIdentifier> columnReferences,
      IFieldType type,
      @Nullable IResponseReaderCreator<List<Integer>> customReaderCreator) {

    // Indexes keep the order of the requested references, and duplicate references give duplicate
    // indexes. A single unknown reference aborts creation of the whole reader.
    final List<Integer> columnIndexes =
        columnReferences
            .stream()
            .map(ref -> getColumnIndex(resultSetMapping, ref))
            .collect(Collectors.toUnmodifiableList());

    return this.readerFactory.createReader(metaData, columnIndexes, type, customReaderCreator);
  }

  private int getColumnIndex(
      Map<SanitizedColumnIdentifier, Integer> resultSetMapping,
      SanitizedColumnIdentifier columnReference) {

    final Integer index = resultSetMapping.get(columnReference);
    // A missing column is an error rather than a skipped value. The message includes the whole
    // mapping to help diagnose name mismatches.
    if (index == null) {
      throw new IxdaRoRuntimeException(
          "No ResultSet index for column reference " + columnReference + " in " + resultSetMapping);
    }
    return index;
  }

  /**
   * Uses the given metadata and mapping as they are, without reading the result set. The mapping
   * must hold 0-based indexes, like the one built by the other constructor.
   */
  public ResultSetAdapter(
      ResultSet underlying,
      IResultSetReaderFactory readerFactory,
      ResultSetMetaData metaData,
      Map<SanitizedColumnIdentifier, Integer> resultSetMapping) {
    super();
    this.underlying = underlying;
    this.readerFactory = readerFactory;
    this.metaData = metaData;
    this.resultSetMapping = resultSetMapping;
  }

  /** Get the {@link ResultSet} used to back this adapter. */
  public ResultSet getUnderlying() {
    return underlying;
  }
}
