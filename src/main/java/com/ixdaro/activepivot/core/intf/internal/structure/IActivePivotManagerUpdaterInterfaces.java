package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.copper.ICopperContext;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.desc.build.ICubeDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Groups the step types of the fluent update chain. Each step's return type limits what can be
 * called next, so an invalid chain fails to compile instead of failing at run time.
 */
public interface IActivePivotManagerUpdaterInterfaces {

	/**
	 * Entry point, can be used to update the schemas or the catalogs of the {@link IActivePivotManager}.
	 */
	interface IActivePivotManagerUpdater extends ICanUpdateManager, ICanChangeDatabase {}

	/**
	 * Kept apart from ICanUpdateManager so that database changes can only come first in a chain.
	 */
	interface ICanChangeDatabase {
		/**
		 * Returns ICanUpdateManager, which does not extend ICanChangeDatabase. The returned step
		 * therefore has no updateDatabase, so a chain changes the database at most once and only
		 * before any manager operation.
		 */
		ICanUpdateManager updateDatabase(
				Consumer<? super IDatabaseSchemaUpdater> updater
		);
	}

	/**
	 * Marker with no methods, used as the result type of the update function. ICanUpdateManager
	 * extends it, so a function that returns the updater it was given type-checks and makes no
	 * change.
	 */
	interface ICanCommitChanges {}

	/**
	 * Can define which operation to apply to the {@link IActivePivotManager}.
	 */
	interface ICanUpdateManager extends ICanCommitChanges {

		/**
		 * Adds a new schema.
		 *
		 * @param schemaDescription the description of the new schema.
		 */
		ICanCommitChanges withNewSchema(IActivePivotSchemaInstanceDescription schemaDescription);

		/**
		 * Begins to update a schema.
		 *
		 * @param schemaId the identifier of the schema to update.
		 */
		ICanUpdatePivotSchema updateSchema(String schemaId);

		/**
		 * Removed a schema.
		 *
		 * @param schemaId the identifier of the schema to remove.
		 */
		default ICanCommitChanges removeSchema(String schemaId) throws UnsupportedOperationException {
			// FIXME
			throw new UnsupportedOperationException("TODO");
		}

		/**
		 * Adds a new catalog.
		 *
		 * @param catalogDescription the description of the new catalog.
		 */
		ICanCommitChanges withNewCatalog(ICatalogDescription catalogDescription);

		/**
		 * Begins to update a catalog.
		 *
		 * @param catalogId the identifier of the catalog to update.
		 */
		ICanUpdateCatalog updateCatalog(String catalogId);

		/**
		 * Adds an existing cube to a catalog.
		 *
		 * @param catalogId the identifier of the catalog to update.
		 * @param pivotId the identifier of the pivot to add to the catalog.
		 */
		default ICanCommitChanges addCubeToCatalog(String catalogId, String pivotId) {
			// Opens the catalog, adds the single pivot and closes it with done. The result is back
			// at manager level, so adding more pivots needs a new updateCatalog call, or
			// addPivots.
			return updateCatalog(catalogId).addPivot(pivotId).done();
		}

		/**
		 * Removed a catalog.
		 *
		 * @param catalogId the identifier of the catalog to remove.
		 */
		default ICanCommitChanges removeCatalog(String catalogId) throws UnsupportedOperationException {
			// FIXME
			throw new UnsupportedOperationException("TODO");
		}
	}

	/**
	 * Can define which operation to apply to the {@link IActivePivotSchemaInstance}.
	 *
	 * @see ICanCommitChanges
	 */
	interface ICanUpdatePivotSchema {

		/**
		 * Declares that the current schema has been fully updated and that a new one may be updated.
		 */
		ICanCommitChanges done();

		/**
		 * Updates the selection.
		 */
		ICanUpdateSelection<? extends ICanUpdatePivotSchema> updateSelection();

		/**
		 * Updates the cubes (addition, update or removal).
		 */
		ICanChangeCubes<? extends ICanUpdatePivotSchema> updateCubes();
	}

	/**
	 * Can define which operation to apply to the underlying {@link ISelectionDescription}.
	 *
	 * @param <R> the type returned type by {@link #done()}
	 * @see ICanUpdatePivotSchema#updateSelection()
	 */
	interface ICanUpdateSelection<R> extends IHasParent<R> {

		/**
		 * Adds the field to the selection.
		 *
		 * @param field the field to add into the selection.
		 */
		ICanUpdateSelection<R> addField(AliasedField field);

		/**
		 * Not supported yet.
		 * @param fieldName the fully qualified name of field which needs to be removed.
		 */
		default ICanUpdateSelection<R> removeField(String fieldName) throws UnsupportedOperationException {
			// FIXME
			throw new UnsupportedOperationException("TODO");
		}
	}

	/**
	 * Can define which pivot to update.
	 *
	 * @param <R> the type returned type by {@link #done()}
	 * @see ICanUpdatePivotSchema#updateCubes()
	 */
	interface ICanChangeCubes<R> extends IHasParent<R> {

		/**
		 * Begins to update an existing cube.
		 *
		 * @param cubeId the identifier of the cube to update.
		 */
		ICanUpdateCube<? extends ICanChangeCubes<R>> updateCube(String cubeId);

		/**
		 * Adds a new cube, based on the given description.
		 *
		 * @param cubeDescription the description of the cube to add.
		 * @see #withNewCube(Function)
		 */
		ICanChangeCubes<R> withNewCube(IActivePivotInstanceDescription cubeDescription);

		/**
		 * Adds a new cube.
		 *
		 * @param cubeConfig the configuration of the cube to add.
		 * @see #withNewCube(IActivePivotInstanceDescription)
		 */
		ICanChangeCubes<R> withNewCube(Function<ICubeDescriptionBuilder, IActivePivotInstanceDescription> cubeConfig);

		/**
		 * Removes an existing cube.
		 *
		 * @param cubeId the identifier of the cube to remove.
		 */
		default ICanChangeCubes<R> removeCube(String cubeId) throws UnsupportedOperationException {
			// FIXME
			throw new UnsupportedOperationException("TODO");
		}
	}

	/**
	 * Catalog related-operations.
	 */
	interface ICanUpdateCatalog {

		/**
		 * Declares that the current catalog has been fully updated and that a new one may be updated.
		 */
		ICanCommitChanges done();

		/**
		 * Adds a new pivot to the current catalog.
		 * @param pivotId the identifier of the pivot to add.
		 */
		ICanUpdateCatalog addPivot(final String pivotId);

		/**
		 * Adds several pivots to the current catalog.
		 * @param pivotId the identifier of the cube(s) to add.
		 */
		ICanUpdateCatalog addPivots(Collection<String> pivotId);

		/**
		 * Removes a pivot to the current catalog.
		 * @param pivotId the identifier of the pivot to remove.
		 */
		ICanUpdateCatalog removePivot(final String pivotId);
	}

	/**
	 * Cube related-operations.
	 *
	 * @param <R> the type returned type by {@link #done()}
	 */
	interface ICanUpdateCube<R> extends IHasParent<R> {

		/**
		 * Adds a new dimension as top of an existing hierarchy.
		 *
		 * @param dimension the description of the new dimension.
		 * @see #updateDimension(String)
		 */
		ICanUpdateCube<R> withNewDimension(IAxisDimensionDescription dimension);

		/**
		 * Begins to update an existing dimension (or hierarchy)
		 *
		 * @param dimension the identifier of the dimension to update.
		 * @see #withNewDimension(IAxisDimensionDescription)
		 */
		ICanUpdateDimension<? extends ICanUpdateCube<R>> updateDimension(String dimension);

		/**
		 * Adds a new hierarchy inside an existing dimension.
		 *
		 * @param dimension the identifier of the dimension to update.
		 * @param hierarchy the description of the hierarchy to add.
		 */
		default ICanUpdateCube<R> withNewHierarchy(
				String dimension,
				IAxisHierarchyDescription hierarchy
		) {
			// The dimension step is typed as a child of this cube step. Its done therefore returns
			// something assignable to ICanUpdateCube<R>, and the chain resumes on the cube.
			return this.updateDimension(dimension).withNewHierarchy(hierarchy).done();
		}

		/**
		 * Not supported yet.
		 * @param dimension the identifier of the dimension which needs to be removed.
		 */
		default ICanUpdateCube<R> removeDimension(String dimension) throws UnsupportedOperationException {
			// FIXME
			throw new UnsupportedOperationException("TODO");
		}

		/**
		 * Adds a new measure.
		 *
		 * @param measure the description of the measure to add.
		 * @see #updateMeasureMetadata(String)
		 */
		ICanUpdateCube<R> withNewMeasure(IMeasureMemberDescription measure);

		/**
		 * Begins to update an existing measure (and its relative metadata)
		 *
		 * @param name the name of the measure to update.
		 * @see #withNewHierarchy(String, IAxisHierarchyDescription)
		 */
		ICanUpdateMeasure<? extends ICanUpdateCube<R>> updateMeasureMetadata(String name);

		/**
		 * Not supported yet.
		 * @param name the name of the measure which needs to be removed.
		 */
		default ICanUpdateCube<R> removeMeasure(String name) throws UnsupportedOperationException {
			// FIXME
			throw new UnsupportedOperationException("TODO");
		};

		/**
		 * Adds new calculations.
		 *
		 * @param calculations the calculations to add, using the given context.
		 */
		ICanUpdateCube<R> withCalculations(Consumer<ICopperContext> calculations);

		/**
		 * Adds a new {@link IAnalysisAggregationProcedureDescription post-production procedure}.
		 *
		 * @param analysisAggregationProcedure the description of the post-production procedure to add.
		 * @see #updateMeasureMetadata(String)
		 */
		ICanUpdateCube<R> withNewAggregationProcedure(IAnalysisAggregationProcedureDescription analysisAggregationProcedure);

		/**
		 * Not supported yet.
		 * @param pluginKey the name of the post-production procedure which needs to be removed.
		 */
		default ICanUpdateCube<R> removeAggregationProcedure(String pluginKey) throws UnsupportedOperationException {
			// FIXME
			throw new UnsupportedOperationException("TODO");
		}

		/**
		 * Updates the aggregates cache description.
		 *
		 * @param cacheDescription the description of the cache to add.
		 */
		ICanUpdateCube<R> updateAggregatesCache(IAggregatesCacheDescription cacheDescription);
	}

	/**
	 * Dimension related-operations.
	 *
	 * @param <R> the type returned type by {@link #done()}
	 */
	interface ICanUpdateDimension<R> extends IHasParent<R> {

		/**
		 * Adds a new hierarchy inside the current dimension.
		 *
		 * @param hierarchy the description of hierarchy to add.
		 */
		ICanUpdateDimension<R> withNewHierarchy(IAxisHierarchyDescription hierarchy);

		/**
		 * Not supported yet.
		 * @param hierarchy the name of the hierarchy which needs to be removed.
		 */
		default ICanUpdateDimension<R> removeHierarchy(String hierarchy) throws UnsupportedOperationException {
			// FIXME
			throw new UnsupportedOperationException("TODO");
		}
	}

	/**
	 * Measure related-operations.
	 *
	 * @param <R> the type returned type by {@link #done()}
	 */
	interface ICanUpdateMeasure<R> extends IHasParent<R> {

		/**
		 * Updates the new visibility of the current measure.
		 *
		 * @param visibility the new descriptor visibility (null means no update).
		 */
		ICanUpdateMeasure<R> withVisibility(Boolean visibility);

		/**
		 * Updates the new folder of the current measure.
		 *
		 * @param folder the new descriptor folder (null means no update).
		 */
		ICanUpdateMeasure<R> withFolder(String folder);

		/**
		 * Updates the new group of the current measure.
		 *
		 * @param group the new descriptor group (null means no update).
		 */
		ICanUpdateMeasure<R> withGroup(String group);

		/**
		 * Updates the new formatter of the current measure.
		 *
		 * @param formatter the new descriptor formatter (null means no update).
		 */
		ICanUpdateMeasure<R> withFormatter(String formatter);

		/**
		 * Updates the new decsription of the current measure.
		 *
		 * @param description the new descriptor description (null means no update).
		 */
		ICanUpdateMeasure<R> withDescription(String description);

		/**
		 * Updates the new alias of the current measure.
		 *
		 * @param alias the new descriptor alias (null means no update).
		 *
		 */
		ICanUpdateMeasure<R> withAlias(String alias);
	}

	/**
	 * Step of the update chain that can go back to its parent step.
	 *
	 * @param <R> the type of the parent step
	 */
	interface IHasParent<R> {
		/**
		 * Climbs one level back up the chain. For example, updateCubes().updateCube(id) gives a
		 * cube step whose done returns the ICanChangeCubes; that step's done in turn returns the
		 * schema step.
		 */
		R done();
	}
}
