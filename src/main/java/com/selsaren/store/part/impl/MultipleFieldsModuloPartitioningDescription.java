package com.selsaren.store.part.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;
import com.syvirel.fwk.IClone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The description of a {@link MultipleFieldsModuloPartitioning}: standalone fields with their own
 * functions, and a modulo on the combined values of several other fields.
 */
public class MultipleFieldsModuloPartitioningDescription implements IPartitioningDescription {

	/** All the partitioning fields */
	protected final List<String> fields;

	/** The standalone fields */
	protected final List<String> standaloneFields;

	/** The functions of the standalone fields */
	protected final List<IPartitioningFunctionDescription> standaloneFunctions;

	/** The modulo on several fields */
	protected final MultipleFieldsModuloFunctionDescription multiFieldFunction;

	/**
	 * Constructor.
	 *
	 * @param fields all the partitioning fields
	 * @param standaloneFields the standalone fields
	 * @param standaloneFunctions the functions of the standalone fields
	 * @param multiFieldFunction the modulo on several fields
	 */
	public MultipleFieldsModuloPartitioningDescription(
			final List<String> fields,
			final List<String> standaloneFields,
			final List<IPartitioningFunctionDescription> standaloneFunctions,
			final MultipleFieldsModuloFunctionDescription multiFieldFunction) {
		this.fields = fields;
		this.standaloneFields = standaloneFields;
		this.standaloneFunctions = standaloneFunctions;
		this.multiFieldFunction = multiFieldFunction;
	}

	/**
	 * @return the standalone fields
	 */
	public List<String> getStandaloneFields() {
		return this.standaloneFields;
	}

	/**
	 * @return the functions of the standalone fields
	 */
	public List<IPartitioningFunctionDescription> getStandaloneFunctions() {
		return this.standaloneFunctions;
	}

	/**
	 * @return the modulo on several fields
	 */
	public MultipleFieldsModuloFunctionDescription getMultiFieldFunction() {
		return this.multiFieldFunction;
	}

	@Override
	public List<String> getPartitioningFields() {
		return Collections.unmodifiableList(this.fields);
	}

	@Override
	public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
		final List<IPartitioningFunctionDescription> result = new ArrayList<>(this.standaloneFunctions);
		final IPartitioningFunctionDescription modulo = new ModuloFunctionDescription(this.multiFieldFunction.modulo);
		for (int i = this.standaloneFunctions.size(); i < this.fields.size(); i++) {
			result.add(modulo);
		}
		return result;
	}

	@Override
	public String toHumanString() {
		return java.util.stream.Stream.concat(
				IntStream.range(0, this.standaloneFields.size()).mapToObj(i -> this.standaloneFunctions.get(i).toHumanString(this.standaloneFields.get(i))),
				java.util.stream.Stream.of(this.multiFieldFunction.toHumanString()))
				.collect(Collectors.joining(" | "));
	}

	@Override
	public IPartitioning toPartitioning(final IPartitioningFormat format, final Function<String, ? extends IWritableDictionary<?>> dictionaryProvider) {
		final int[] fields = this.standaloneFields.stream().mapToInt(format::getRecordFieldIndex).toArray();
		final IntIntFunction[] functions = this.standaloneFunctions.stream().map(IPartitioningFunctionDescription::toFunction).toArray(IntIntFunction[]::new);
		PartitioningUtil.sortFieldsAndFunctions(fields, functions, 0, fields.length);
		return new MultipleFieldsModuloPartitioning(
				new APartitioningWithCartesianAsSubPartitioning.CartesianSubPartitioning(fields, functions),
				this.multiFieldFunction.toFunction(format));
	}

	@Override
	public void validate(final IPartitioningFormat.IStorePartitioningFormat format) throws ConfigurationException {
		final Set<String> seen = new HashSet<>();
		for (final String field : this.fields) {
			if (!format.isValidField(field)) {
				throw new ConfigurationException(
						"Store " + format.getStoreName() + ": the field " + field + " cannot be used for the partitioning.",
						"Use one of the fields " + format.getAvailableFieldNames() + ".");
			}
			if (!seen.add(field)) {
				throw new ConfigurationException(
						"Store " + format.getStoreName() + ": Duplicated fields in provided list " + this.fields + ".",
						"A partitioning field can only be used once to define the partitioning.");
			}
		}
	}

	@Override
	public boolean isUsedForPartitioning(final String fieldName) {
		return this.fields.contains(fieldName);
	}

	@Override
	public IPartitioningDescription clone() {
		return new MultipleFieldsModuloPartitioningDescription(
				new ArrayList<>(this.fields),
				new ArrayList<>(this.standaloneFields),
				this.standaloneFunctions.stream().map(IClone::clone).collect(Collectors.toList()),
				this.multiFieldFunction.clone());
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.standaloneFields, this.standaloneFunctions, this.multiFieldFunction);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof MultipleFieldsModuloPartitioningDescription)) {
			return false;
		}
		final MultipleFieldsModuloPartitioningDescription other = (MultipleFieldsModuloPartitioningDescription) obj;
		return this.standaloneFields.equals(other.standaloneFields)
				&& this.standaloneFunctions.equals(other.standaloneFunctions)
				&& this.multiFieldFunction.equals(other.multiFieldFunction);
	}

	@Override
	public String toString() {
		return toHumanString();
	}

	/**
	 * The description of a modulo on the combined values of several fields.
	 */
	public static class MultipleFieldsModuloFunctionDescription implements IClone<MultipleFieldsModuloFunctionDescription> {

		/** The fields */
		protected final List<String> fields;

		/** The modulo */
		protected final int modulo;

		/**
		 * Constructor.
		 *
		 * @param fields the fields
		 * @param modulo the modulo, at least 1
		 */
		public MultipleFieldsModuloFunctionDescription(final List<String> fields, final int modulo) {
			ModuloFunctionDescription.validate(modulo);
			this.fields = new ArrayList<>(fields);
			this.modulo = modulo;
		}

		/**
		 * @return the fields, that can be added to
		 */
		public List<String> getFields() {
			return this.fields;
		}

		/**
		 * @return the modulo: the number of partitions of the function
		 */
		public int getCardinality() {
			return this.modulo;
		}

		/**
		 * @param format the format of the partitioned records
		 * @return the function
		 */
		public MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction toFunction(final IPartitioningFormat format) {
			return new MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction(
					this.fields.stream().mapToInt(format::getRecordFieldIndex).toArray(), this.modulo);
		}

		/**
		 * @return the text form of the function
		 */
		public String toHumanString() {
			return ModuloFunctionDescription.FUNCTION_NAME + this.modulo + "(" + String.join(", ", this.fields) + ")";
		}

		@Override
		public MultipleFieldsModuloFunctionDescription clone() {
			return new MultipleFieldsModuloFunctionDescription(this.fields, this.modulo);
		}

		@Override
		public int hashCode() {
			return 31 * this.fields.hashCode() + this.modulo;
		}

		@Override
		public boolean equals(final Object obj) {
			return obj instanceof MultipleFieldsModuloFunctionDescription
					&& ((MultipleFieldsModuloFunctionDescription) obj).modulo == this.modulo
					&& ((MultipleFieldsModuloFunctionDescription) obj).fields.equals(this.fields);
		}

		@Override
		public String toString() {
			return toHumanString();
		}
	}

}
