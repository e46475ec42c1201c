package com.syvirel.biz.pivot.definitions.builder;

import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;

/**
 * Interface for classes able to build a {@link ICalculatedDrillthroughColumnDescription}.
 *
 * @param <ParentBuilderT> The parent builder of the current builder.
 */
public interface ICanStartBuildingCalculatedDrillthroughColumnDescription<ParentBuilderT> {

	/**
	 * Starts building a {@link ICalculatedDrillthroughColumnDescription}.
	 *
	 * @return An {@link ICalculatedDrillthroughColumnDescriptionBuilder} to fill in the needed
	 *         parameters.
	 */
	ICalculatedDrillthroughColumnDescriptionBuilder<ParentBuilderT> withCalculatedColumn();

	/**
	 * First stage of a staged builder, so the name must be given before anything else. A value
	 * such as "pnlDelta|PnL Delta" gives the unique name pnlDelta and the caption PnL Delta.
	 */
	public static interface ICalculatedDrillthroughColumnDescriptionBuilder<ParentBuilderT> {

		/**
		 * Sets the unique name and optional caption of the column.
		 *
		 * @param name a {@link String} of the format "uniqueName" or "uniqueName|caption".
		 * @return a {@link IBuilderWithName} builder where the other parameters can be set.
		 */
		IBuilderWithName<ParentBuilderT> withName(String name);

	}

	/**
	 * Second stage: the plugin key is required before build() can be reached.
	 */
	public static interface IBuilderWithName<ParentBuilderT> {

		/**
		 * Sets the plugin used to compute the value of this calculated drillthrough column.
		 *
		 * @param pluginKey the id of the plugin.
		 * @return a {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withPluginKey(String pluginKey);

	}

	/**
	 * Final stage. Each optional setter returns this same stage, so the setters can be chained in
	 * any order. build() returns the description, while end() returns to the parent builder.
	 */
	public static interface ICanBuild<ParentBuilderT> {

		/**
		 * Builds the {@link ICalculatedDrillthroughColumnDescription}.
		 *
		 * @return the resulting {@link ICalculatedDrillthroughColumnDescription}.
		 */
		ICalculatedDrillthroughColumnDescription build();

		/** @return The parent builder, useful for more fluent API. */
		ParentBuilderT end();

		/**
		 * Adds underlying fields.
		 *
		 * @param underlyingFields Names of underlying fields.
		 * @return the builder to continue the building.
		 */
		ICanBuild<ParentBuilderT> withUnderlyingFields(String... underlyingFields)
				throws IllegalArgumentException;

		/** Adds an additional property. */
		ICanBuild<ParentBuilderT> withProperty(String propertyKey, String propertyValue);

	}

}
