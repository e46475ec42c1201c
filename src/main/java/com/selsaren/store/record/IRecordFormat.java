package com.selsaren.store.record;

import com.ixdaro.type.IFieldType;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.record.impl.RecordFormat;

import gnu.trove.TIntCollection;
import gnu.trove.procedure.TIntProcedure;

import java.io.Externalizable;
import java.util.List;

/**
 * Externalizable, so implementations need a public no-arg constructor and must write and read
 * their own state.
 */
public interface IRecordFormat extends Externalizable {

	/**
	 * Return the number of fields in the format
	 * @return
	 */
	public int getFieldCount();

	/**
	 * Return the name of a field, from its index
	 * @param fieldIndex
	 * @return
	 */
	public String getFieldName(int fieldIndex);

	/**
	 * Return field number from field name
	 * @param fieldName
	 * @return
	 */
	public int getFieldIndex(String fieldName);

	/**
	 * Return the java type of the field content
	 * @param fieldIndex
	 * @return
	 */
	public Class<?> getContentClass(int fieldIndex);

	/**
	 * Return the Type of the field content
	 * @param fieldIndex
	 * @return
	 */
	public int getType(int fieldIndex);

	/**
	 * Return the default value of field
	 * @param fieldIndex
	 * @return
	 */
	public Object getDefault(int fieldIndex);

	/**
	 * Return the type of the field
	 * @param fieldIndex
	 * @return
	 */
	public IFieldType getFieldType(int fieldIndex);

	/**
	 * Tells whether the default value of a field should be used for the given data
	 * @param fieldIndex
	 * @param data
	 * @return
	 */
	public boolean useDefault(int fieldIndex, Object data);

	/**
	 * Return a new empty record
	 * @return
	 */
	public IWritableRecord newRecord();

	/**
	 * Return a new record initialized with a tuple of values
	 * @param values
	 * @return
	 */
	public IRecord newRecord(Object ... values);

	/**
	 * Write field default value into a writable record
	 * @param writable
	 * @param fieldIndex
	 */
	public void writeDefault(IWritableRecord writable, int fieldIndex);

	/**
	 * Write field default value into a writable record block
	 *
	 * @param writable
	 * @param row
	 * @param fieldIndex
	 * @param fieldCount
	 * @return null pattern
	 */
	public int writeDefault(IWritableRecordBlock<?> writable, int row, int[] fieldIndex, int fieldCount);

	/**
	 * Return the list of field names
	 *
	 * @return the list of field names
	 */
	public List<String> getFieldNames();

	/**
	 * Return a user-friendly list of fields.
	 * E.g.: Id,Name,Description
	 *
	 * @param from Fields set as a collection.
	 * @return The user-friendly list.
	 */
	default String getFieldNames(TIntCollection from) {
		// Names are joined with commas and no spaces, in the collection's iteration order; an
		// empty collection gives an empty string. For fields Id,Name,Description, {0, 2} gives
		// "Id,Description".
		final StringBuilder sb = new StringBuilder();
		from.forEach(new TIntProcedure() {
			// Kept as a field of the procedure so it survives across calls; it stops a leading
			// comma.
			boolean first = true;
			@Override
			public boolean execute(int value) {
				if (!first) {
					sb.append(",");
				}
				first = false;
				sb.append(getFieldName(value));
				// Returning true keeps the iteration going over every value.
				return true;
			}
		});
		return sb.toString();
	}

	/**
	 * Return non-dictionarized field types
	 *
	 * @return non-dictionarized field types
	 */
	default int[] getNonDictionarizedTypes() {
		final int numFields = getFieldCount();
		final int[] fieldTypes = new int[numFields];

		for (int i = 0; i < numFields; ++i) {
			final int type = this.getType(i);
			// A dictionarized type is reported as its base type; any other type is kept.
			fieldTypes[i] = Types.isDictionary(type)
					? Types.undictionarize(type)
							: type;
		}

		return fieldTypes;
	}

	/**
	 * Compute positional field indexes.
	 * @param format A record format.
	 * @param selectedFields A set of fields.
	 * @return Positional field indexes.
	 * @throws IllegalArgumentException If some field name does not exist in the record format.
	 */
	public static int[] getFieldIndexes(final IRecordFormat format, final List<String> selectedFields)
			throws IllegalArgumentException {

		// The result has the same length and order as selectedFields, and repeated names are kept.
		final int[] idx = new int[selectedFields.size()];
		int i = 0;
		for (final String field : selectedFields) {
			final int id = format.getFieldIndex(field);
			// -1 marks an unknown name; the first unknown name aborts the whole lookup.
			if (id == -1) {
				throw new IllegalArgumentException(field + " does not exist in: " + format.getFieldNames());
			}
			idx[i] = id;
			i++;
		}
		return idx;
	}

	/**
	 * Transforms a {@link RecordFormat format} of records with (optionally) dictionarized fields into an
	 * undictionarized one by replacing said dictionarized fields with their base types.
	 *
	 * @param format
	 *            The format to undictionarize.
	 * @param dictionaries
	 *            The dictionary provider to use.
	 * @return The undictionarized record format.
	 */
	static IRecordFormat undictionarize(IRecordFormat format, IDictionaryProvider dictionaries) {

		// Field order, names and content classes are kept. Only types and defaults change.
		final int fieldCount = format.getFieldCount();

		// Retrieve fields metadata
		final String[] fieldNames = new String[fieldCount];
		final int[] types = new int[fieldCount];
		final Object[] defaultValues = new Object[fieldCount];
		final Class<?>[] contentClasses = new Class[fieldCount];

		for (int i = 0; i < fieldCount; i++) {
			fieldNames[i] = format.getFieldName(i);
			final int type = format.getType(i);
			types[i] = Types.undictionarize(type);
			contentClasses[i] = format.getContentClass(i);

			// The default of a dictionarized field is a position in that field's dictionary, so it
			// is read back into a value. It must be a non-null Integer for the int cast to
			// succeed. Dictionaries are looked up by field index, so the provider must follow this
			// format's field order.
			final Object defaultValue = format.getDefault(i);
			defaultValues[i] = Types.isDictionary(type)
					? dictionaries.getDictionary(i).read((int) defaultValue)
					// not dictionarized
					: defaultValue;
		}

		return new RecordFormat(fieldNames, defaultValues, contentClasses, types);
	}

	/**
	 * Transforms a {@link RecordFormat format} of records with (optionally) non-dictionarized fields into a
	 * dictionarized one by replacing said non-dictionarized fields with their dictionarized version.
	 *
	 * @param format
	 *            The format to dictionarize.
	 * @param dictionaries
	 *            The dictionary provider to use.
	 * @return The dictionarized record format.
	 */
	@SuppressWarnings("unchecked")
	static IRecordFormat dictionarize(IRecordFormat format, IDictionaryProvider dictionaries) {

		// Fields with a dictionary in the provider become dictionarized; fields without one keep
		// their type and default.
		final int fieldCount = format.getFieldCount();

		// Retrieve fields metadata
		final String[] fieldNames = new String[fieldCount];
		final int[] types = new int[fieldCount];
		final Object[] defaultValues = new Object[fieldCount];
		final Class<?>[] contentClasses = new Class[fieldCount];

		for (int i = 0; i < fieldCount; i++) {
			fieldNames[i] = format.getFieldName(i);
			contentClasses[i] = format.getContentClass(i);

			final IDictionary<Object> dic = (IDictionary<Object>) dictionaries.getDictionary(i);
			if (dic != null) {
				final int previousType = format.getType(i);
				// Types.dictionarize is applied even when the previous type is already
				// dictionarized.
				types[i] = Types.dictionarize(previousType);

				final Object defaultValue = format.getDefault(i);
				// An already dictionarized default is already a position and is kept. Otherwise
				// the plain default is turned into its position through the dictionary.
				defaultValues[i] = Types.isDictionary(previousType)
						? defaultValue
						// not dictionarized
						: dic.getPosition(defaultValue);
			} else {
				// same type
				types[i] = format.getType(i);
				defaultValues[i] = format.getDefault(i);
			}
		}

		// The output format has the same field order as the input.
		return new RecordFormat(fieldNames, defaultValues, contentClasses, types);
	}
}
