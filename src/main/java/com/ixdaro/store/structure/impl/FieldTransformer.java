package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IFieldTransformer;
import com.ixdaro.store.structure.graph.FieldKey;
import com.ixdaro.util.cells.ICellFunction;
import com.ixdaro.util.cells.impl.MultiTypeCell;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Transforms the content of a field.
 */
public class FieldTransformer implements IFieldTransformer {

	/** Field key of the field whose content is transformed. */
	protected final FieldKey fieldKey;
	/**
	 * Optional previous dictionary for the field whose content is transformed. A null value
	 * means the field was not dictionarized.
	 */
	protected final IDictionary<?> previousDictionary;
	/**
	 * Optional supplier for the dictionary of the field whose content is transformed. A null
	 * value means the field will not be dictionarized.
	 */
	protected final Supplier<IWritableDictionary<Object>> newDictionarySupplier;

	/**
	 * Optional default value. If the source value is null, this default value should be used
	 * instead. Typically please use it only if you are converting a nullable field to a
	 * non-nullable field.
	 */
	protected final Object defaultValue;

	/** List of transformations on the record format's fields. */
	protected final List<ICellFunction> transformations;

	/** The cell function actually implementing the field update. Might be null if not created yet. */
	protected ICellFunction compiledTransformation = null;

	/**
	 * Builds a field transformer which makes the target field non-nullable by providing it with a
	 * new default value.
	 * <p>
	 * Note that this assumes that the field's data type remains the same.
	 *
	 * @param fieldKey the key of the field to make non-nullable
	 * @param newDefaultValue the default value with which to fill the target field where the source
	 *          field has null values
	 * @return a field transformer making the field non-nullable
	 */
	public static FieldTransformer makeNonNullable(final FieldKey fieldKey, final Object newDefaultValue) {
		// No transformations and no dictionary change, so only the null-to-default replacement
		// happens.
		return new FieldTransformer(
				fieldKey,
				null,
				null,
				newDefaultValue,
				List.of());
	}

	/**
	 * Builds a field transformer which changes the field's dictionary.
	 * <p>
	 * Note that this assumes that the dictionary change does not change the field's data type.
	 *
	 * @param fieldKey the key of the field to transform
	 * @param previousDictionary the previous dictionary of the field
	 * @param newDictionarySupplier the supplier for the new dictionary
	 * @return a field transformer changing the field's dictionary
	 */
	public static FieldTransformer changeDictionary(final FieldKey fieldKey, final IDictionary<?> previousDictionary, final Supplier<IWritableDictionary<Object>> newDictionarySupplier) {
		return new FieldTransformer(
				fieldKey,
				previousDictionary,
				newDictionarySupplier,
				null,
				List.of());
	}

	/**
	 * Builds a field transformer which changes the field's data type.
	 * <p>
	 * Note that this assumes that the dictionary remains the same.
	 *
	 * @param fieldKey the key of the field to transform
	 * @param transformation the cell function converting the values
	 * @return a field transformer changing the field's data type
	 */
	public static FieldTransformer changeType(
			final FieldKey fieldKey,
			final ICellFunction transformation) {
		// Exactly one transformation; the source value is read and written without dictionary
		// mapping.
		return new FieldTransformer(
				fieldKey,
				null,
				null,
				null,
				List.of(transformation));
	}

	@Override
	public String getStoreName() {
		return fieldKey.getStore();
	}

	@Override
	public String getFieldName() {
		return fieldKey.getName();
	}

	/**
	 * Built once per instance and then cached, so later calls return the same function;
	 * synchronized so concurrent first calls cannot build two.
	 */
	@Override
	public synchronized ICellFunction getOrCreateTransformation() {
		if (compiledTransformation == null) {
			// These two cells are captured once and reused by every call of the compiled function,
			// so each call overwrites the previous call's intermediate values.
			final MultiTypeCell cell1 = MultiTypeCell.empty();
			final MultiTypeCell cell2 = MultiTypeCell.empty();
			// The supplier is called once, here, not once per record, so every record is mapped
			// into the same new dictionary.
			final IWritableDictionary<Object> newDictionary = newDictionarySupplier == null
					? null
					: newDictionarySupplier.get();

			compiledTransformation = (sourceCell, destinationCell) -> {
				// Computations between two cells.
				// cell1 is ping, cell2 is pong, we are ping-pong-ing.
				MultiTypeCell reader = cell1;
				MultiTypeCell writer = cell2;

				// Read source value.
				if (previousDictionary != null) {
					// A dictionarized source cell holds a dictionary position, not the value, so
					// the value is resolved through the old dictionary first.
					final int position = sourceCell.readInt();
					previousDictionary.copyInto(position, reader);
				} else {
					sourceCell.copyInto(reader);
				}

				// Fill with default value if null.
				if (defaultValue != null && reader.isNull()) {
					reader.write(defaultValue);
				}

				// Apply transformations.
				for (ICellFunction transformation : transformations) {
					transformation.transform(reader, writer);
					// Ping-pong.
					final MultiTypeCell swap = reader;
					reader = writer;
					writer = swap;
				}

				// Write target value.
				if (newDictionary != null) {
					// The target stores the position returned by the new dictionary instead of the
					// value.
					final int newDictionarizedValue = newDictionary.mapFromCell(reader);
					destinationCell.writeInt(newDictionarizedValue);
				} else {
					destinationCell.writeFromCell(reader);
				}
			};
		}
		return compiledTransformation;
	}

	@Override
	public boolean isDictionaryChanged() {
		// True if either side has a dictionary, covering both adding and removing
		// dictionarization.
		return (previousDictionary != null || newDictionarySupplier != null);
	}

	/**
	 * Returns a new transformer and leaves both inputs unchanged. The other transformer's
	 * dictionary supplier and default win when set; its transformations run after this one's.
	 */
	@Override
	public IFieldTransformer combine(final IFieldTransformer otherTransformer) throws IllegalArgumentException {
		if (!(otherTransformer instanceof FieldTransformer)) {
			throw new IllegalArgumentException("Cannot combine "
					+ getClass().getSimpleName() + " with "
					+ otherTransformer.getClass().getSimpleName() + ".");
		}
		final FieldTransformer transformer = (FieldTransformer) otherTransformer;
		// Check they impact the same field
		if (!fieldKey.equals(transformer.fieldKey)) {
			throw new IllegalArgumentException("Cannot combine two transformers that do not impact the same field: "
					+ fieldKey + " and " + transformer.fieldKey + ".");
		}
		// The previous dictionary is always this one's, so the other must have none or the same
		// instance.
		assert(transformer.previousDictionary == null || transformer.previousDictionary == previousDictionary);

		return new FieldTransformer(
				fieldKey,
				previousDictionary,
				getFirstDefined(transformer.newDictionarySupplier, newDictionarySupplier),
				getFirstDefined(transformer.defaultValue, defaultValue),
				Stream.concat(
							transformations.stream(),
							transformer.transformations.stream())
						.collect(Collectors.toList()));
	}

	/**
	 * Returns the first non-null argument, or null if all are null; e.g. (null, s) gives s.
	 */
	@SafeVarargs
	private static <E> E getFirstDefined(final E... values) {
		return Stream.of(values)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}

	/**
	 * @return a human-readable description of a field transformer.
	 */
	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ "{fieldKey=" + fieldKey
				+ ", dictionary: "
				+ ((previousDictionary == null) ? "x" : "o")
				+ " -> "
				+ ((newDictionarySupplier == null) ? "x" : "o")
				+ ", defaultValue=" + defaultValue
				+ ", transformations count=" + transformations.size() + "}";
	}

	/**
	 * Private constructor.
	 *
	 * @param fieldKey key of the field to transform
	 * @param previousDictionary dictionary for the field which might be updated
	 * @param newDictionarySupplier optional supplier of the dictionary for the updated field
	 * @param defaultValue value used when the source field is null
	 * @param transformations list of transformations applying to the same field
	 */
	private FieldTransformer(
			final FieldKey fieldKey,
			final IDictionary<?> previousDictionary,
			final Supplier<IWritableDictionary<Object>> newDictionarySupplier,
			final Object defaultValue,
			final List<ICellFunction> transformations) {
		this.fieldKey = fieldKey;
		this.previousDictionary = previousDictionary;
		this.newDictionarySupplier = newDictionarySupplier;
		this.defaultValue = defaultValue;
		this.transformations = transformations;
	}

}
