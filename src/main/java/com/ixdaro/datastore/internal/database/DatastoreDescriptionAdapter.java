/*
 * Wraps datastore schema descriptions so they can be read through the database schema interfaces:
 * stores as tables, fields as table fields and references as table joins. Each adapter keeps the
 * wrapped description and reads it again on each getter call instead of copying values. The table
 * adapter creates field adapters on demand and passes its own name, because a field description
 * alone does not give its table.
 */
package com.ixdaro.datastore.internal.database;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.commons.internal.schema.SchemaHelper;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DatastoreDescriptionAdapter {

	/**
	 * Private constructor, because the class only holds the nested adapters.
	 */
	private DatastoreDescriptionAdapter() {}

	/**
	 * Adapter for a {@link com.selsaren.desc.IStoreDescription store description} to a {@link
	 * com.ixdaro.database.api.schema.IDataTable table}.
	 */
	public static class DataTableAdapter implements IDataTable {

		private final IStoreDescription description;

		private DataTableAdapter(final IStoreDescription description) {
			this.description = description;
		}

		/**
		 * Static factory that only wraps its argument without checks. A null description therefore
		 * fails with NullPointerException at the first getter call, and the same holds for the
		 * other from methods.
		 */
		public static DataTableAdapter from(final IStoreDescription description) {
			return new DataTableAdapter(description);
		}

		@Override
		public String getName() {
			return this.description.getName();
		}

		@Override
		public List<String> getKeyFieldNames() {
			return this.description.getKeyFields();
		}

		@Override
		public List<? extends IDataTableField> getFields() {
			// Each call builds a new unmodifiable list of new field adapters, in the order the
			// description returns its fields. Callers should not compare field objects by identity
			// across calls.
			return this.description.getFields().stream()
					.map(f -> DataTableFieldAdapter.from(this.getName(), f))
					.collect(Collectors.toUnmodifiableList());
		}

		@Override
		public String toString() {
			return SchemaHelper.toString(this);
		}
	}

	/**
	 * Adapter for a {@link com.selsaren.desc.IFieldDescription field description} to a {@link
	 * com.ixdaro.database.api.schema.IDataTableField table field}.
	 */
	public static class DataTableFieldAdapter implements IDataTableField {

		/**
		 * Name of the owning table, supplied by the table adapter rather than read from the field
		 * description.
		 */
		private final String tableName;
		private final IFieldDescription description;

		private DataTableFieldAdapter(
				final String tableName, final IFieldDescription fieldDescription) {
			this.tableName = tableName;
			this.description = fieldDescription;
		}

		public static DataTableFieldAdapter from(
				final String tableName, final IFieldDescription fieldDescription) {
			return new DataTableFieldAdapter(tableName, fieldDescription);
		}

		@Override
		public String getTableName() {
			return this.tableName;
		}

		@Override
		public String getName() {
			return this.description.getName();
		}

		@Override
		public IFieldType getType() {
			// checkAndGetType resolves the description's data type into a literal type. Its
			// content type and content class, together with the field's default value, then select
			// the equivalent field type.
			final ILiteralType type = LiteralType.checkAndGetType(this.description.getDataType());

			return FieldType
					.getEquivalentFieldType(
							type.getContentType(), type.getContentClass(), this.description.getDefault());
		}

		@Override
		public boolean isDictionarized() {
			return this.description.isDictionarized();
		}

		@Override
		public String toString() {
			return SchemaHelper.toString(this);
		}
	}

	/**
	 * Adapter for a {@link com.selsaren.desc.IReferenceDescription data table join} to a {@link
	 * com.ixdaro.database.api.schema.ITableJoin table join}.
	 */
	public static class TableJoinAdapter implements ITableJoin {

		private final IReferenceDescription description;

		private TableJoinAdapter(final IReferenceDescription description) {
			this.description = description;
		}

		public static TableJoinAdapter from(final IReferenceDescription description) {
			return new TableJoinAdapter(description);
		}

		@Override
		public String getName() {
			return this.description.getName();
		}

		@Override
		public String getSourceTableName() {
			return this.description.getOwnerStore();
		}

		@Override
		public String getTargetTableName() {
			return this.description.getTargetStore();
		}

		@Override
		public Set<ITableJoin.FieldMapping> getFieldMappings() {
			// Each field mapping pair of the reference becomes an ITableJoin.FieldMapping.
			// Collecting into an unmodifiable set drops mappings that compare equal.
			return this.description.getFieldsMapping().stream()
					.map(ITableJoin.FieldMapping::fromPair)
					.collect(Collectors.toUnmodifiableSet());
		}

		@Override
		public String toString() {
			return SchemaHelper.toString(this);
		}
	}
}
