package com.ixdaro.store.structure;

import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Action to initialize an index of a table.
 *
 */
public interface IInitializeIndexAction extends IUpdateIndexAction {

	/**
	 * @return The type of index to create.
	 */
	Supplier<IInternalDatastoreStructure.IndexType> getType();

	/**
	 * @return The position of the index to update.
	 */
	IntSupplier getPosition();

	/**
	 * @return The fields composing the index.
	 */
	default Set<String> getFieldNames() {
		// Field names are always read from the index key, so they cannot drift from it.
		return getIndexKey().getFields();
	}

}
