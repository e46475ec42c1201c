package com.ixdaro.store.structure;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.selection.ISelection;

import java.util.function.Supplier;

/**
 * Action to add a field to an existing table.
 *
 */
public interface IInitializeFieldAction extends IUpdateStoreAction {

	/**
	 * Returns the name of the field to create.
	 *
	 * @return The name of the field.
	 */
	String getFieldName();

	/**
	 * @return The selection to apply for the initialisation.
	 */
	ISelection getSelection();

	/**
	 * @return The procedure to use to initialise the field.
	 */
	IDatastoreSchemaUpdater.IInitializeFieldProcedure getProcedure();

	/**
	 * @return Supplier of the dictionaries of fields already present in the table.
	 */
	Supplier<IDictionaryProvider> getSelectedFieldsDictionaries();

	/**
	 * @return Supplier of the dictionary for the new field.
	 */
	Supplier<IWritableDictionary<Object>> getFieldDictionary();

}
