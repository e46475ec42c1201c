package com.selsaren.store.part;

import com.selsaren.util.impl.QfsArrays;

import java.util.List;

/**
 * Describes the fields composing a tuple-like data structure that can be partitioned.
 * <p>
 * An {@code IAvailableFields} can describe a {@link Store}, a message or event for a
 * streaming log, ... Fields are addressed by index and by name.
 */
public interface IPartitioningFormat {

	/**
	 * Returns the list of fields available for partitioning.
	 * <p>
	 * This set of fields may be a strict subset of the actual fields available in
	 * the underlying data model.
	 * <p>
	 * Returned array <em>must</em> be sorted.
	 *
	 * @return The list of fields available for partitioning.
	 */
	int[] getAvailableFields();

	/**
	 * Returns the list of field names available for partitioning.
	 * <p>
	 * The set of field names matches the set of field indices returned by
	 * {@link #getAvailableFields()}. For each field index, its name is given by
	 * <code>fieldNames.get({@link #getAvailableFields()}.indexOf(fieldId))</code>
	 */
	List<String> getAvailableFieldNames();

	/**
	 * Retrieves the identifier of a property field from its name.
	 * <p>
	 * The field may not be available for partitioning.
	 *
	 * @param fieldName The field's name.
	 *
	 * @return The identifier of the field if it exists, {@code -1} otherwise.
	 */
	int getRecordFieldIndex(String fieldName);

	/**
	 * Returns the name of the store this {@code IAvailableFields} describes.
	 *
	 * @return The name of the described store.
	 */
	String getName();

	/**
	 * Returns the name of a valid field based on it's index.
	 *
	 * @param fieldIndex The index of the field.
	 *
	 * @return The name of the field if it exists.
	 *
	 * @throws IllegalArgumentException if the field doesn't exist.
	 */
	default String getFieldName(final int fieldIndex) {
		final int[] fields = getAvailableFields();
		// Names are stored parallel to the available field ids, so a name is found by the id's
		// position, not by the id itself. For example, fields {0, 4, 7} and id 4 give position 1.
		final int position = QfsArrays.indexOf(fields, fieldIndex);
		if (position >= 0) {
			return getAvailableFieldNames().get(position);
		} else {
			// A field that exists in the record but is not available for partitioning also ends
			// here.
			throw new IllegalArgumentException("No field " + fieldIndex);
		}
	}

	/**
	 * Returns {@code true} if and only if the specified field index is a valid field index.
	 *
	 * @param fieldIdx The field's index.
	 *
	 * @return The field's validity.
	 */
	default boolean isValidField(final int fieldIdx) {
		final int[] fields = getAvailableFields();
		// The length test turns an empty field list into false before any search.
		return fields.length > 0 && QfsArrays.contains(fields, fieldIdx);
	}

	/**
	 * Returns {@code true} if and only if the specified field name is a valid field name.
	 *
	 * @param fieldName The field's name.
	 *
	 * @return The field's validity.
	 */
	default boolean isValidField(final String fieldName) {
		final int fieldIdx = getRecordFieldIndex(fieldName);
		// Unknown names give -1 and are rejected first. A known record field still fails when it
		// is not among the available fields.
		return fieldIdx >= 0 && isValidField(fieldIdx);
	}

	/**
	 * An {@code IStorePartitioningFormat} is an {@link IPartitioningFormat} that references
	 * fields of a specific {@link Store}.
	 */
	public interface IStorePartitioningFormat extends IPartitioningFormat {

		/** {@inheritDoc} */
		@Override
		int[] getAvailableFields();

		/** {@inheritDoc} */
		@Override
		default String getName() {
			// Used as a readable label in messages, with the store name quoted.
			return "store '" + getStoreName() + "'";
		}

		/**
		 * Returns the name of the store this {@code IStoreAvailableFields} describes.
		 *
		 * @return the name of the described store.
		 */
		String getStoreName();

		/**
		 * Returns the identifiers of the key fields of the described store.
		 * <p>
		 * The returned identifiers must be a subset of [0 ... storeAvailableFields.{@link #getAvailableFields()}.size()[.
		 *
		 * @return the key fields of the described store, sorted by identifiers.
		 */
		int[] getKeyFields();

		/**
		 * Returns the type of the specified store field.
		 *
		 * @param fieldName The field's name.
		 *
		 * @return The field's type.
		 */
		int getFieldType(String fieldName);

	}

}
