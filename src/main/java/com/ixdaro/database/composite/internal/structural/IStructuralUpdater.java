package com.ixdaro.database.composite.internal.structural;

import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;

import java.util.function.Consumer;

/**
 * Structural updater to update the schema.
 *
 * @param <U> Type of the schema updater the updates are performed with.
 */
public interface IStructuralUpdater<U extends IDatabaseSchemaUpdater> {
	/**
	 * Applies the given update to the part of the composite schema handled by this updater.
	 *
	 * @param schemaUpdate Update to apply with the schema updater of that part.
	 * @return the current updater, so the update can be chained.
	 */
	IStructuralUpdater<U> updateSchema(Consumer<U> schemaUpdate);

}
