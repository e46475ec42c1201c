package com.ixdaro.desc.build;

/**
 * Builder that start building an {@link ICatalogDescription catalog}.
 */
public interface ICanStartBuildingCatalog<ParentBuilderT> {
	/**
	 * Section defining the catalogs. A catalog is a group of cube, allowing them to be accessed together in the
	 * client application.
	 */
	interface CatalogDescriptionBuilder<ParentBuilderT> {
		/**
		 * @param cubes Names of the cubes (including eventual distributed cube of distributed multiversion) to register
		 *              on the catalog.
		 * @return the current background builder
		 */
		ParentBuilderT containingCubes(String... cubes);

		/**
		 * Register all the defined cube (including eventual distributed cube of distributed multiversion) to the
		 * catalog
		 */
		ParentBuilderT containingAllCubes();
	}

	/**
	 * Defines a catalog by providing its name.
	 *
	 * @param catalogName the name of the catalog to be provided in the catalog service
	 * @return the current background builder
	 */
	CatalogDescriptionBuilder<ParentBuilderT> withCatalog(String catalogName);

	/**
	 * Defines a catalog with the name set from {@link IActivePivotManagerDescriptionBuilder#USE_GENERATED_COMPONENT_NAME}.
	 *
	 * @return the current background builder
	 */
	default CatalogDescriptionBuilder<ParentBuilderT> withCatalog() {
		// Passes the USE_GENERATED_COMPONENT_NAME marker instead of a real name, which requests a
		// generated name. Passing "$$generated$$" explicitly to withCatalog(String) behaves the
		// same, so that string cannot serve as a literal catalog name.
		return withCatalog(IActivePivotManagerDescriptionBuilder.USE_GENERATED_COMPONENT_NAME);
	}
}
