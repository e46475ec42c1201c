package com.ixdaro.database.composite.internal.structural;

import com.ixdaro.database.composite.private_.structural.CompositeDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;

/**
 * Structural transaction on a composite database, that allows for both local and external parts to be updated.
 */
public interface ICompositeStructuralTransaction
		extends IStructuralSchemaTransaction<CompositeDatabaseSchemaUpdater> {
	/**
	 * Returns the structural updater allowing updates on the local part of the composite schema.
	 *
	 * @param updaterClass Class of the schema updater of the local part of the composite schema.
	 * @param <U>          Type of the schema updater of the local part of the composite schema.
	 * @return the structural updater used to apply updates on the local part of the composite schema.
	 */
	<U extends IDatabaseSchemaUpdater> IStructuralUpdater<U> getLocalUpdater(Class<U> updaterClass);

	/**
	 * Returns the structural updater allowing updates on the external part of the composite schema.
	 *
	 * @param updaterClass Class of the schema updater of the external part of the composite schema.
	 * @param <U>          Type of the schema updater of the external part of the composite schema.
	 * @return the structural updater used to apply updates on the external part of the composite schema.
	 */
	<U extends IDatabaseSchemaUpdater> IStructuralUpdater<U> getExternalUpdater(Class<U> updaterClass);

}
