package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.util.function.TriFunction;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.util.impl.QfsLists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * SQL schema utility implementation for transforming data schemas.
 *
 */
public class SchemaTransformationUtil {

	private SchemaTransformationUtil() {
		// private constructor
	}

	/**
	 * A functional interface allowing to apply a schema transformation on the schema.
	 */
	@FunctionalInterface
	public interface ISqlSchemaTransformer extends UnaryOperator<SqlDataSchema> {
		@Override
		SqlDataSchema apply(SqlDataSchema schema);
	}

	/**
	 * Applies all transformers to the given schema.
	 *
	 * @param transformers The functions transforming the schema, applied in order.
	 * @param initialSchema The non-null schema initial value.
	 *
	 * @return The schema resulting from all the transformations.
	 */
	public static SqlDataSchema applyTransformers(
			List<? extends ISqlSchemaTransformer> transformers,
			SqlDataSchema initialSchema) {
		// Each transformer receives the output of the previous one, so order matters. An empty
		// list returns the same initialSchema instance.
		SqlDataSchema currentSchema = initialSchema;
		for (ISqlSchemaTransformer transformer : transformers) {
			currentSchema = transformer.apply(currentSchema);
		}
		return currentSchema;
	}

	/**
	 * A function allowing to transform a single table of the schema.
	 */
	protected abstract static class ASqlTableTransformer implements ISqlSchemaTransformer {

		/** The name of the table this transformer affects. */
		protected final String tableName;

		@Override
		public SqlDataSchema apply(SqlDataSchema schema) {
			// The existing tables are never modified. Only the table whose name equals tableName
			// exactly is passed to transform, and the schema is rebuilt from the resulting list.
			final Collection<ISqlDataTable> previousTables = schema.getTables().values();
			final List<ISqlDataTable> tables =
					QfsLists.replace(
							List.copyOf(previousTables),
							table -> table.getName().equals(this.tableName),
							this::transform);
			return schema.toBuilder().tables(tables).build();
		}

		/**
		 * Applies the function.
		 *
		 * @param table A non-null table.
		 *
		 * @return The non-null updated table.
		 */
		protected abstract ISqlDataTable transform(ISqlDataTable table);

		/**
		 * Initializes a ASqlTableTransformer.
		 *
		 * @param tableName The name of the table this transformer affects.
		 */
		public ASqlTableTransformer(final String tableName) {
			this.tableName = tableName;
		}

	}

	/**
	 * Add new table to the schema.
	 */
	public static class TableAdder implements ISqlSchemaTransformer {

		/** The new table description to add. */
		private final ISqlDataTable table;

		@Override
		public SqlDataSchema apply(SqlDataSchema schema) {
			// The values are copied into a new list because a map's values() view does not support
			// add.
			final List<ISqlDataTable> tables = new ArrayList<>(schema.getTables().values());
			tables.add(this.table);
			return schema.toBuilder().tables(tables).build();
		}

		/**
		 * Initializes a TableAdder.
		 *
		 * @param table The new table description to add.
		 */
		public TableAdder(final ISqlDataTable table) {
			this.table = table;
		}
	}

	/**
	 * Update an existing table's description.
	 */
	public static class TableUpdater implements ISqlSchemaTransformer {

		/** The existing table description to replace. */
		private final ISqlDataTable oldTable;
		/** The new table description to use. */
		private final ISqlDataTable newTable;

		@Override
		public SqlDataSchema apply(SqlDataSchema schema) {
			final Map<String, ISqlDataTable> tableMap = schema.getTables();
			tableMap.remove(this.oldTable.getName());
			final List<ISqlDataTable> tables = new ArrayList<>(tableMap.values());
			// The old table is removed by its own name, so the new table may carry a different
			// name than the one it replaces.
			tables.add(this.newTable);
			return schema.toBuilder().tables(tables).build();
		}

		/**
		 * Initializes a TableUpdater.
		 *
		 * @param oldTable The existing table description to replace.
		 * @param newTable The new table description to use.
		 */
		public TableUpdater(final ISqlDataTable oldTable, final ISqlDataTable newTable) {
			this.oldTable = oldTable;
			this.newTable = newTable;
		}

	}

	/**
	 * Remove a table from the schema.
	 */
	public static class TableRemover implements ISqlSchemaTransformer {

		/** The name of table to remove. */
		private final String tableName;

		@Override
		public SqlDataSchema apply(SqlDataSchema schema) {
			// This copy lets the removal leave the current schema's map untouched. Removing a name
			// that is not present changes nothing.
			final Map<String, ISqlDataTable> tables = new HashMap<>(schema.getTables());
			tables.remove(this.tableName);

			return schema.toBuilder().tables(tables.values()).build();
		}

		/**
		 * Initializes a TableRemover.
		 *
		 * @param tableName The name of table to remove.
		 */
		public TableRemover(final String tableName) {
			this.tableName = tableName;
		}
	}

	/**
	 * Add new join to the schema.
	 */
	public static class JoinAdder implements ISqlSchemaTransformer {

		/** The join description to add. */
		private final SqlJoin join;

		@Override
		public SqlDataSchema apply(SqlDataSchema schema) {
			// The current joins are copied so the new join is appended without touching the list
			// held by the input schema.
			final List<SqlJoin> joins = new ArrayList<>(schema.getJoins());
			joins.add(this.join);

			return schema.toBuilder().joins(joins).build();
		}

		/**
		 * Initializes a JoinAdder.
		 *
		 * @param join The join description to add.
		 */
		public JoinAdder(final SqlJoin join) {
			this.join = join;
		}

	}

	/**
	 * Remove an existing join from the schema.
	 */
	public static class JoinRemover implements ISqlSchemaTransformer {

		/** The name of the join to remove. */
		private final String joinName;

		@Override
		public SqlDataSchema apply(SqlDataSchema schema) {
			// Every join with this exact name is dropped. If none matches, the joins are kept as
			// they are. The result is unmodifiable.
			final List<SqlJoin> newJoins = schema
					.getJoins()
					.stream()
					.filter(j -> !j.getName().equals(this.joinName))
					.collect(Collectors.toUnmodifiableList());
			return schema.toBuilder().joins(newJoins).build();
		}

		/**
		 * Initializes a JoinRemover.
		 *
		 * @param joinName The name of the join to remove.
		 */
		public JoinRemover(final String joinName) {
			this.joinName = joinName;
		}
	}

	/**
	 * Adds new aggregate table to an existing schema.
	 */
	public static class AggregateTableAdder implements ISqlSchemaTransformer {

		/** The aggregate table description to add. */
		private final InternalAggregateTable aggregateTable;

		@Override
		public SqlDataSchema apply(SqlDataSchema schema) {
			// The current aggregate tables are copied, and the new one is appended last.
			final List<InternalAggregateTable> aggregateTables = new ArrayList<>(schema.getAggregateTables());
			aggregateTables.add(this.aggregateTable);

			return schema.toBuilder().aggregateTables(aggregateTables).build();
		}

		/**
		 * Initializes an AggregateTableAdder.
		 *
		 * @param aggregateTable The aggregate table description to add.
		 */
		public AggregateTableAdder(final InternalAggregateTable aggregateTable) {
			this.aggregateTable = aggregateTable;
		}

	}

	/**
	 * Removes all aggregate tables from an existing schema.
	 */
	public static class AggregateTableClearer implements ISqlSchemaTransformer {

		@Override
		public SqlDataSchema apply(SqlDataSchema schema) {
			return schema.toBuilder().aggregateTables(List.of()).build();
		}

	}

	/**
	 * Removes some aggregate tables from an existing schema.
	 */
	public static class AggregateTableRemover implements ISqlSchemaTransformer {

		/** The names of all the aggregate tables to remove. */
		private final Collection<String> aggregateTablesToRemove;

		@Override
		public SqlDataSchema apply(SqlDataSchema schema) {
			// Aggregate tables are kept unless their name is in aggregateTablesToRemove. An empty
			// collection keeps them all.
			final List<InternalAggregateTable> aggregateTables =
					schema.getAggregateTables()
							.stream()
							.filter(p -> !this.aggregateTablesToRemove.contains(p.getName()))
							.collect(Collectors.toUnmodifiableList());

			return schema.toBuilder().aggregateTables(aggregateTables).build();
		}

		/**
		 * Initializes an AggregateTableRemover.
		 *
		 * @param aggregateTablesToRemove The names of all the aggregate tables to remove.
		 */
		public AggregateTableRemover(final Collection<String> aggregateTablesToRemove) {
			this.aggregateTablesToRemove = aggregateTablesToRemove;
		}

	}

	/**
	 * Replace aggregate tables in an existing schema.
	 */
	public static class AggregateTableSetter implements ISqlSchemaTransformer {

		/** The new set of aggregate tables. */
		private final List<InternalAggregateTable> aggregateTables;

		@Override
		public SqlDataSchema apply(SqlDataSchema schema) {
			// The caller's list is stored without a copy, so changes made to it before apply are
			// seen here. List.copyOf then snapshots it at apply time and throws on null elements.
			return schema.toBuilder().aggregateTables(List.copyOf(this.aggregateTables)).build();
		}

		/**
		 * Initializes an AggregateTableSetter.
		 *
		 * @param aggregateTables The new set of aggregate tables.
		 */
		public AggregateTableSetter(final List<InternalAggregateTable> aggregateTables) {
			this.aggregateTables = aggregateTables;
		}

	}

	/**
	 * Add a field to an existing schema.
	 */
	public static class FieldAdder extends ASqlTableTransformer {

		/** The description of the new field to add. */
		private final ISqlFieldDescription field;

		/** The function that will update the table creating the new field. */
		private final BiFunction<ISqlDataTable, List<ISqlFieldDescription>, ISqlDataTable> tableUpdater;

		/**
		 * Initializes a FieldAdder.
		 *
		 * @param field The description of the new field to add.
		 * @param tableUpdater The function that will update the table creating the new field.
		 */
		public FieldAdder(
				final ISqlFieldDescription field,
				final BiFunction<ISqlDataTable, List<ISqlFieldDescription>, ISqlDataTable> tableUpdater) {
			// The target table is the one named by the field's table name.
			super(field.getTableName());
			this.field = field;
			this.tableUpdater = tableUpdater;
		}

		@Override
		protected ISqlDataTable transform(final ISqlDataTable table) {
			// The new field goes after the existing ones. The table itself is rebuilt by
			// tableUpdater, not changed in place.
			final List<ISqlFieldDescription> fields = new ArrayList<>(table.getFields());
			fields.add(this.field);

			return this.tableUpdater.apply(table, fields);
		}

	}

	/**
	 * Removes a field from a schema.
	 */
	public static class FieldRemover extends ASqlTableTransformer {

		/** The description of the field to remove. */
		private final StoreField field;

		/**
		 * The function that will be applied to a table result in dropping the field.
		 */
		private final TriFunction<ISqlDataTable, List<ISqlFieldDescription>, List<String>, ISqlDataTable> tableUpdater;

		/**
		 * Initializes a FieldRemover.
		 *
		 * @param field The description of the field to remove.
		 * @param tableUpdater The function that will be applied to a table result in dropping the field.
		 */
		public FieldRemover(
				final StoreField field,
				final TriFunction<ISqlDataTable, List<ISqlFieldDescription>, List<String>, ISqlDataTable> tableUpdater) {
			// The field's store name is used as the name of the table to transform.
			super(field.getStore());
			this.field = field;
			this.tableUpdater = tableUpdater;
		}

		@Override
		protected ISqlDataTable transform(final ISqlDataTable table) {
			// Every field with this name is dropped. The same name is also taken out of the key
			// field names so the table keeps no key on a removed field.
			final List<ISqlFieldDescription> fields =
					QfsLists.filter(
							table.getFields(),
							f -> !f.getName().equals(this.field.getName()));
			final List<String> keyFields =
					QfsLists.filter(
							table.getKeyFieldNames(),
							f -> !f.equals(this.field.getName()));

			return this.tableUpdater.apply(table, fields, keyFields);
		}

	}

	/**
	 * The basic implementation of a {@link ISqlSchemaTransformer} that updates several fields at once.
	 */
	public static class FieldUpdater implements ISqlSchemaTransformer {

		/** A map containing the transformer associated to the field to transform. */
		private final Map<StoreField, UnaryOperator<ISqlFieldDescription>> fieldTransformers;

		/** The function that will be applied to the table to update. */
		private final BiFunction<ISqlDataTable, List<ISqlFieldDescription>, ISqlDataTable> tableUpdater;

		/**
		 * Creates a field transformer that updates a single field.
		 *
		 * @param field The field to transform.
		 * @param fieldTransformer The function that updates the field.
		 * @param tableUpdater The function that will be applied to the table to update.
		 *
		 * @return A transformer updating the given field with the provided function.
		 */
		public static FieldUpdater singleFieldUpdate(
				final StoreField field,
				final UnaryOperator<ISqlFieldDescription> fieldTransformer,
				final BiFunction<ISqlDataTable, List<ISqlFieldDescription>, ISqlDataTable> tableUpdater) {
			// Map.of throws a NullPointerException for a null field or transformer.
			return new FieldUpdater(Map.of(field, fieldTransformer), tableUpdater);
		}

		/**
		 * Initializes a FieldUpdater.
		 *
		 * @param fieldTransformers A map containing the transformer associated to the field to transform.
		 * @param tableUpdater The function that will be applied to the table to update.
		 */
		public FieldUpdater(
				final Map<StoreField, UnaryOperator<ISqlFieldDescription>> fieldTransformers,
				final BiFunction<ISqlDataTable, List<ISqlFieldDescription>, ISqlDataTable> tableUpdater) {
			this.fieldTransformers = fieldTransformers;
			this.tableUpdater = tableUpdater;
		}

		@Override
		public SqlDataSchema apply(final SqlDataSchema schema) {
			// Each map entry is applied to the table list produced by the previous entry. For
			// example, two fields of the same table rebuild that table twice, and the second pass
			// sees the first change. The entry stream is sequential, so the combiner is not
			// called.
			final List<ISqlDataTable> tables = new ArrayList<>(schema.getTables().values());
			final List<ISqlDataTable> newTables =
					this.fieldTransformers
							.entrySet()
							.stream()
							.reduce(
									tables,
									(t, entry) -> transformField(t, entry.getKey(), entry.getValue()),
									StreamUtil.noParallelReduction());
			return schema.toBuilder().tables(newTables).build();
		}

		private List<ISqlDataTable> transformField(
				final Collection<ISqlDataTable> tables,
				final StoreField field,
				final UnaryOperator<ISqlFieldDescription> fieldTransformer) {
			// Tables are matched by the field's store name. Tables with another name are kept
			// unchanged.
			return QfsLists.replace(
					List.copyOf(tables),
					t -> t.getName().equals(field.getStore()),
					table -> transformFieldInTable(table, field, fieldTransformer));
		}

		private ISqlDataTable transformFieldInTable(
				final ISqlDataTable table,
				final StoreField field,
				final UnaryOperator<ISqlFieldDescription> fieldTransformer) {
			final List<ISqlFieldDescription> fields = table.getFields()
					.stream()
					.map(f -> {
						// Every field with a matching name goes through the transformer. The other
						// fields are kept in their original order.
						if (f.getName().equals(field.getName())) {
							return fieldTransformer.apply(f);
						}
						return f;
					})
					.collect(Collectors.toUnmodifiableList());
			return this.tableUpdater.apply(table, fields);
		}

	}

	/**
	 * Returns a copy of the schema in which the description of the given field is dictionarized.
	 */
	public static SqlDataSchema dictionarizeFieldDescription(
			final SqlDataSchema schema,
			final StoreField field) {
		// This is a single-field update that only changes the description of the given field and
		// then rebuilds its table.
		return FieldUpdater
				.singleFieldUpdate(
						field,
						FieldTransformationUtil::dictionarizeFieldDescription,
						TableTransformationUtil::updateTableFields)
				.apply(schema);
	}

}
