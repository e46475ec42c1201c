package com.ixdaro.desc.build;

import com.syvirel.biz.pivot.context.ICanStartBuildingMdxContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueBuilder;
import com.syvirel.biz.pivot.context.drillthrough.ICanStartBuildingDrillthroughProperties;
import com.syvirel.biz.pivot.context.subcube.ICanStartBuildingSubCubeProperties;

/**
 * Interface to build an {@link IActivePivotSchemaDescription} while adding {@link IContextValue shared context values}.
 *
 * @param <DescriptionT> output type
 */
public interface ICanAddSharedContextValue<DescriptionT> {

	/**
	 * Adds a {@link IContextValue shared context value} to the {@link IActivePivotSchemaDescription}.
	 */
	ICanBuildCubeDescription<DescriptionT> withSharedContextValue(IContextValue contextValue);

	/**
	 * Adds a {@link IContextValue shared context value} to the {@link IActivePivotSchemaDescription}.
	 */
	default ICanBuildCubeDescription<DescriptionT> withSharedContextValue(IContextValueBuilder.ICanBuild builder) {
		// Builds the context value at this call and delegates to the IContextValue overload, so
		// both overloads share one implementation. The return type moves back to cube-level
		// building. Further values need another call or withSharedContextValues.
		return this.withSharedContextValue(builder.build());
	}

	/**
	 * Adds a set of {@link IContextValue shared context values} to the {@link IActivePivotSchemaDescription}.
	 */
	ICanBuildCubeDescription<DescriptionT> withSharedContextValues(IContextValue... contextValues);

	/**
	 * Adds the "MdxQueryContext" shared context value to the {@link IActivePivotSchemaDescription}.
	 */
	ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext();

	/**
	 * Adds the "DrillthroughProperties" shared context value to the {@link IActivePivotSchemaDescription}.
	 */
	ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties();

	/**
	 * Adds the "SubCubeProperties" shared context value to the {@link IActivePivotSchemaDescription}.
	 */
	ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties();
}
