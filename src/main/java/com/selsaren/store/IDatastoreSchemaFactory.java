package com.selsaren.store;

/**
 * Creates the multi-version schema of a datastore.
 */
public interface IDatastoreSchemaFactory {

	/**
	 * @return a new datastore schema
	 */
	IMultiVersionDatastoreSchema createDatastoreSchema();

}
