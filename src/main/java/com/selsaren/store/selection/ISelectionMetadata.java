package com.selsaren.store.selection;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;

/**
 * Interface associating an {@link ISelection} and its result
 * {@link IRecordFormat}
 */
public interface ISelectionMetadata {

	/**
	 * @return the selection query
	 */
	ISelection getSelection();
	
	/**
	 * @return the record format of results of the selection query
	 */
	IRecordFormat getRecordFormat();
	
	/**
	 * @return id of base store from which continuous selection will be executed
	 */
	int getBaseStoreId();
	
	/**
	 * @return dictionaries
	 */
	IDictionaryProvider getDictionaries();

}
