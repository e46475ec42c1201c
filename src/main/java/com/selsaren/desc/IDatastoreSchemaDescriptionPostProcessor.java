package com.selsaren.desc;

/**
 * Transforms the description of a datastore schema before the datastore is built.
 */
public interface IDatastoreSchemaDescriptionPostProcessor {

	/**
	 * @param original the description of the schema
	 * @return the transformed description
	 */
	IDatastoreSchemaDescription process(IDatastoreSchemaDescription original);

}
