package com.syvirel.biz.pivot.context.drillthrough;

import com.syvirel.biz.pivot.context.IContextValueBuilder;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingCalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingCalculatedDrillthroughColumnSetDescription;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Builder interface for {@link IDrillthroughProperties}.
 */
public interface ICanStartBuildingDrillthroughProperties<ParentBuilderT> {
	/**
	 * @return the builder to build the drillthrough properties
	 */
	IDrillthroughPropertiesBuilder<ParentBuilderT> withDrillthroughProperties();
	
	/**
	 * Interface for {@link IDrillthroughProperties} builders.
	 */
	public interface IDrillthroughPropertiesBuilder<ParentBuilderT> extends ICanHaveHeaderComparator<ParentBuilderT>,
			ICanHideColumn<ParentBuilderT>,
			ICanHaveCalculatedColumn<ParentBuilderT>,
			ICanHaveCalculatedColumnSet<ParentBuilderT>,
			ICanHaveMaxRows<ParentBuilderT>,
			ICanIgnoreQueriedMeasure<ParentBuilderT>,
			ICanSetErrorBehavior<ParentBuilderT>,
			ICanSetUnknownColumnBehavior<ParentBuilderT>,
			ICanStartBuildingDrillthroughProperties.ICanBuild<ParentBuilderT> {
		// Nothing to do : inherits other interfaces
	}

	/**
	 * Builder interface which can set header comparator.
	 */
	public interface ICanHaveHeaderComparator<ParentBuilderT> {
		/**
		 * Set {@link IComparator} for header
		 * 
		 * @param comparator
		 *            A comparator
		 */
		IDrillthroughPropertiesBuilder<ParentBuilderT> withHeaderComparator(IComparator<String> comparator);
	}

	/**
	 * Builder interface which can hide a column.
	 */
	public interface ICanHideColumn<ParentBuilderT> {
		/**
		 * @param column
		 *            A column to be hidden
		 */
		IDrillthroughPropertiesBuilder<ParentBuilderT> hideColumn(String column);
	}

	/**
	 * Builder interface which can have a new calculated header.
	 */
	public interface ICanHaveCalculatedColumn<ParentBuilderT> extends
			ICanStartBuildingCalculatedDrillthroughColumnDescription<IDrillthroughPropertiesBuilder<ParentBuilderT>> {
		/**
		 * @param calculatedColumn
		 *            A calculated column
		 */
		IDrillthroughPropertiesBuilder<ParentBuilderT> withCalculatedColumn(ICalculatedDrillthroughColumnDescription calculatedColumn);
		
		/**
		 * @param builder
		 *            A calculated column builder
		 */
		default IDrillthroughPropertiesBuilder<ParentBuilderT> withCalculatedColumn(ICanStartBuildingCalculatedDrillthroughColumnDescription.ICanBuild<ICalculatedDrillthroughColumnDescription> builder) {
			// The description is built at this call and only the result is passed on, so the given
			// builder must already be complete.
			return withCalculatedColumn(builder.build());
		}
		
		/**
		 * @param calculatedColumns calculated columns to add to drillthrough
		 */
		IDrillthroughPropertiesBuilder<ParentBuilderT> withCalculatedColumns(ICalculatedDrillthroughColumnDescription... calculatedColumns);
		
	}

	/**
	 * Builder interface which can have a new calculated column set.
	 */
	public interface ICanHaveCalculatedColumnSet<ParentBuilderT> extends
			ICanStartBuildingCalculatedDrillthroughColumnSetDescription<IDrillthroughPropertiesBuilder<ParentBuilderT>> {
		/**
		 * @param calculatedColumnSet
		 *            A calculated column set
		 */
		IDrillthroughPropertiesBuilder<ParentBuilderT> withCalculatedColumnSet(ICalculatedDrillthroughColumnSetDescription calculatedColumnSet);
		
		/**
		 * @param calculatedColumnSetBuilder
		 *            A calculated column set builder
		 */
		default IDrillthroughPropertiesBuilder<ParentBuilderT> withCalculatedColumnSet(ICanStartBuildingCalculatedDrillthroughColumnSetDescription.ICanBuild<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSetBuilder) {
			// The set description is built at this call and only the result is passed on, so the
			// given builder must already be complete.
			return withCalculatedColumnSet(calculatedColumnSetBuilder.build());
		}
		
		/**
		 * @param calculatedColumnSets
		 *            Calculated column sets to add
		 */
		IDrillthroughPropertiesBuilder<ParentBuilderT> withCalculatedColumnSets(ICalculatedDrillthroughColumnSetDescription... calculatedColumnSets);

	}

	/**
	 * Builder interface which can have a maximum number of rows
	 */
	public interface ICanHaveMaxRows<ParentBuilderT> {
		/**
		 * @param maxRows
		 *            Provide a maximum number of rows for a query result
		 */
		IDrillthroughPropertiesBuilder<ParentBuilderT> withMaxRows(int maxRows);
	}

	/**
	 * Builder interface which can define if a measure is ignored in the drillthrough or not
	 */
	public interface ICanIgnoreQueriedMeasure<ParentBuilderT> {
		/**
		 * @param ignoreQueriedMeasure
		 *            Whether the queried measure is ignored in the drillthrough
		 */
		IDrillthroughPropertiesBuilder<ParentBuilderT> ignoreQueriedMeasure(boolean ignoreQueriedMeasure);
	}

	/**
	 * Builder interface which can define the drillthrough behavior by default
	 */
	public interface ICanSetErrorBehavior<ParentBuilderT> {
		/**
		 * @param behavior
		 *            The {@link IDrillthroughProperties.DrillthroughBehavior} to apply when errors are
		 *            generated during the drillthrough execution.
		 */
		IDrillthroughPropertiesBuilder<ParentBuilderT> withErrorBehavior(IDrillthroughProperties.DrillthroughBehavior behavior);

	}

	/**
	 * Builder interface which can define the unknown columns drillthrough
	 * behavior by default
	 */
	public interface ICanSetUnknownColumnBehavior<ParentBuilderT> {
		/**
		 * @param behavior
		 *            The {@link IDrillthroughProperties.DrillthroughBehavior} to apply when computation
		 *            of an expression column fails because of unknown
		 *            underlying columns.
		 */
		IDrillthroughPropertiesBuilder<ParentBuilderT> withUnknownColumnBehavior(IDrillthroughProperties.DrillthroughBehavior behavior);

	}

	/**
	 * Step of the builder when you can build the
	 * properties or add another special.
	 */
	public interface ICanBuild<ParentBuilderT> extends IContextValueBuilder.ICanBuild {
		/**
		 * Every step returns IDrillthroughPropertiesBuilder, which extends this interface, so
		 * build or end can follow any step. This override narrows the inherited build to return
		 * IDrillthroughProperties, so callers need no cast.
		 */
		@Override
		IDrillthroughProperties build();
		
		/**
		 * @return the builder on which was called {@link ICanStartBuildingDrillthroughProperties#withDrillthroughProperties()}.
		 */
		ParentBuilderT end();
	}
}
