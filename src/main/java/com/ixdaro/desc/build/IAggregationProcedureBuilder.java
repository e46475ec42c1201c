package com.ixdaro.desc.build;

import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.LevelIdentifier;
import com.syvirel.biz.pivot.definitions.IJoinMeasureDescription;

/**
 * Builder of aggregation procedures.
 */
public interface IAggregationProcedureBuilder {

	/** First brick of the aggregated procedures builder */
	interface IDefaultAggregationProcedureBuilder<ParentBuilderT> extends
			ICanHaveAggregationPlugin<ICanHaveHandledHierarchies<IWithAggregationProcedure<ParentBuilderT>>> {
	}

	/**
	 * First brick of the aggregated procedures builder. A builder with this type doesn't have to explicitly define
	 * handled hierarchies.
	 */
	interface IOnHierarchyAggregationProcedureBuilder<ParentBuilderT> extends
			ICanHaveAggregationPlugin<IWithAggregationProcedure<ParentBuilderT>> {
	}

	/**
	 * The plugin key always comes first. NextBuilderT fixes the step after it: the default builder
	 * must then declare hierarchies, while the on-hierarchy builder goes straight to the procedure
	 * options.
	 */
	interface ICanHaveAggregationPlugin<NextBuilderT> {

		/** Use an aggregation procedure if expected plugin is available */
		NextBuilderT withAggregationProcedure(String plugin);
	}

	/**
	 * The first hierarchy is a separate parameter, so handlingHierarchies needs at least one.
	 * withoutHierarchies is the only way to declare none.
	 */
	interface ICanHaveHandledHierarchies<NextBuilderT> {

		/** Defines one or several hierarchies onto which this aggregation procedure is applied */
		NextBuilderT handlingHierarchies(HierarchyIdentifier h1, HierarchyIdentifier... h);

		/** This aggregation procedure will not be applied to any hierarchy */
		NextBuilderT withoutHierarchies();
	}

	/**
	 * withProperty returns IWithAggregationProcedure, so properties can be added at any point and
	 * levels or join measures stay settable afterwards. end hands back the parent builder.
	 */
	interface IWithCompleteAggregationProcedure<ParentBuilderT> {

		/** Adds a property applied on the defined aggregation procedure, allowed properties depends on the plugin */
		IWithAggregationProcedure<ParentBuilderT> withProperty(String property, String value);

		/** Completes and validates the aggregation procedure builder */
		ParentBuilderT end();
	}

	/**
	 * The two parent orderings let underlying levels and join measures be given in either order.
	 * Before a property is added, each can be set once.
	 */
	interface IWithAggregationProcedure<ParentBuilderT> extends
			IWithCompleteAggregationProcedure<ParentBuilderT>,
			ICanHaveUnderlyingLevels<ParentBuilderT, ICanHaveJoinMeasures<ParentBuilderT, IWithCompleteAggregationProcedure<ParentBuilderT>>>,
			ICanHaveJoinMeasures<ParentBuilderT, ICanHaveUnderlyingLevels<ParentBuilderT, IWithCompleteAggregationProcedure<ParentBuilderT>>> {
	}

	/**
	 * The first level is a separate parameter, so at least one level is required.
	 */
	interface ICanHaveUnderlyingLevels<ParentBuilderT, NextBuilderT> extends
			IWithCompleteAggregationProcedure<ParentBuilderT> {

		/**
		 * Defines one or more {@link LevelIdentifier level} that this aggregation procedure should be able to handle.
		 * By default a loosely defined {@link LevelIdentifier} refers to the leaf level.
		 */
		NextBuilderT withUnderlyingLevels(LevelIdentifier l1, LevelIdentifier... l);
	}

	/**
	 * The first join measure is a separate parameter, so at least one is required.
	 */
	interface ICanHaveJoinMeasures<ParentBuilderT, NextBuilderT> extends
			IWithCompleteAggregationProcedure<ParentBuilderT> {

		/**
		 * Defines the {@link IJoinMeasureDescription} contributing to this aggregation procedure.
		 */
		NextBuilderT withJoinMeasures(IJoinMeasureDescription m1, IJoinMeasureDescription... m);
	}
}
