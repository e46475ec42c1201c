/*
 * Bridges the fluent partitioning API to a PartitioningDescriptionBuilder. Each step adds to the
 * current builder and passes the result to iterationConsumer, which yields the next connection,
 * while end passes the builder to builderConsumer to produce R. A null current builder means no
 * partitioning has been declared yet, so the first step creates a builder. withPartitioning parses
 * a text description and replays it as successive steps. Multi-field modulo and hierarchical
 * partitioning each switch to their own builder kind and refuse to be combined with each other,
 * and multi-field modulo also refuses a second multi-field modulo.
 */
package com.selsaren.desc.impl;

import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.ICanPartition;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IPartitioningNodeDescriptionBuilder;
import com.selsaren.store.part.impl.HierarchicalPartitioningDescriptionBuilder;
import com.selsaren.store.part.impl.IdentityFunctionDescription;
import com.selsaren.store.part.impl.ModuloFunctionDescription;
import com.selsaren.store.part.impl.MultipleFieldsModuloPartitioningDescription;
import com.selsaren.store.part.impl.MultipleFieldsModuloPartitioningDescriptionBuilder;
import com.selsaren.store.part.impl.PartitioningDescriptionBuilder;
import com.selsaren.store.part.impl.PartitioningParser;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Parent connection of {@link PartitioningDescriptionBuilder}.
 *
 * @param <R> The result of {@link ICanPartition#withPartitioning(String)}
 */
public class PartitioningDescriptionBuilderParentConnection<R extends ICanPartition<?>> implements ICanPartition<R> {

	/** Consumer through which  the newly created builder will be passed. */
	protected final Function<PartitioningDescriptionBuilder, PartitioningDescriptionBuilderParentConnection<R>> iterationConsumer;
	/** Consumer through which the result of {@link ICanPartition#withPartitioning(String)} will be passed. */
	protected final Function<PartitioningDescriptionBuilder, R> builderConsumer;
	/** Current builder */
	protected final PartitioningDescriptionBuilder currentBuilder;

	/**
	 * Constructor.
	 * @param iterationConsumer Consumer through which  the newly created builder will be passed.
	 * @param builderConsumer Consumer through which the result of {@link ICanPartition#withPartitioning(String)} will be passed.
	 * @param currentBuilder The {@link PartitioningDescriptionBuilder} from which the rules and conditions shall be added.
	 */
	public PartitioningDescriptionBuilderParentConnection(Function<PartitioningDescriptionBuilder, PartitioningDescriptionBuilderParentConnection<R>> iterationConsumer, Function<PartitioningDescriptionBuilder, R> builderConsumer,
	                                                      PartitioningDescriptionBuilder currentBuilder) {
		super();
		// The builder reference never changes here; progress is carried by the new connection that
		// iterationConsumer returns.
		this.iterationConsumer = iterationConsumer;
		this.builderConsumer = builderConsumer;
		this.currentBuilder = currentBuilder;
	}

	/**
	 * Sets a {@link MultipleFieldsModuloPartitioningDescription} on a list of fields.
	 * @param modulo The modulo of the partitioning.
	 * @param onFields The partitioning fields.
	 * @return the result of {@link #end()}.
	 */
	public R withMultiFieldModuloPartitioning(final int modulo, final String ... onFields) {
		// A null or empty field list is rejected first, then a single field, because this scheme
		// needs at least two fields.
		if(onFields == null || onFields.length == 0) {
			throw new ConfigurationException("No partitioning fields", "Add a partitioning field for this partitioning");
		}
		else if(onFields.length == 1) {
			throw new ConfigurationException("The input has only one partitioning field.", "This partitioning scheme must have at least two partitioning fields.");
		}
    	else if(currentBuilder != null && currentBuilder instanceof HierarchicalPartitioningDescriptionBuilder) {
		    throw new ConfigurationException("Could not combine multiple field modulo partitioning with a hierarchical partitioning",
				    "Use either the multiple field modulo partitioning or the other partitioning");
	    }
		else if(currentBuilder != null && currentBuilder instanceof MultipleFieldsModuloPartitioningDescriptionBuilder) {
			throw new ConfigurationException("Could not combine multiple field modulo partitioning with another multiple field modulo partitioning",
					"Use either the multiple field modulo partitioning or the other partitioning");
		}
		else{
			// When earlier steps exist, the current builder is passed to the new multi-field
			// builder instead of starting from scratch.
			final PartitioningDescriptionBuilder builder = this.currentBuilder == null ?new MultipleFieldsModuloPartitioningDescriptionBuilder(onFields, modulo) : new MultipleFieldsModuloPartitioningDescriptionBuilder(
					this.currentBuilder,
					onFields,
					modulo
			);
			// The step is closed immediately with end, so no further partitioning can be chained
			// after a multi-field modulo.
			return this.iterationConsumer.apply(builder).end();
	    }
	}

	/**
	 * Ends the partitioning.
	 * @return the result of {@link ICanPartition#withPartitioning(String)} from the {@link #builderConsumer}.
	 */
	protected R end() {
		// If no step was ever taken, builderConsumer receives a null builder.
		return this.builderConsumer.apply(this.currentBuilder);
	}
	
	/**
	 * Returns a connection rather than R, so callers either chain another step or call end; with
	 * no builder yet, a plain PartitioningDescriptionBuilder is created.
	 */
	protected PartitioningDescriptionBuilderParentConnection<R> addSubPartitioning(final String field, final IPartitioningFunctionDescription function) {
		final PartitioningDescriptionBuilder builder;
		if(this.currentBuilder == null) {
			builder = new PartitioningDescriptionBuilder();
		} else {
			builder = this.currentBuilder;
		}
		return this.iterationConsumer.apply(builder.addSubPartitioning(field, function));
	}

	@Override
	public R withPartitioning(String desc) {
		final IPartitioningDescription parsed = PartitioningParser.parsePartitioning(desc);
		PartitioningDescriptionBuilderParentConnection<R> currentBuilder = this;
		if(parsed instanceof MultipleFieldsModuloPartitioningDescription) {
			final MultipleFieldsModuloPartitioningDescription multiDesc = (MultipleFieldsModuloPartitioningDescription) parsed;
			final int end = multiDesc.getStandaloneFields().size();
			// Standalone fields and functions are paired by index, each becoming one
			// sub-partitioning on the connection returned by the previous step.
			for(int i =0; i < end; i++) {
				currentBuilder = currentBuilder.addSubPartitioning(multiDesc.getStandaloneFields().get(i), multiDesc.getStandaloneFunctions().get(i));
			}
			
			final MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription multiFunc =
					multiDesc.getMultiFieldFunction();
			// The multi-field part is added last, on top of the replayed steps; if it lists only
			// one field, withModuloPartitioning routes it to a single-field modulo instead.
			return currentBuilder.withModuloPartitioning(multiFunc.getCardinality(), multiFunc.getFields().toArray(new String[0]));
		} else {
			// Fields and functions are paired by index; with no parsed fields, end runs on this
			// connection unchanged.
			for(int i =0; i < parsed.getPartitioningFields().size(); i++) {
				currentBuilder = currentBuilder.addSubPartitioning(parsed.getPartitioningFields().get(i), parsed.getPartitioningFunctions().get(i));
			}
			return currentBuilder.end();
		}
	}

	@Override
	public R withValuePartitioningOn(String onField) {
		// Value partitioning is one sub-partitioning with the identity function, closed at once.
		return this.addSubPartitioning(onField, IdentityFunctionDescription.INSTANCE).end();
	}

	@Override
	public R withModuloPartitioning(int modulo, final String ... onFields) {
		// Example: (8, "a") becomes a modulo 8 sub-partitioning on a, while (8, "a", "b") goes to
		// the multi-field path; an empty array also goes there and is rejected.
		if (onFields.length == 1) {
			return this.withModuloPartitioning(onFields[0], modulo);
		} else {
			return withMultiFieldModuloPartitioning(modulo, onFields);
		}
	}

	@Override
	public R withModuloPartitioning(String field, int modulo) {
		return this.addSubPartitioning(field, new ModuloFunctionDescription(modulo)).end();
	}

	@Override
	public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<R> withPartitioningOn(String field) {
		// Once a multi-field modulo builder is current, hierarchical partitioning cannot be added.
		if(currentBuilder != null && currentBuilder instanceof MultipleFieldsModuloPartitioningDescriptionBuilder) {
			throw new ConfigurationException("Could not combine multiple field modulo partitioning with a hierarchical partitioning",
					"Use either the multiple field modulo partitioning or the other partitioning");
		}
		else{
			final HierarchicalPartitioningDescriptionBuilder hierarchicalPartitioning = this.currentBuilder == null ? new HierarchicalPartitioningDescriptionBuilder() :
				new HierarchicalPartitioningDescriptionBuilder(this.currentBuilder);
			// Deferred so that builderConsumer is applied to the hierarchical builder only when
			// the root node finishes, not to the current builder.
			final Supplier<R> resultConsumer = () -> this.builderConsumer.apply(hierarchicalPartitioning);
			return hierarchicalPartitioning.withRootNode(resultConsumer).withPartitioningOn(field);
		}
	}

}
