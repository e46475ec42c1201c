package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ISource;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.impl.POJOColumnCalculator;
import com.selsaren.msg.impl.POJOTuplizer;
import com.selsaren.store.IDatastore;

import java.util.List;

/**
 * Default {@link IStoreMessageChannelFactory} that provides a {@link ITranslator} instance
 * which transforms an {@link Object} using columns extractors (see {@link POJOColumnCalculator})
 * into an array.
 */
public class POJOMessageChannelFactory extends ASimpleMessageChannelFactory<String, Object> {

	/**
	 * Constructor.
	 *
	 * @param source    {@link ISource} that provides data over time for the {@link IStoreMessageChannel} created by this.
	 * @param datastore {@link IDatastore} that hosts the stores.
	 */
	public POJOMessageChannelFactory(ISource<String, Object> source, IDatastore datastore) {
		// The source type must use String identifiers. Any object can be a message.
		super(source, datastore);
	}

	/**
	 * Constructor with a null {@link ISource}.
	 *
	 * @param datastore {@link IDatastore} that hosts the stores.
	 */
	public POJOMessageChannelFactory(IDatastore datastore) {
		// With no source, this factory can still create channels and translators, but nothing here
		// feeds them.
		super(null, datastore);
	}

	@Override
	protected ITranslator<Object, Object[], Object> createTranslator(List<IColumnCalculator<Object>> columnCalculators) {
		// The tuple columns are filled in the order of the calculators passed in.
		final POJOTuplizer pojoTuplizer = new POJOTuplizer();
		pojoTuplizer.setColumnCalculators(columnCalculators);
		return pojoTuplizer;
	}

	@Override
	protected IColumnCalculator<Object> getDefaultColumnCalculator(String columnName) {
		// One calculator is created per column, identified only by the column name.
		return new POJOColumnCalculator(columnName);
	}

}
