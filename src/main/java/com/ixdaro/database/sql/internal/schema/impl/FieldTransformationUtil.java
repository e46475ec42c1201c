package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescriptionVisitor;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.Types;
import com.selsaren.util.impl.QfsStrings;

import java.util.function.UnaryOperator;

/**
 * Utilities to transform {@link ISqlFieldDescription}
 *
 * Unless specified otherwise, the fieldDescription is not modified
 * but a new one with the desired transformation is returned.
 */
public class FieldTransformationUtil {

	private FieldTransformationUtil() {
		// Prevent instantiation
	}

	/**
	 * A unary operator that changes the type of any kind of {@link ISqlFieldDescription}.
	 */
	public static class SqlFieldTypeChanger implements UnaryOperator<ISqlFieldDescription> {
		/** The operator to provide a new type. */
		protected final UnaryOperator<IFieldType> typeGetter;

		/**
		 * Protected constructor for a {@link SqlFieldTypeChanger} that defaults sql field descriptions to have
		 * non nullable types and a given default value.
		 *
		 * @param defaultValue the default value
		 */
		protected SqlFieldTypeChanger(Object defaultValue) {
			// Only nullability and the default value change: the data type is made non-nullable,
			// and the previous data class is kept.
			this(prev -> FieldType.of(Types.setNonNullable(prev.getDataType()), prev.getDataClass(), defaultValue));
		}

		/**
		 * Constructor.
		 *
		 * @param typeGetter the operator to transform the type
		 */
		public SqlFieldTypeChanger(UnaryOperator<IFieldType> typeGetter) {
			this.typeGetter = typeGetter;
		}

		/**
		 * Creates a changer that sets the default value for a field's type.
		 *
		 * @param defaultValue the default value
		 * @return the {@link SqlFieldTypeChanger}
		 */
		public static SqlFieldTypeChanger fromDefaultValue(Object defaultValue) {
			return new SqlFieldTypeChanger(defaultValue);
		}

		@Override
		public ISqlFieldDescription apply(ISqlFieldDescription field) {
			// The new type is computed once, before dispatch, and applied alike to all three kinds
			// of description.
			final IFieldType newType = typeGetter.apply(field.getType());
			// switchOnType takes one function per kind, in the order single column, multi column,
			// unnested vector, as in renameField below.
			return ISqlFieldDescriptionVisitor.switchOnType(
					field,
					description -> description.toBuilder().type(newType).build(),
					description -> description.toBuilder().type(newType).build(),
					description -> description.toBuilder().type(newType).build()
			);
		}
	}

	/**
	 * A unary operator that sets a field as dictionarized by setting a dictionary key.
	 */
	public static class FieldDictionarySetter implements UnaryOperator<ISqlFieldDescription> {

		private final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey;

		/**
		 * Constructor.
		 *
		 * @param dictionaryKey key of dictionary used
		 */
		public FieldDictionarySetter(IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey) {
			this.dictionaryKey = dictionaryKey;
		}

		@Override
		public ISqlFieldDescription apply(ISqlFieldDescription field) {
			// Only single-column descriptions can take a dictionary key; the other two kinds throw
			// IxdaRoRuntimeException.
			return ISqlFieldDescriptionVisitor.switchOnType(
					field,
					singleField -> singleField.toBuilder().hasDictionary(true).dictionaryKey(dictionaryKey).build(),
					FieldTransformationUtil::throwCannotDictionarize,
					FieldTransformationUtil::throwCannotDictionarize
			);
		}
	}

	/**
	 * Turn a field description into a dictionarized field description.
	 *
	 * @param field field to transform.
	 * @return dictionarized field description
	 */
	public static ISqlFieldDescription dictionarizeFieldDescription(ISqlFieldDescription field) {
		// Unlike FieldDictionarySetter, this only sets the dictionary flag and leaves the
		// dictionary key as it was.
		return ISqlFieldDescriptionVisitor.switchOnType(
				field,
				sqlField -> sqlField.toBuilder().hasDictionary(true).build(),
				FieldTransformationUtil::throwCannotDictionarize,
				FieldTransformationUtil::throwCannotDictionarize
		);
	}

	/**
	 * Always throws, used for vectorized field descriptions which cannot be dictionarized.
	 *
	 * @param description description of a field to dictionarize
	 * @param <T> any type of {@link ISqlFieldDescription}
	 * @return never returns normally
	 */
	public static <T extends ISqlFieldDescription> T throwCannotDictionarize(T description) {
		// Declared to return T so it can be passed to switchOnType in place of the builder
		// functions.
		throw new IxdaRoRuntimeException("Cannot dictionarize vectorized column : " + description);
	}

	/**
	 * Modify a field's name.
	 *
	 * @param field field to rename
	 * @param newName new name
	 * @return {@link ISqlFieldDescription} with modified field name.
	 */
	public static ISqlFieldDescription renameField(
			ISqlFieldDescription field,
			String newName) {
		// Validated before dispatch, so the same check applies to every kind of description.
		QfsStrings.requireNonNullNorBlank(newName, "New field name");

		return ISqlFieldDescriptionVisitor.switchOnType(
				field,
				singleColumnField -> singleColumnField.toBuilder().name(newName).build(),
				multiColumnField -> multiColumnField.toBuilder().name(newName).build(),
				unnestedVectorColumn -> unnestedVectorColumn.toBuilder().name(newName).build()
		);
	}

	/**
	 * Modify a field's parent table.
	 *
	 * @param field field to modify
	 * @param newTableName table name to replace the old one with
	 * @return the modified field description
	 */
	public static ISqlFieldDescription renameFieldTable(
			ISqlFieldDescription field,
			String newTableName) {
		// Validated before dispatch, so the same check applies to every kind of description.
		QfsStrings.requireNonNullNorBlank(newTableName, "New table name");

		return ISqlFieldDescriptionVisitor.switchOnType(
				field,
				singleColumnField -> singleColumnField.toBuilder().tableName(newTableName).build(),
				multiColumnField -> multiColumnField.toBuilder().tableName(newTableName).build(),
				unnestedVectorColumn -> unnestedVectorColumn.toBuilder().tableName(newTableName).build()
		);
	}
}
