/*
 * Accumulates drillthrough settings (hidden columns, header ordering, calculated columns and
 * column sets, error and unknown-column behaviors, a row cap and a queried-measure flag) and turns
 * them into an IDrillthroughProperties. Every with-, hide- or ignore- call returns a new builder
 * carrying the changed value, so a chain of calls threads state through successive instances, not
 * through mutation. end() hands the result to the stored function and returns whatever that
 * function yields, which lets the builder sit inside a larger fluent chain, while build() just
 * returns the properties. The no-argument calculated-column methods open a nested builder whose
 * result is routed back through the matching one-argument overload.
 */
package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.impl.Empty;
import com.syvirel.biz.pivot.context.drillthrough.ICanStartBuildingDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingCalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingCalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.definitions.builder.impl.ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.builder.impl.ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder;
import com.syvirel.fwk.ordering.IComparator;

import java.util.function.Function;

/**
 * An {@link ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder} implementation
 * holding the drillthrough properties and passing the built properties to a function.
 *
 * @param <ParentT> the type returned by {@link ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder#end()}.
 */
public class ResultConsumerDrillthroughPropertiesBuilder<ParentT> implements ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> {

	/**
	 * Receives the finished properties in end(); its return value becomes the return value of
	 * end(), so it decides where the chain continues.
	 */
	protected final Function<IDrillthroughProperties, ParentT> resultConsumer;

	/**
	 * Names of columns to hide, in the order hideColumn was called; duplicates are kept as given.
	 */
	protected final ImmutableList<String> hiddenColumns;
	/**
	 * Left null unless withHeaderComparator is called, and passed to the properties as is.
	 */
	protected final IComparator<String> headersComparator;
	/**
	 * Calculated columns in the order they were added, whether one at a time or through the
	 * varargs overload.
	 */
	protected final ImmutableList<ICalculatedDrillthroughColumnDescription> calculatedColumns;
	protected final ImmutableList<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets;
	/**
	 * Passed to the properties through setBehavior, not a setter named after errors.
	 */
	protected final IDrillthroughProperties.DrillthroughBehavior errorBehavior;
	protected final IDrillthroughProperties.DrillthroughBehavior unknownColumnBehavior;
	/**
	 * Boxed so that null can mean the row cap was never set; withMaxRows is the only method that
	 * fills it.
	 */
	protected final Integer maxRows;
	protected final Boolean ignoreQueriedMeasure;

	/**
	 * Starts from empty lists and null for every other setting, so a fresh builder yields
	 * properties where only the lists are non-null.
	 */
	public ResultConsumerDrillthroughPropertiesBuilder(Function<IDrillthroughProperties, ParentT> resultConsumer) {
		this(resultConsumer, Empty.list(), null, Empty.list(), Empty.list(), null, null, null, null);
	}

	/**
	 * Takes every field explicitly; each copy-on-change method calls this with all current values
	 * and one replaced.
	 */
	public ResultConsumerDrillthroughPropertiesBuilder(Function<IDrillthroughProperties, ParentT> resultConsumer,
															 ImmutableList<String> hiddenColumns,
															 IComparator<String> headersComparator,
															 ImmutableList<ICalculatedDrillthroughColumnDescription> calculatedColumns,
															 ImmutableList<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets,
															 IDrillthroughProperties.DrillthroughBehavior errorBehavior,
															 IDrillthroughProperties.DrillthroughBehavior unknownColumnBehavior,
															 Integer maxRows,
															 Boolean ignoreQueriedMeasure) {
		this.resultConsumer = resultConsumer;
		this.hiddenColumns = hiddenColumns;
		this.headersComparator = headersComparator;
		this.calculatedColumns = calculatedColumns;
		this.calculatedColumnSets = calculatedColumnSets;
		this.errorBehavior = errorBehavior;
		this.unknownColumnBehavior = unknownColumnBehavior;
		this.maxRows = maxRows;
		this.ignoreQueriedMeasure = ignoreQueriedMeasure;
	}

	/**
	 * Creates a new DrillthroughProperties on every call, so calling build() or end() twice gives
	 * two separate objects holding the same settings.
	 */
	protected IDrillthroughProperties toDrillthroughProperties() {
		DrillthroughProperties drillthroughProperties = new DrillthroughProperties();
		// Converts each accumulated list with toList() before handing it over, so the properties
		// receive a list of their own type.
		drillthroughProperties.setHiddenColumns(hiddenColumns.toList());
		drillthroughProperties.setHeadersComparator(headersComparator);
		drillthroughProperties.setCalculatedColumns(calculatedColumns.toList());
		drillthroughProperties.setCalculatedColumnSets(calculatedColumnSets.toList());
		drillthroughProperties.setBehavior(errorBehavior);
		drillthroughProperties.setUnknownColumnBehavior(unknownColumnBehavior);
		drillthroughProperties.setMaxRows(maxRows);
		drillthroughProperties.setIgnoreQueriedMeasure(ignoreQueriedMeasure);
		return drillthroughProperties;
	}

	/**
	 * Finishes the chain: builds the properties and returns what the result consumer makes of
	 * them, for example the parent builder that created this one.
	 */
	@Override
	public ParentT end() {
		return resultConsumer.apply(toDrillthroughProperties());
	}

	/**
	 * Returns the properties directly without calling the result consumer.
	 */
	@Override
	public IDrillthroughProperties build() {
		return toDrillthroughProperties();
	}

	/**
	 * The parameter shadows the field, so the new builder gets the given comparator and all other
	 * settings unchanged.
	 */
	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withHeaderComparator(IComparator<String> headersComparator) {
		return new ResultConsumerDrillthroughPropertiesBuilder<>(resultConsumer, hiddenColumns, headersComparator, calculatedColumns, calculatedColumnSets, errorBehavior, unknownColumnBehavior, maxRows, ignoreQueriedMeasure);
	}

	/**
	 * Passes calculatedColumns.add(...) to a new builder; this builder's own field reference stays
	 * as it was.
	 */
	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withCalculatedColumn(ICalculatedDrillthroughColumnDescription calculatedColumn) {
		return new ResultConsumerDrillthroughPropertiesBuilder<>(resultConsumer, hiddenColumns, headersComparator, calculatedColumns.add(calculatedColumn), calculatedColumnSets, errorBehavior, unknownColumnBehavior, maxRows, ignoreQueriedMeasure);
	}

	@Override
	public ICanStartBuildingCalculatedDrillthroughColumnDescription.ICalculatedDrillthroughColumnDescriptionBuilder<ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT>> withCalculatedColumn() {
		// The nested builder receives this::withCalculatedColumn as its consumer, so the column it
		// hands to that consumer goes through the one-argument overload above and the caller gets
		// back a drillthrough builder with that column appended.
		return new ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<>(this::withCalculatedColumn);
	}

	/**
	 * Appends all given columns at once, keeping their argument order after any already added.
	 */
	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withCalculatedColumns(ICalculatedDrillthroughColumnDescription... columns) {
		return new ResultConsumerDrillthroughPropertiesBuilder<>(resultConsumer, hiddenColumns, headersComparator, calculatedColumns.addAll(columns), calculatedColumnSets, errorBehavior, unknownColumnBehavior, maxRows, ignoreQueriedMeasure);
	}

	/**
	 * Same copy-on-change pattern as the single calculated column, applied to the column-set list.
	 */
	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withCalculatedColumnSet(ICalculatedDrillthroughColumnSetDescription columnSet) {
		return new ResultConsumerDrillthroughPropertiesBuilder<>(resultConsumer, hiddenColumns, headersComparator, calculatedColumns, calculatedColumnSets.add(columnSet), errorBehavior, unknownColumnBehavior, maxRows, ignoreQueriedMeasure);
	}

	@Override
	public ICanStartBuildingCalculatedDrillthroughColumnSetDescription.ICalculatedDrillthroughColumnSetDescriptionBuilder<ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT>> withCalculatedColumnSet() {
		// Mirrors the nested column builder: the column set it passes to its consumer is appended
		// by the one-argument withCalculatedColumnSet.
		return new ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder<>(this::withCalculatedColumnSet);
	}

	/**
	 * Appends every given column set in argument order.
	 */
	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withCalculatedColumnSets(ICalculatedDrillthroughColumnSetDescription... columnSets) {
		return new ResultConsumerDrillthroughPropertiesBuilder<>(resultConsumer, hiddenColumns, headersComparator, calculatedColumns, calculatedColumnSets.addAll(columnSets), errorBehavior, unknownColumnBehavior, maxRows, ignoreQueriedMeasure);
	}

	/**
	 * Each call adds one more name; calling it twice with the same name lists that column twice.
	 */
	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> hideColumn(String column) {
		return new ResultConsumerDrillthroughPropertiesBuilder<>(resultConsumer, hiddenColumns.add(column), headersComparator, calculatedColumns, calculatedColumnSets, errorBehavior, unknownColumnBehavior, maxRows, ignoreQueriedMeasure);
	}

	/**
	 * The int parameter shadows the field and is autoboxed into the Integer slot, so for example
	 * withMaxRows(500) yields a builder whose properties get 500.
	 */
	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withMaxRows(int maxRows) {
		return new ResultConsumerDrillthroughPropertiesBuilder<>(resultConsumer, hiddenColumns, headersComparator, calculatedColumns, calculatedColumnSets, errorBehavior, unknownColumnBehavior, maxRows, ignoreQueriedMeasure);
	}

	/**
	 * The boolean parameter shadows the field and is boxed, replacing any earlier value.
	 */
	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> ignoreQueriedMeasure(boolean ignoreQueriedMeasure) {
		return new ResultConsumerDrillthroughPropertiesBuilder<>(resultConsumer, hiddenColumns, headersComparator, calculatedColumns, calculatedColumnSets, errorBehavior, unknownColumnBehavior, maxRows, ignoreQueriedMeasure);
	}

	/**
	 * Replaces the value later passed to setBehavior; all other settings carry over.
	 */
	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withErrorBehavior(IDrillthroughProperties.DrillthroughBehavior behavior) {
		return new ResultConsumerDrillthroughPropertiesBuilder<>(resultConsumer, hiddenColumns, headersComparator, calculatedColumns, calculatedColumnSets, behavior, unknownColumnBehavior, maxRows, ignoreQueriedMeasure);
	}

	/**
	 * Replaces only the unknown-column behavior, leaving the error behavior as it was.
	 */
	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ParentT> withUnknownColumnBehavior(IDrillthroughProperties.DrillthroughBehavior behavior) {
		return new ResultConsumerDrillthroughPropertiesBuilder<>(resultConsumer, hiddenColumns, headersComparator, calculatedColumns, calculatedColumnSets, errorBehavior, behavior, maxRows, ignoreQueriedMeasure);
	}
}
