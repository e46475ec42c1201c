package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ISource;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.KeyValueEntry;
import com.selsaren.msg.impl.KeyValueTuplizer;
import com.selsaren.msg.keyvalue.impl.KeyValueColumnCalculator;
import com.selsaren.store.IDatastore;

import java.util.List;

/**
 * Default {@link IStoreMessageChannelFactory} that provides a {@link ITranslator} instance
 * which transforms a {@link KeyValueEntry} into an array.
 * <p>
 * See {@link KeyValueMessageChannelFactory#createTranslator(java.util.List)}
 * and {@link KeyValueColumnCalculator}.
 */
public class KeyValueMessageChannelFactory extends ASimpleMessageChannelFactory<String, KeyValueEntry<?>> {

	/**
	 * Constructor.
	 *
	 * @param source    {@link ISource} that provides data over time for the {@link IStoreMessageChannel} created by this.
	 * @param datastore {@link IDatastore} that hosts the store.
	 */
	public KeyValueMessageChannelFactory(ISource<String, KeyValueEntry<?>> source, IDatastore datastore) {
		// The source type must use String identifiers and KeyValueEntry messages.
		super(source, datastore);
	}

	/**
	 * Constructor with a null {@link ISource}.
	 *
	 * @param datastore {@link IDatastore} that hosts the stores.
	 */
	public KeyValueMessageChannelFactory(IDatastore datastore) {
		// With no source, this factory can still create channels and translators, but nothing here
		// feeds them.
		super(null, datastore);
	}

	@Override
	protected ITranslator<KeyValueEntry<?>, Object[], KeyValueEntry<?>> createTranslator(List<IColumnCalculator<KeyValueEntry<?>>> columnCalculators) {
		// The calculators decide which entry values fill which tuple columns.
		final KeyValueTuplizer keyValueTuplizer = new KeyValueTuplizer();
		keyValueTuplizer.setColumnCalculators(columnCalculators);
		return keyValueTuplizer;
	}

	@Override
	protected IColumnCalculator<KeyValueEntry<?>> getDefaultColumnCalculator(String columnName) {
		// One calculator is created per column, keyed only by the column name.
		return new KeyValueColumnCalculator(columnName);
	}

}
