package com.syvirel.biz.pivot.definitions.builder;

import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;

/**
 * Interface for classes able to build a {@link ICalculatedDrillthroughColumnSetDescription}.
 *
 * @param <ParentBuilderT> The parent builder of the current builder.
 */
public interface ICanStartBuildingCalculatedDrillthroughColumnSetDescription<ParentBuilderT> {

	/**
	 * Starts building a {@link ICalculatedDrillthroughColumnSetDescription}.
	 *
	 * @return An {@link ICalculatedDrillthroughColumnSetDescriptionBuilder} to fill in the needed
	 *         parameters.
	 */
	ICalculatedDrillthroughColumnSetDescriptionBuilder<ParentBuilderT> withCalculatedColumnSet();

	/**
	 * Only the plugin key is required, so a set can be built right after this single step.
	 */
	public static interface ICalculatedDrillthroughColumnSetDescriptionBuilder<ParentBuilderT> {

		/**
		 * Sets the plugin used to compute the set of this calculated column.
		 *
		 * @param pluginKey the id of the plugin.
		 * @return a {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withPluginKey(String pluginKey);

	}

	/**
	 * Final stage. Properties can be chained before build(), or end() can be called to go back to
	 * the parent builder.
	 */
	public static interface ICanBuild<ParentBuilderT> {

		/**
		 * Builds the {@link ICalculatedDrillthroughColumnSetDescription}.
		 *
		 * @return the resulting {@link ICalculatedDrillthroughColumnSetDescription}.
		 */
		ICalculatedDrillthroughColumnSetDescription build();

		/** @return The parent builder, useful for more fluent API. */
		ParentBuilderT end();

		/** Adds an additional property. */
		ICanBuild<ParentBuilderT> withProperty(String propertyKey, String propertyValue);

	}

}
