package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioningDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the description of a partitioning with a modulo on the combined values of several fields,
 * and possibly other fields with their own functions.
 */
public class MultipleFieldsModuloPartitioningDescriptionBuilder extends PartitioningDescriptionBuilder {

	/** The fields of the modulo */
	protected final List<String> moduloFields;

	/** The modulo */
	protected final int modulo;

	/**
	 * Constructor.
	 *
	 * @param onFields the fields of the modulo
	 * @param modulo the modulo
	 */
	public MultipleFieldsModuloPartitioningDescriptionBuilder(final String[] onFields, final int modulo) {
		super();
		this.moduloFields = Arrays.asList(onFields);
		this.modulo = modulo;
		ModuloFunctionDescription.validate(modulo);
	}

	/**
	 * Constructor keeping the fields of another builder.
	 *
	 * @param base the other builder
	 * @param onFields the fields of the modulo
	 * @param modulo the modulo
	 */
	public MultipleFieldsModuloPartitioningDescriptionBuilder(final PartitioningDescriptionBuilder base, final String[] onFields, final int modulo) {
		super(base);
		this.moduloFields = Arrays.asList(onFields);
		this.modulo = modulo;
		ModuloFunctionDescription.validate(modulo);
	}

	@Override
	public IPartitioningDescription build() {
		final List<String> allFields = new ArrayList<>(this.fields);
		allFields.addAll(this.moduloFields);
		return new MultipleFieldsModuloPartitioningDescription(
				allFields,
				new ArrayList<>(this.fields),
				new ArrayList<>(this.functions),
				new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(this.moduloFields, this.modulo));
	}

}
