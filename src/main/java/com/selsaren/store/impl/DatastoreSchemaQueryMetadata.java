package com.selsaren.store.impl;

import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.query.plan.IDatastoreQueryMonitor;

/**
 * Implementation of {@link IDatastoreSchemaQueryMetadata}.
 */
public class DatastoreSchemaQueryMetadata implements IDatastoreSchemaQueryMetadata {

	/** The schema metadata. */
	private final IDatastoreSchemaMetadata metadata;
	/** The schema dictionaries provider. */
	private final ISchemaDictionaryProvider dictionaries;
	/** The query monitor. */
	private final IDatastoreQueryMonitor queryMonitor;

	/**
	 * Creates the query metadata.
	 * 
	 * @param metadata the schema metadata. Not null
	 * @param dictionaries the dictionaries. Not null
	 * @param queryMonitor the query monitor. Not null
	 */
	public DatastoreSchemaQueryMetadata(final IDatastoreSchemaMetadata metadata, final ISchemaDictionaryProvider dictionaries, final IDatastoreQueryMonitor queryMonitor) {
		// The three parts are kept as given, with no check or copy, so the not-null rule rests on
		// the caller.
		this.metadata = metadata;
		this.dictionaries = dictionaries;
		this.queryMonitor = queryMonitor;
	}

	@Override
	public IDatastoreSchemaMetadata getMetadata() {
		return this.metadata;
	}

	@Override
	public ISchemaDictionaryProvider getDictionaries() {
		return this.dictionaries;
	}

	@Override
	public IDatastoreQueryMonitor getQueryMonitor() {
		return this.queryMonitor;
	}

}
