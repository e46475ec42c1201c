package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFunctionDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the description of a partitioning on fields, each with its own function.
 */
public class PartitioningDescriptionBuilder {

	/** The partitioning fields */
	protected final List<String> fields;

	/** The function of each field */
	protected final List<IPartitioningFunctionDescription> functions;

	/**
	 * Constructor of a builder without partitioning field.
	 */
	public PartitioningDescriptionBuilder() {
		this.fields = new ArrayList<>();
		this.functions = new ArrayList<>();
	}

	/**
	 * Constructor of a builder starting with the fields of another one.
	 *
	 * @param base the other builder
	 */
	public PartitioningDescriptionBuilder(final PartitioningDescriptionBuilder base) {
		this.fields = new ArrayList<>(base.fields);
		this.functions = new ArrayList<>(base.functions);
	}

	/**
	 * Partitions on one more field.
	 *
	 * @param field the field
	 * @param function its function
	 * @return this builder
	 */
	public PartitioningDescriptionBuilder addSubPartitioning(final String field, final IPartitioningFunctionDescription function) {
		this.fields.add(field);
		this.functions.add(function);
		return this;
	}

	/**
	 * @return the description of the partitioning, constant without field
	 */
	public IPartitioningDescription build() {
		if (this.fields.isEmpty()) {
			return ConstantPartitioningDescription.INSTANCE;
		}
		return new HierarchicalPartitioningDescription(
				new PartitioningNodeDescription(new ArrayList<>(this.fields), new ArrayList<>(this.functions), Collections.emptyMap()));
	}

}
