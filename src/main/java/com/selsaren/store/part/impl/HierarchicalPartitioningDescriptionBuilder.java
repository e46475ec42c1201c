package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IPartitioningNodeDescriptionBuilder;
import com.selsaren.store.part.IPartitioningNodeDescriptionBuilder.ICanAddSpecialPartitioningRule;
import com.selsaren.store.part.IPartitioningNodeDescriptionBuilder.ICanAddSubPartitioning;
import com.selsaren.store.part.IPartitioningNodeDescriptionBuilder.ICanHaveDefaultPartitioning;
import com.selsaren.store.part.IPartitioningNodeDescriptionBuilder.ICanHaveField;
import com.selsaren.store.part.IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Builds the description of a hierarchical partitioning, node by node.
 */
public class HierarchicalPartitioningDescriptionBuilder extends PartitioningDescriptionBuilder {

	/** The root node, once built */
	protected PartitioningNodeDescription root;

	/**
	 * Constructor.
	 */
	public HierarchicalPartitioningDescriptionBuilder() {
		super();
	}

	/**
	 * Constructor whose root node starts with the fields of another builder.
	 *
	 * @param base the other builder
	 */
	public HierarchicalPartitioningDescriptionBuilder(final PartitioningDescriptionBuilder base) {
		super(base);
	}

	/**
	 * Starts the description of the root node.
	 *
	 * @param resultConsumer gives the result once the root node is complete
	 * @return the builder of the root node
	 * @param <R> the type of the result
	 */
	public <R> IPartitioningNodeDescriptionBuilder.IDescriptionBuilder<R> withRootNode(final Supplier<R> resultConsumer) {
		final NodeBuilder<R> builder = new NodeBuilder<>(node -> {
			this.root = node;
			return resultConsumer.get();
		});
		builder.subFields.addAll(this.fields);
		builder.subFunctions.addAll(this.functions);
		return builder;
	}

	@Override
	public IPartitioningDescription build() {
		if (this.root == null) {
			return super.build();
		}
		return new HierarchicalPartitioningDescription(this.root);
	}

	/**
	 * Builds the description of a node.
	 *
	 * @param <P> the type given back when the node is complete
	 */
	protected static class NodeBuilder<P> implements IPartitioningNodeDescriptionBuilder.IDescriptionBuilder<P> {

		/** Gives back the parent once the node is complete */
		protected final Function<PartitioningNodeDescription, P> onEnd;

		/** The decision field, null when there is none */
		protected String decisionField;

		/** The function of the decision field for the values without child */
		protected IPartitioningFunctionDescription decisionFunction = PartitioningUtil.ConstantFunctionDescription.INSTANCE;

		/** The child nodes, by decision value */
		protected final Map<Object, PartitioningNodeDescription> children = new LinkedHashMap<>();

		/** The other fields */
		protected final List<String> subFields = new ArrayList<>();

		/** The functions of the other fields */
		protected final List<IPartitioningFunctionDescription> subFunctions = new ArrayList<>();

		/** The modulo on several fields, null when there is none */
		protected MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription multiFieldModulo;

		/** Whether the modulo is on the key fields left by the ancestors */
		protected boolean multiFieldModuloOverKey;

		protected NodeBuilder(final Function<PartitioningNodeDescription, P> onEnd) {
			this.onEnd = onEnd;
		}

		/** @return the description of the node */
		protected PartitioningNodeDescription toDescription() {
			final List<String> fields = new ArrayList<>();
			final List<IPartitioningFunctionDescription> functions = new ArrayList<>();
			if (this.decisionField != null) {
				fields.add(this.decisionField);
				functions.add(this.decisionFunction);
			}
			fields.addAll(this.subFields);
			functions.addAll(this.subFunctions);
			if (this.multiFieldModulo != null) {
				return new PartitioningNodeWithMultiFieldModuloDescription(fields, functions, this.multiFieldModulo, this.multiFieldModuloOverKey, this.children);
			}
			return new PartitioningNodeDescription(fields, functions, this.children);
		}

		@Override
		public P end() {
			return this.onEnd.apply(toDescription());
		}

		@Override
		public ICanHaveSpecialPartitioningRule<P> withPartitioningOn(final String field) {
			this.decisionField = field;
			return this;
		}

		@Override
		public ICanHaveField<ICanAddSpecialPartitioningRule<P>> forValues(final Object... values) {
			return new NodeBuilder<>(child -> {
				for (final Object value : values) {
					this.children.put(value, child);
				}
				return this;
			});
		}

		@Override
		public ICanHaveDefaultPartitioning<P> forOthers() {
			return this;
		}

		@Override
		public P withSinglePartition() {
			return end();
		}

		@Override
		public ICanAddSubPartitioning<P> useModuloPartitioning(final String field, final int modulo) {
			return withModuloPartitioning(field, modulo);
		}

		@Override
		public ICanAddSubPartitioning<P> useModuloPartitioning(final int modulo, final String... fields) {
			return withModuloPartitioning(modulo, fields);
		}

		@Override
		public P useModuloPartitioningOnAvailableKeyFields(final int modulo) {
			return withModuloPartitioningOnAvailableKeyFields(modulo);
		}

		@Override
		public ICanAddSubPartitioning<P> useValuePartitioningOn(final String field) {
			return withValuePartitioningOn(field);
		}

		@Override
		public ICanAddSubPartitioning<P> useModuloPartitioning(final int partitioningModulus) {
			this.decisionFunction = new ModuloFunctionDescription(partitioningModulus);
			return this;
		}

		@Override
		public ICanAddSubPartitioning<P> useValuePartitioning() {
			this.decisionFunction = IdentityFunctionDescription.INSTANCE;
			return this;
		}

		@Override
		public ICanAddSubPartitioning<P> useConstantPartitioning() {
			this.decisionFunction = PartitioningUtil.ConstantFunctionDescription.INSTANCE;
			return this;
		}

		@Override
		public P useSinglePartition() {
			return useConstantPartitioning().end();
		}

		@Override
		public P withModuloPartitioningOnAvailableKeyFields(final int modRate) {
			this.multiFieldModulo = new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(new ArrayList<>(), modRate);
			this.multiFieldModuloOverKey = true;
			return end();
		}

		@Override
		public ICanAddSubPartitioning<P> withModuloPartitioning(final String partitioningField, final int partitioningModulus) {
			this.subFields.add(partitioningField);
			this.subFunctions.add(new ModuloFunctionDescription(partitioningModulus));
			return this;
		}

		@Override
		public ICanAddSubPartitioning<P> withModuloPartitioning(final int partitioningModulus, final String... partitioningFields) {
			if (partitioningFields.length == 1) {
				return withModuloPartitioning(partitioningFields[0], partitioningModulus);
			}
			this.multiFieldModulo = new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(
					Arrays.asList(partitioningFields), partitioningModulus);
			this.multiFieldModuloOverKey = false;
			return this;
		}

		@Override
		public ICanAddSubPartitioning<P> withValuePartitioningOn(final String partitioningField) {
			this.subFields.add(partitioningField);
			this.subFunctions.add(IdentityFunctionDescription.INSTANCE);
			return this;
		}
	}

}
