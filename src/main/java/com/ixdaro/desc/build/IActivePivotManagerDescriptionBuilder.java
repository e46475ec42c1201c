package com.ixdaro.desc.build;

import com.syvirel.biz.pivot.definitions.ISelectionDescription;

/**
 * Builder of a {@link IActivePivotManagerDescription}.
 */
public interface IActivePivotManagerDescriptionBuilder extends
		ICanStartBuildingSchema,
		ICanStartBuildingCatalog<IActivePivotManagerDescriptionBuilder>,
		ICanStartBuildingDistributedCube<IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder> {

	/**
	 * Special value to use a generated component name.
	 *
	 * @see #withName(String)
	 */
	String USE_GENERATED_COMPONENT_NAME = "$$generated$$";

	/**
	 * Sets the name of this component.
	 *
	 * @param name the name of the builder
	 * @return this builder
	 */
	IActivePivotManagerDescriptionBuilder withName(String name);

	/** A builder of a non distributed {@link IActivePivotManagerDescription}. */
	interface BuildableActivePivotManagerDescriptionBuilder extends
			ICanStartBuildingSchema,
			ICanBuildActivePivotManagerDescription,
			ICanStartBuildingCatalog<BuildableActivePivotManagerDescriptionBuilder> {
	}

	/** A builder of a non distributed {@link IActivePivotManagerDescription}. */
	interface BuildableActivePivotSchemaDescriptionBuilder extends
			ICanStartBuildingCube<BuildableActivePivotSchemaDescriptionBuilder>,
			BuildableActivePivotManagerDescriptionBuilder {
	}

	/** A builder of a non distributed {@link ISchemaDescription}. */
	interface ActivePivotSchemaDescriptionBuilder {
		/**
		 * A selection must be set before any cube of this schema can be added, since HasSelection
		 * only offers cube steps. Adding a cube then yields
		 * BuildableActivePivotSchemaDescriptionBuilder, which can add more cubes, start another
		 * schema, add catalogs or build the manager.
		 */
		HasSelection withSelection(ISelectionDescription selection);
	}

	/**
	 * Selection of a non-distributed {@link IActivePivotInstanceDescription} in a {@link
	 * IActivePivotSchemaDescription}.
	 */
	interface HasSelection extends ICanStartBuildingCube<BuildableActivePivotSchemaDescriptionBuilder> {
	}
}
