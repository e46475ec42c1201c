package com.syvirel.biz.pivot.context;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingCalculatedMember;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingKpiDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingNamedSetDescription;

/**
 * An interface capable of starting the building of an MDX context description.
 * 
 * @param <ParentBuilderT> The type of builder that declared this one.
 */
public interface ICanStartBuildingMdxContext<ParentBuilderT> {

	/**
	 * Starts the building of a MDX context description.
	 * 
	 * @return The MDX context builder
	 */
	IMdxContextBuilder<ParentBuilderT> withMdxContext();

	/**
	 * Builder for a MDX context description.
	 * 
	 * See {@link ICanSetCubeFormatter} for details on the cube formatter.<br>
	 * Note that the builder does not prevent the calling of two methods that could not be called simultaneously,
	 * despite the fact that only the last call among them will be effective.
	 * 	
	 * @param <ParentBuilderT> The type of builder that declared this one.
	 */
	public interface IMdxContextBuilder<ParentBuilderT> extends ICanEnableLightCrossJoin<ParentBuilderT>, ICanAddFormatter<ParentBuilderT>,
			ICanSetCubeFormatter<ParentBuilderT>, ICanAddDefaultMember<ParentBuilderT>, ICanAddMeasureAlias<ParentBuilderT>, ICanSetAxisPositionLimit<ParentBuilderT>,
			ICanSetResultLimit<ParentBuilderT>, ICanEnableCaseSensitivity<ParentBuilderT>, ICanIgnoreInvalidMembers<ParentBuilderT>,
			ICanEnableAggressiveFormulaEvaluation<ParentBuilderT>, ICanDisableMdxCompilation<ParentBuilderT>, ICanEnableMemberNamePathStyle<ParentBuilderT>,
			ICanHideSubTotals<ParentBuilderT>, ICanHaveCalculatedMember<ParentBuilderT>, ICanHaveNamedSet<ParentBuilderT>, ICanHaveKpi<ParentBuilderT>,
			ICanHaveAdditionalProperty<ParentBuilderT>, ICanOverrideHierarchyVisibilities<ParentBuilderT>, ICanOverrideDimensionVisibilities<ParentBuilderT>,
			ICanStartBuildingMdxContext.ICanBuild<ParentBuilderT> {
	}

	/**
	 * Final step of the MDX context builder.
	 *
	 * @param <ParentBuilderT> The type of builder that declared this one.
	 */
	public interface ICanBuild<ParentBuilderT> extends IContextValueBuilder.ICanBuild {

		/**
		 * @return The builder that declared this one
		 */
		ParentBuilderT end();

		@Override
		IMdxContext build();

	}

	public interface ICanEnableLightCrossJoin<ParentBuilderT> {

		/**
		 * Sets the {@link IMdxContext#LIGHTCROSSJOIN} property, telling if the interpretation of crossjoin and tuple sets in mdx is "light" or not.
		 * 
		 * @param enabled Boolean telling if the interpretation of crossjoin and tuple sets in mdx is "light" or not.
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> lightCrossJoin(boolean enabled);

	}

	public interface ICanAddFormatter<ParentBuilderT> {

		/**
		 * Sets one {@link IMdxContext#FORMATTERS} property, mapping a format pattern to a cube path.
		 * Note that using the measure path (i.e. "[Measures].[MeasureName]") is valid.
		 * The method {@link #withMeasureFormatter(String, String)} provides an easier way to call this method in this case.
		 *
		 * @param cubePath The path of the cube object (hierarchy, level, measure...) to which to apply the formatter
		 * @param format   The format pattern
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> withFormatter(String cubePath, String format);

		/**
		 * Sets one {@link IMdxContext#FORMATTERS} property, mapping a format pattern to a measure name.
		 * This method is the same as {@link #withFormatter(String, String)} except it takes the measure name and deduces the path from it.
		 *
		 * @param measureName The name of the measure to which to apply the formatter
		 * @param format      The format pattern
		 * @return this
		 */
		default IMdxContextBuilder<ParentBuilderT> withMeasureFormatter(String measureName, String format) {
			return withFormatter(IMeasureMember.uniqueName(measureName), format);
		}

	}

	/**
	 * Sets the cube formatter of the context.
	 * The programmer is responsible to know which plugin to use here.
	 * 
	 * @param <ParentBuilderT> The type of builder that declared this one.
	 */
	public interface ICanSetCubeFormatter<ParentBuilderT> {

		/**
		 * @param cubeFormatter Identifier of a cube formatter to use for this context
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> withCubeFormatter(String cubeFormatter);

	}

	public interface ICanAddDefaultMember<ParentBuilderT> {

		/**
		 * Starts the building of a description for one {@link IMdxContext#DEFAULT_MEMBERS} property
		 * attaching a default member to a dimension/hierarchy.
		 *
		 * @return The builder waiting for dimension/hierarchy
		 */
		IDefiningDefaultMember<ParentBuilderT> withDefaultMember();

	}

	/**
	 * Handles properties {@link IMdxContext#HIERARCHY_VISIBILITIES}.
	 * @param <ParentBuilderT> The type of builder that declared this one.
	 */
	public interface ICanOverrideHierarchyVisibilities<ParentBuilderT> {

		/**
		 * Sets one {@link IMdxContext#HIERARCHY_VISIBILITIES} property to describe the visibility of a hierarchy.
		 * @param dimensionName Name of a dimension
		 * @param hierarchyName Name of a hierarchy within the given dimension
		 * @param visible       Visibility of the hierarchy
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> overrideHierarchyVisibility(String dimensionName, String hierarchyName, boolean visible);

	}

	/**
	 * Handles properties {@link IMdxContext#DIMENSION_VISIBILITIES}.
	 * @param <ParentBuilderT> The type of builder that declared this one.
	 */
	public interface ICanOverrideDimensionVisibilities<ParentBuilderT> {

		/**
		 * Sets one {@link IMdxContext#DIMENSION_VISIBILITIES} property to describe the visibility of a dimension.
		 * @param dimensionName Name of a dimension
		 * @param visible Visibility of the dimension
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> overrideDimensionVisibility(String dimensionName, boolean visible);

	}

	public interface IDefiningDefaultMember<ParentBuilderT> {
		/**
		 * Sets the hierarchy to which belongs the default member.
		 * 
		 * @param hierarchyName Path of the hierarchy to which belongs the default member.
		 * @return The current builder
		 */
		IDefiningDefaultMemberOnHierarchy<ParentBuilderT> onHierarchy(String hierarchyName);
	}

	public interface IDefiningDefaultMemberOnHierarchy<ParentBuilderT>
			extends ICanEnableLightCrossJoin<ParentBuilderT>, ICanAddFormatter<ParentBuilderT>, ICanSetCubeFormatter<ParentBuilderT>,
			ICanAddDefaultMember<ParentBuilderT>, ICanAddMeasureAlias<ParentBuilderT>, ICanSetAxisPositionLimit<ParentBuilderT>,
			ICanSetResultLimit<ParentBuilderT>, ICanEnableCaseSensitivity<ParentBuilderT>, ICanIgnoreInvalidMembers<ParentBuilderT>,
			ICanEnableAggressiveFormulaEvaluation<ParentBuilderT>, ICanDisableMdxCompilation<ParentBuilderT>,
			ICanEnableMemberNamePathStyle<ParentBuilderT>, ICanHideSubTotals<ParentBuilderT>, ICanHaveCalculatedMember<ParentBuilderT>,
			ICanHaveNamedSet<ParentBuilderT>, ICanHaveKpi<ParentBuilderT>, ICanHaveAdditionalProperty<ParentBuilderT>,
			ICanStartBuildingMdxContext.ICanBuild<ParentBuilderT> {

		/**
		 * Sets the default member of the previously declared hierarchy.
		 * 
		 * @param memberPath MDX path of the default member
		 * @return The current builder
		 */
		IDefiningDefaultMemberOnHierarchy<ParentBuilderT> withMemberPath(String memberPath);

	}

	public interface ICanAddMeasureAlias<ParentBuilderT> {

		/**
		 * Sets one {@link IMdxContext#MEASURE_ALIASES} property to register or unregister a measure alias. In MDX, the measure
		 * alias can be used in place of the measure name.
		 *
		 * @param alias   The MDX measure alias that will be used
		 * @param measure The full name of the measure to which the alias should reference
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> withMeasureAlias(String alias, String measure);

	}

	public interface ICanSetAxisPositionLimit<ParentBuilderT> {

		/**
		 * Sets the {@link IMdxContext#AXIS_POSITION_LIMIT} property.
		 * Limits the number of tuples on an axis of the returned CellSet. If the resulting CellSet contains too many, the MDX query will fail.
		 *
		 * @param limit The maximum number of tuples in an axis of the returned CellSet
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> withAxisPositionLimit(final int limit);

	}

	public interface ICanSetResultLimit<ParentBuilderT> {

		/**
		 * Sets the {@link IMdxContext#RESULT_LIMIT} property.
		 * Limits the total number of cells in the returned CellSet. If the resulting CellSet contains too many, the MDX query will fail.
		 *
		 * @param limit The maximum number of cell in the returned CellSet
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> withResultLimit(final int limit);

	}

	public interface ICanEnableCaseSensitivity<ParentBuilderT> {

		/**
		 * Sets the {@link IMdxContext#CASE_SENSITIVE} property.
		 *
		 * @param caseSensitive Case sensitivity expected for the MDX query
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> caseSensitive(final boolean caseSensitive);

	}

	public interface ICanIgnoreInvalidMembers<ParentBuilderT> {

		/**
		 * Sets the {@link IMdxContext#IGNORE_INVALID_MEMBERS} property.
		 * Filters on invalid members are then ignored and do not impact the query result.
		 *
		 * @param ignore Boolean telling if invalid members filters have to be ignored
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> ignoreInvalidMembers(final boolean ignore);

	}

	public interface ICanEnableAggressiveFormulaEvaluation<ParentBuilderT> {

		/**
		 * Sets the {@link IMdxContext#AGGRESSIVE_FORMULA_EVALUATION} property.
		 * If set to true, the MDX query evaluates calculated members on the entire column/row of the CellSet.
		 *
		 * @param agressive Boolean telling if the formula evaluation is conservative or aggressive
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> aggressiveFormulaEvaluation(final boolean agressive);

	}

	public interface ICanDisableMdxCompilation<ParentBuilderT> {

		/**
		 * Sets the {@link IMdxContext#DISABLE_MDX_COMPILATION} property.
		 * When true, the MDX query will NOT be compiled.
		 *
		 * @param disabled Boolean telling whether the MDX compilation is active or not
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> disableMdxCompilation(final boolean disabled);

	}

	public interface ICanEnableMemberNamePathStyle<ParentBuilderT> {

		/**
		 * Sets the {@link IMdxContext#MEMBER_NAME_PATH_STYLE} property.
		 *
		 * @param memberNamePathStyle Whether to display MDX member name path instead of simple name when asking for it with property <i>$</i>.
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> memberNamePathStyle(final boolean memberNamePathStyle);

	}

	public interface ICanHideSubTotals<ParentBuilderT> {

		/**
		 * Sets one {@link IMdxContext#HIDDEN_SUBTOTALS} property.
		 *
		 * @param level A level path
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> hideSubtotal(String level);

	}

	public interface ICanHaveCalculatedMember<ParentBuilderT> extends ICanStartBuildingCalculatedMember<IMdxContextBuilder<ParentBuilderT>> {

		/**
		 * Sets one {@link IMdxContext#MEMBER} property, specifying the definition of this calculated member.
		 *
		 * @param member Definition of the calculated member
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> withCalculatedMember(ICalculatedMemberDescription member);

		/**
		 * Sets one {@link IMdxContext#MEMBER} property, specifying the definition of this calculated member.
		 * 
		 * @see ICanStartBuildingCalculatedMember
		 *
		 * @param builder The builder describing a calculated member
		 * @return this
		 */
		default IMdxContextBuilder<ParentBuilderT> withCalculatedMember(ICanStartBuildingCalculatedMember.ICanBuild<ICalculatedMemberDescription> builder) {
			return withCalculatedMember(builder.build());
		}

		/**
		 * Sets one {@link IMdxContext#MEMBER} property per given {@link ICalculatedMemberDescription}, specifying the definition of the calculated members.
		 *
		 * @param member Array of calculated member definitions
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> withCalculatedMembers(ICalculatedMemberDescription... member);
	}

	public interface ICanHaveNamedSet<ParentBuilderT> extends ICanStartBuildingNamedSetDescription<IMdxContextBuilder<ParentBuilderT>> {

		/**
		 * Sets one {@link IMdxContext#SET} property, specifying the definition of this NamedSet.
		 *
		 * @param namedSet Definition of a NamedSet
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> withNamedSet(INamedSetDescription namedSet);

		/**
		 * Sets one {@link IMdxContext#SET} property, specifying the definition of a NamedSet.
		 * 
		 * @see ICanStartBuildingNamedSetDescription
		 *
		 * @param builder The builder describing a NamedSet
		 * @return this
		 */
		default IMdxContextBuilder<ParentBuilderT> withNamedSet(ICanStartBuildingNamedSetDescription.ICanBuild<INamedSetDescription> builder) {
			return withNamedSet(builder.build());
		}

		/**
		 * Sets one {@link IMdxContext#SET} property per given INamedSet, specifying the definition of the NamedSets.
		 *
		 * @param namedSet Array of NamedSet definitions
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> withNamedSets(INamedSetDescription... namedSet);
	}

	public interface ICanHaveKpi<ParentBuilderT> extends ICanStartBuildingKpiDescription<IMdxContextBuilder<ParentBuilderT>> {

		/**
		 * Sets one {@link IMdxContext#KPI} property, specifying the definition of this KPI.
		 *
		 * @param kpi Definition of a kpi
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> withKpi(IKpiDescription kpi);

		/**
		 * Sets one {@link IMdxContext#KPI} property, specifying the definition of a kpi.
		 * 
		 * @see ICanStartBuildingKpiDescription
		 *
		 * @param builder The builder describing a kpi
		 * @return this
		 */
		default IMdxContextBuilder<ParentBuilderT> withKpi(ICanStartBuildingKpiDescription.ICanBuild<IKpiDescription> builder) {
			return withKpi(builder.build());
		}

		/**
		 * Sets one {@link IMdxContext#KPI} property per given IKpi, specifying the definition of the KPIs.
		 *
		 * @param kpi Array of kpi definitions
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> withKpis(IKpiDescription... kpi);
	}

	public interface ICanHaveAdditionalProperty<ParentBuilderT> {

		/**
		 * Sets a custom property not referenced in the {@link IMdxContext}.
		 *
		 * @param name  Name of the property
		 * @param value Value of the property
		 * @return this
		 */
		IMdxContextBuilder<ParentBuilderT> withAdditionalProperty(String name, String value);

	}

}
