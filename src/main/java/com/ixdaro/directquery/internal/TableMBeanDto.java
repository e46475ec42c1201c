/*
 * Builds a JMX-exposed description of one table, either an in-memory store or an external SQL
 * table, through the two factory methods. Each factory extracts the table name, column names and a
 * rendered text description. The constructor then filters the database-wide join list into
 * incoming joins (this table is the target) and outgoing joins (this table is the source), each
 * keyed by join name. `displayStructure` appends both join maps as text tables drawn with
 * `TableBuilder` after the description, and the annotated getters expose the same data as JMX
 * attributes. All state is set in the constructor.
 */
package com.ixdaro.directquery.internal;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** JMX description of a table. */
public class TableMBeanDto implements IMBeanDto {

  /** Table name. */
  private final String name;

  /** Table storage locality. */
  private final StorageLocality storageLocality;

  /** Columns names. */
  private final List<String> columnNames;

  /** Incoming joins: maps join name to ITableJoin. */
  private final Map<String, ITableJoin> incomingJoins;

  /** Outgoing joins: maps join name to ITableJoin. */
  private final Map<String, ITableJoin> outgoingJoins;

  /** Human-readable description. */
  private final String description;

  /**
   * Column widths passed to `startTable`: the large width is used for names, types and mappings,
   * and the small width for the two flag columns.
   */
  private static final int LARGE_CELL_WIDTH = 40;

  private static final int SMALL_CELL_WIDTH = 20;

  private TableMBeanDto(
      String name,
      StorageLocality storageLocality,
      String description,
      List<String> columnNames,
      List<ITableJoin> databaseJoins) {
    this.name = name;
    this.storageLocality = storageLocality;
    this.description = description;
    this.columnNames = columnNames;
    // Both maps are built from the full join list; a join whose source and target are both this
    // table lands in both. Two matching joins with the same name make `toUnmodifiableMap` throw
    // `IllegalStateException`.
    this.incomingJoins = identifyIncomingJoins(name, databaseJoins);
    this.outgoingJoins = identifyOutgoingJoins(name, databaseJoins);
  }

  /**
   * Column names follow the order of `getFields`.
   */
  public static TableMBeanDto fromInMemoryTable(
      IStoreDescription table, List<ITableJoin> databaseJoins) {
    return new TableMBeanDto(
        table.getName(),
        StorageLocality.IN_MEMORY,
        buildInMemoryTableDescription(table),
        table.getFields().stream()
            .map(IFieldDescription::getName)
            .collect(Collectors.toUnmodifiableList()),
        databaseJoins);
  }

  /**
   * The description also includes unnesting details when the table is a
   * `SqlUnnestedVectorDataTable`.
   */
  public static TableMBeanDto fromExternalTable(
      ISqlDataTable table, List<ITableJoin> databaseJoins) {
    return new TableMBeanDto(
        table.getName(),
        StorageLocality.EXTERNAL,
        buildExternalTableDescription(table),
        table.getFields().stream()
            .map(IDataTableField::getName)
            .collect(Collectors.toUnmodifiableList()),
        databaseJoins);
  }

  @JmxAttribute(desc = "Storage locality (in-memory or external)")
  public String getStorageLocality() {
    // Yields the enum constant name, "IN_MEMORY" or "EXTERNAL".
    return this.storageLocality.name();
  }

  @Override
  @JmxOperation(
      desc = "Display table structure",
      params = {})
  public String displayStructure() {
    // Layout is the table description, a newline, the incoming section, a newline, then the
    // outgoing section. An empty section is the single line "No incoming joins" or "No outgoing
    // joins".
    final StringBuilder descr = new StringBuilder();

    descr.append(this.description);
    descr.append("\n");
    buildJoinTable(descr, this.incomingJoins, JoinType.INCOMING);
    descr.append("\n");
    buildJoinTable(descr, this.outgoingJoins, JoinType.OUTGOING);

    return descr.toString();
  }

  @JmxAttribute(desc = "Incoming joins")
  public Map<String, String> getIncomingJoins() {
    // Incoming joins point at this table, so the interesting value is where each comes from: join
    // name maps to source table name.
    return QfsCollections.mapValues(this.incomingJoins, ITableJoin::getSourceTableName);
  }

  @JmxAttribute(desc = "Outgoing joins")
  public Map<String, String> getOutgoingJoins() {
    // Outgoing joins start at this table, so each join name maps to its target table name.
    return QfsCollections.mapValues(this.outgoingJoins, ITableJoin::getTargetTableName);
  }

  /** Creates the header of the join table. */
  private static void appendJoinTableHeader(ITableBuilder tableBuilder, JoinType joinType) {
    // The default branch cannot be reached with the two current constants; it fails fast if
    // another constant is added without a header.
    switch (joinType) {
      case INCOMING:
        tableBuilder.addCenteredCell("Incoming joins");
        tableBuilder.addLineSeparator();
        tableBuilder.addCells(ITableBuilder.Orientation.CENTER, "Join name", "Source table", "Field mapping");
        break;
      case OUTGOING:
        tableBuilder.addCenteredCell("Outgoing joins");
        tableBuilder.addLineSeparator();
        tableBuilder.addCells(ITableBuilder.Orientation.CENTER, "Join name", "Target table", "Field mapping");
        break;
      default:
        throw new IllegalStateException();
    }
  }

  /** Adds a row in the join table. */
  private static void appendJoinRow(
      ITableBuilder tableBuilder, JoinType joinType, Map.Entry<String, ITableJoin> entry) {
    String joinName = entry.getKey();
    ITableJoin join = entry.getValue();

    String otherTable;
    // The "other table" is the far end of the join: the source for incoming joins and the target
    // for outgoing ones, matching the header column.
    switch (joinType) {
      case INCOMING:
        otherTable = join.getSourceTableName();
        break;
      case OUTGOING:
        otherTable = join.getTargetTableName();
        break;
      default:
        throw new IllegalStateException();
    }
    Set<ITableJoin.FieldMapping> mapping = join.getFieldMappings();

    tableBuilder.addCells(ITableBuilder.Orientation.LEFT, joinName, otherTable, buildMapping(mapping));
    tableBuilder.addLineSeparator();
  }

  /** Fills the string builder with a join table. */
  private static void buildJoinTable(
      StringBuilder stringBuilder, Map<String, ITableJoin> joins, JoinType joinType) {
    // An empty map skips the table builder entirely, so no header is printed for it.
    if (joins.isEmpty()) {
      switch (joinType) {
        case INCOMING:
          stringBuilder.append("No incoming joins\n");
          break;
        case OUTGOING:
          stringBuilder.append("No outgoing joins\n");
          break;
        default:
          throw new IllegalStateException();
      }
      return;
    }

    // Three columns, matching the three header cells and the three cells of each row.
    final int[] widths = new int[] {LARGE_CELL_WIDTH, LARGE_CELL_WIDTH, LARGE_CELL_WIDTH};

    ITableBuilder tableBuilder = new TableBuilder();
    tableBuilder.startTable(widths);

    appendJoinTableHeader(tableBuilder, joinType);
    // The header already has a separator between its title and the column titles; this one closes
    // the header before the rows.
    tableBuilder.addLineSeparator();

    // Row order follows the iteration order of the map, which `toUnmodifiableMap` does not define.
    joins.entrySet().forEach(entry -> appendJoinRow(tableBuilder, joinType, entry));

    tableBuilder.endTableAndAppend(stringBuilder);
    stringBuilder.append("\n");
  }

  /** Concatenates field mappings into a string. */
  private static String buildMapping(Set<ITableJoin.FieldMapping> mapping) {
    final StringBuilder builder = new StringBuilder();

    for (ITableJoin.FieldMapping pairMapping : mapping) {
      IPair<String, String> pair = pairMapping.asPair();
      // For example, mappings (a, b) and (c, d) render as "(a, b) (c, d) " with a trailing space,
      // and an empty set gives an empty cell. Order follows the set's iteration order.
      builder.append("(").append(pair.getLeft()).append(", ").append(pair.getRight()).append(") ");
    }
    return builder.toString();
  }

  private static String buildInMemoryTableDescription(IStoreDescription table) {
    final Collection<String> keyFields = table.getKeyFields();

    final StringBuilder tableDescription = new StringBuilder();
    tableDescription.append("Table ").append(table.getName()).append("\n");

    final int[] widths =
        new int[] {LARGE_CELL_WIDTH, LARGE_CELL_WIDTH, SMALL_CELL_WIDTH, SMALL_CELL_WIDTH};

    ITableBuilder tableBuilder = new TableBuilder();
    tableBuilder.startTable(widths);
    tableBuilder.addCells(ITableBuilder.Orientation.CENTER, "Field", "Type", "Nullable", "Key field");
    tableBuilder.addLineSeparator();

    for (IFieldDescription field : table.getFields()) {
      String fieldName = field.getName();
      // The nullable and key columns show "true" or stay blank.
      tableBuilder.addCells(
          ITableBuilder.Orientation.LEFT,
              fieldName,
              field.getDataType(),
              field.isNullable() ? "true" : "",
              keyFields.contains(fieldName) ? "true" : "");
      tableBuilder.addLineSeparator();
    }
    tableBuilder.endTableAndAppend(tableDescription);
    tableDescription.append("\n");

    return tableDescription.toString();
  }

  /** Builds the full description of an external table (DB-related part + unnesting). */
  private static String buildExternalTableDescription(final ISqlDataTable table) {
    final String tableDescription = buildExternalSqlTableDescription(table);
    // Unnested tables get the index column block after a blank line, followed by a trailing
    // newline.
    if (table instanceof SqlUnnestedVectorDataTable) {
      final SqlUnnestedVectorDataTable unnestedTable = (SqlUnnestedVectorDataTable) table;
      return tableDescription + "\n" + buildExternalUnnestedTableDescription(unnestedTable) + "\n";
    }
    return tableDescription;
  }

  private static void appendRowExternalSqlTableDescription(
      final ITableBuilder tableBuilder,
      final Collection<String> keyFields,
      ISqlFieldDescription field) {
    final String fieldName = field.getName();
    final List<IExternalColumn> externalColumns = field.getExternalColumns();

    String externalColumnName;

    // Cases: one column named like the field gives a blank cell, and one column with another name
    // shows that name. No columns gives a blank cell. Several columns, for example three starting
    // with x, show "('x', ...) with 3 elements".
    if (externalColumns.size() == 1) {
      externalColumnName = externalColumns.get(0).getName();
      if (externalColumnName.equals(fieldName)) {
        // Just the default renaming
        externalColumnName = "";
      }
    } else if (externalColumns.isEmpty()) {
      externalColumnName = "";
    } else {
      externalColumnName =
          "('"
              + externalColumns.get(0).getName()
              + "', ...) with "
              + externalColumns.size()
              + " elements";
    }
    tableBuilder.addCells(
        ITableBuilder.Orientation.LEFT,
            fieldName,
            field.getType().getDataClass().getSimpleName(),
            field.getType().isNullable() ? "true" : "",
            keyFields.contains(fieldName) ? "true" : "",
            externalColumnName);
    tableBuilder.addLineSeparator();
  }

  /** Database related information for an external table. */
  private static String buildExternalSqlTableDescription(final ISqlDataTable table) {
    final Collection<String> keyFields = table.getKeyFieldNames();
    final StringBuilder tableDescription = new StringBuilder();
    tableDescription.append("Table ").append(table.getName()).append("\n");

    // Five widths for the five cells of the header and each row; the external column name gets the
    // large width.
    final int[] widths =
        new int[] {
          LARGE_CELL_WIDTH, LARGE_CELL_WIDTH, SMALL_CELL_WIDTH, SMALL_CELL_WIDTH, LARGE_CELL_WIDTH
        };

    ITableBuilder tableBuilder = new TableBuilder();
    tableBuilder.startTable(widths);
    tableBuilder.addCells(
        ITableBuilder.Orientation.CENTER,
            "Field",
            "Type",
            "Nullable",
            "Key field",
            "External column name");
    tableBuilder.addLineSeparator();

    table
        .getFields()
        .forEach(field -> appendRowExternalSqlTableDescription(tableBuilder, keyFields, field));
    tableBuilder.endTableAndAppend(tableDescription);
    tableDescription.append("\n");

    return tableDescription.toString();
  }

  /** Unnesting information for an external table. */
  private static String buildExternalUnnestedTableDescription(
      final SqlUnnestedVectorDataTable table) {
    final StringBuilder tableDescription = new StringBuilder();
    // Two lines with no trailing newline; `buildExternalTableDescription` adds it.
    tableDescription
        .append("Field indexing vector: ")
        .append(table.getIndexColumn().getName())
        .append("\n");
    tableDescription
        .append("External indexing field: ")
        .append(table.getIndexColumn().getExternalColumn().getName());
    return tableDescription.toString();
  }

  private static Map<String, ITableJoin> identifyIncomingJoins(
      String name, List<ITableJoin> databaseJoins) {
    // A join is incoming when its target table name equals this table's name exactly.
    return databaseJoins.stream()
        .filter(join -> join.getTargetTableName().equals(name))
        .collect(Collectors.toUnmodifiableMap(ITableJoin::getName, join -> join));
  }

  private static Map<String, ITableJoin> identifyOutgoingJoins(
      String name, List<ITableJoin> databaseJoins) {
    // A join is outgoing when its source table name equals this table's name exactly.
    return databaseJoins.stream()
        .filter(join -> join.getSourceTableName().equals(name))
        .collect(Collectors.toUnmodifiableMap(ITableJoin::getName, Function.identity()));
  }

  @JmxAttribute(desc = "Table name")
  public String getName() {
    return name;
  }

  @JmxAttribute(desc = "Column names")
  public List<String> getColumnNames() {
    return columnNames;
  }

  private enum StorageLocality {
    IN_MEMORY,
    EXTERNAL
  }

  private enum JoinType {
    INCOMING,
    OUTGOING
  }
}
