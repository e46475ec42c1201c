package com.syvirel.biz.pivot.definitions.builder;

import com.ixdaro.desc.build.ICanHaveCaption;
import com.ixdaro.desc.build.ICanHaveExpression;
import com.ixdaro.desc.build.ICanHaveFolder;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;

/**
 * Interface for classes able to build a {@link ICalculatedMemberDescription}.
 *
 * @param <ParentBuilderT> The parent builder of the current builder.
 */
public interface ICanStartBuildingCalculatedMember<ParentBuilderT> {

	/**
	 * Starts building a {@link ICalculatedMemberDescription}.
	 *
	 * @return An {@link ICalculatedMemberDescriptionBuilder} to fill in the needed parameters.
	 */
	ICalculatedMemberDescriptionBuilder<ParentBuilderT> withCalculatedMember();

	/**
	 * First stage of a staged builder. Each stage exposes only the next required setter, so
	 * build() cannot be reached until both the name and the expression have been given.
	 */
	public static interface ICalculatedMemberDescriptionBuilder<ParentBuilderT> {

		/**
		 * Sets the name of the CalculatedMember
		 *
		 * @param name
		 * @return a {@link IBuilderWithUniqueName} builder where the other parameters can be set.
		 */
		IBuilderWithUniqueName<ParentBuilderT> withName(String name);

	}

	/**
	 * This stage has no methods of its own. It only offers the expression setter inherited from
	 * ICanHaveExpression, which makes the expression the mandatory second step.
	 */
	public static interface IBuilderWithUniqueName<ParentBuilderT>
			extends ICanHaveExpression<ICanBuild<ParentBuilderT>> {

	}

	/**
	 * Final stage, where every setting is optional. Each setter returns this stage so calls can be
	 * chained in any order. The folder and caption setters are inherited. The back and fore colors
	 * are expected to be HTML color codes. build() yields the member, and end() returns to the
	 * parent builder.
	 */
	public static interface ICanBuild<ParentBuilderT>
			extends ICanHaveFolder<ICanBuild<ParentBuilderT>>, ICanHaveCaption<ICanBuild<ParentBuilderT>> {

		/**
		 * Sets the solve order for this member.
		 *
		 * @param solveOrder
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withSolveOrder(int solveOrder);

		/**
		 * Add a property to this calculated member.
		 *
		 * @param key
		 * @param value
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withAdditionalProperty(String key, String value);

		/**
		 * Set the background color for this member. Should be a string describing a valid HTML color
		 * code.
		 * 
		 * @param backColor
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withBackColor(String backColor);

		/**
		 * Sets the description for this calculated member.
		 *
		 * @param description, free text.
		 * 
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withDescription(String description);

		/**
		 * Set the font flags for this member.
		 *
		 * @param fontFlags
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withFontFlags(String fontFlags);

		/**
		 * Set the font name for this member.
		 *
		 * @param fontName
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withFontName(String fontName);

		/**
		 * Set the font size for this member.
		 *
		 * @param fontSize
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withFontSize(String fontSize);

		/**
		 * Set the foreground color for this member. Should be a string describing a valid HTML color
		 * code.
		 *
		 * @param foreColor the color code to use.
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withForeColor(String foreColor);

		/**
		 * Sets the format String of the CalculatedMember.
		 *
		 * @param formatString
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withFormatString(String formatString);

		/**
		 * Sets a flag indicating if this calculated member should be visible on the client side.
		 *
		 * @param visible if this calculated member should be visible
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> visible(boolean visible);

		/**
		 * Add the name in parameter as a companion measure.
		 *
		 * @param companion, a valid measure name.
		 * @return A {@link ICanBuild} builder where the other parameters can be set.
		 */
		ICanBuild<ParentBuilderT> withCompanion(String companion);

		/**
		 * Builds the {@link ICalculatedMemberDescription}.
		 *
		 * @return the resulting {@link ICalculatedMemberDescription} .
		 */
		ICalculatedMemberDescription build();

		/** @return The parent builder, useful for more fluent API. */
		ParentBuilderT end();

	}

}
