package com.syvirel.biz.pivot.definitions.builder;

import com.ixdaro.desc.build.ICanHaveCaption;
import com.ixdaro.desc.build.ICanHaveExpression;
import com.ixdaro.desc.build.ICanHaveFolder;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;

/**
 * Interface for classes able to build a {@link INamedSetDescription}.
 *
 * @param <ParentBuilderT> The parent builder of the current builder.
 */
public interface ICanStartBuildingNamedSetDescription<ParentBuilderT> {

	/**
	 * Starts building a {@link INamedSetDescription}.
	 *
	 * @return An {@link INamedSetDescriptionBuilder} to fill in the needed parameters.
	 */
	INamedSetDescriptionBuilder<ParentBuilderT> withNamedSet();

	/**
	 * First stage: the name must be given first. On the description itself, a unique name lacking
	 * brackets is wrapped, so Top10 becomes [Top10].
	 */
	public static interface INamedSetDescriptionBuilder<ParentBuilderT> {

		/**
		 * Sets the name of the NamedSet
		 *
		 * @param name
		 * @return a {@link IBuilderWithUniqueName} builder where the other parameters can be set.
		 */
		IBuilderWithUniqueName<ParentBuilderT> withName(String name);

	}

	/**
	 * This stage only offers the inherited expression setter, so an expression is required before
	 * building.
	 */
	public static interface IBuilderWithUniqueName<ParentBuilderT>
			extends ICanHaveExpression<ICanBuild<ParentBuilderT>> {

	}

	/**
	 * Final stage, where every setter is optional and chainable. The folder and caption setters
	 * are inherited. build() returns the named set, and end() goes back to the parent builder.
	 */
	public static interface ICanBuild<ParentBuilderT>
			extends ICanHaveFolder<ICanBuild<ParentBuilderT>>, ICanHaveCaption<ICanBuild<ParentBuilderT>> {

		/**
		 * Add a property to this NamedSet.
		 *
		 * @param key
		 * @param value
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withAdditionalProperty(String key, String value);

		/**
		 * Sets the description for this NamedSet.
		 *
		 * @param description, free text.
		 * 
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withDescription(String description);

		/**
		 * Builds the {@link INamedSetDescription}.
		 *
		 * @return the resulting {@link INamedSetDescription} .
		 */
		INamedSetDescription build();

		/** @return The parent builder, useful for more fluent API. */
		ParentBuilderT end();

	}

}
