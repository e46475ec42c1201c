package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.csv.ICSVSource;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.impl.CSVColumnParser;
import com.selsaren.msg.csv.translator.impl.TupleTranslator;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.trove.impl.QObjectIntMap;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IParser;

import gnu.trove.map.TObjectIntMap;

import java.util.List;
import java.util.Map;

/**
 * {@link IStoreMessageChannelFactory} usage with {@link ICSVSource}.
 * <p>
 * In the IxdaRo framework, a {@link ICSVSource} receives {@link ILineReader},
 * This class provides a Default {@link ITranslator} instance
 * which transforms a {@link ILineReader} into an array.
 */
public class CSVMessageChannelFactory<I> extends AColumnarMessageChannelFactory<IFileInfo<I>, ILineReader> {

	/**
	 * Constructor.
	 *
	 * @param source    {@link ICSVSource} that provides data over time for the {@link IStoreMessageChannel} created by this.
	 * @param datastore {@link IDatastore} that hosts the store.
	 */
	public CSVMessageChannelFactory(ICSVSource<I> source, IDatastore datastore) {
		// The source must be an ICSVSource. getSourceColumnMapping casts it back to that type.
		super(source, datastore);
	}

	@Override
	protected ITranslator<ILineReader, Object[], ILineReader> createTranslator(List<IColumnCalculator<ILineReader>> columnCalculators) {
		// Parsing is delegated to the given column calculators. Their order and source positions
		// decide which CSV field feeds which tuple column.
		TupleTranslator tupleTranslator = new TupleTranslator();
		tupleTranslator.setColumnCalculators(columnCalculators);
		return tupleTranslator;
	}

	@Override
	protected TObjectIntMap<String> getSourceColumnMapping(TopicStore topicStore) {
		// The mapping is computed once per topicStore and cached in sourceColumnsMap. Later
		// changes to the source's declared columns are not seen.
		TObjectIntMap<String> mapping = sourceColumnsMap.get(topicStore);
		if (mapping ==null) {
			final ICSVSource<I> src = (ICSVSource<I>) source;
			final Map<Integer, String> sourceMap = src.getColumnsMapping(topicStore.topic);
			if (sourceMap != null) {
				// The source's declared index-to-name mapping is inverted into a name-to-index
				// map.
				mapping = QObjectIntMap.intStringMaptoTObjectIntMap(sourceMap, NO_ENTRY_VALUE);
			} else { // if the source does not declare a mapping
				// If the Source depends on the datastore to indicate its mapping, we do it here if the above is not possible
				logger.warning("Source " + src.getName() + " does not declare its format (column names <-> indexes mapping) for topic " + topicStore.topic + ". Mapping will be guessed to be the same as what is declared in the datastore for store " + topicStore.store);
				// Fallback: the CSV columns are assumed to follow the store's own field order,
				// which is only right if the file is laid out that way.
				mapping = getDatastoreColumnMapping(topicStore.store);
			}
			sourceColumnsMap.put(topicStore, mapping);
		}
		return mapping;
	}

	@Override
	protected CSVColumnParser getDefaultColumnCalculator(TopicStore topicStore, String columnName, int sourcePosition) {
		final IStoreMetadata storeMetadata = getSchemaMetadata().getStoreMetadata(topicStore.store);
		// 0 - load default parser plugin key that should be used for the given column
		final Map<String, String> parsers = storeMetadata.getParserPlugins();
		// A column with no parser entry gives a null plugin key to the registry lookup.
		final String parserPlugin = parsers.get(columnName);

		// 1 - Retrieve the default parser from the registry.
		final IParser<?> parser = Registry.getPluginValue(IParser.class, parserPlugin);
		return getDefaultColumnCalculator(columnName, sourcePosition, parser);
	}

	/**
	 * Get the {@link CSVColumnParser} to use by default for a column
	 * @param columnName name of the column for which we construct the default {@link CSVColumnParser}
	 * @param sourcePosition the position of the column in the record
	 * @param parser the {@link IParser} to use in the column parser
	 * @return a {@link CSVColumnParser} that parses the column at the given position with the given parser.
	 */
	protected CSVColumnParser getDefaultColumnCalculator(String columnName, int sourcePosition,
															final IParser<?> parser) {
		final CSVColumnParser columnParser = new CSVColumnParser(columnName, parser);
		// The position is set after construction, so overriders of this method must set it too.
		columnParser.setSourcePosition(sourcePosition);
		return columnParser;
	}

	@Override
	protected String formatColumnName(String columnName) {
		// Names are kept exactly as given, so matching against source names is case-sensitive.
		return columnName;
	}

}
