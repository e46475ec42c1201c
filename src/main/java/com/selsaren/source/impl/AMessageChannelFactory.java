/*
 * Base for factories that turn source messages into store tuples. Each channel gets a translator
 * that is cached per topic and store. On the first request it is built by asking the subclass for
 * overriding calculators taken from the registered calculated columns, then for the full
 * calculator list. Calculated columns must be registered before the first translator request for
 * their pair, because a cached translator is never rebuilt.
 */
package com.selsaren.source.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ISource;
import com.selsaren.msg.ITranslator;
import com.selsaren.source.IStoreMessageChannel;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.store.IDatastore;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class AMessageChannelFactory<I, O> extends AStoreMessageChannelFactory<I, O> {

    /**
     * Sentinel used as the no-entry value of column-offset maps; subclasses compare lookups
     * against it to detect an absent column.
     */
    protected static final int NO_ENTRY_VALUE = -1;
    protected final ISource<I, O> source;
    /**
     * Shared across threads. Entries are only added, through putIfAbsent.
     */
    protected final ConcurrentMap<AStoreMessageChannelFactory.TopicStore, ITranslator<O, Object[], O>> translators;
    /** Calculated columns, by topic and store **/
    protected Map<AStoreMessageChannelFactory.TopicStore, List<IColumnCalculator<O>>> calculatedColumns;

    protected AMessageChannelFactory(ISource<I, O> source, IDatastore datastore) {
        super(datastore);
        this.source = source;
        this.translators = new ConcurrentHashMap<>();
        this.calculatedColumns = new ConcurrentHashMap<>();
    }

    /**
     * The store name doubles as the topic.
     */
    public IStoreMessageChannel<I, O> createChannel(String store) {
        return this.createChannel(store, store);
    }

    @Override
    public IStoreMessageChannel<I, O> createChannel(String topic, String store) {
        // The default publisher is built for the same store the channel targets.
        return this.createChannel(topic, store, new TuplePublisher(this.datastore, store));
    }

    @Override
    public IStoreMessageChannel<I, O> createChannel(String topic, String store, ITuplePublisher<I> publisher) {
        return createChannel(topic, store, publisher, null);
    }

    public IStoreMessageChannel<I, O> createChannel(String topic,
            String store,
            ITuplePublisher<I> publisher,
            List<IColumnCalculator<O>> columnCalculators) {
        // If there are specific calculated columns write to the configuration.
        if (columnCalculators != null && !columnCalculators.isEmpty()) {
            // Registered before getTranslator so an uncached translator picks them up. If the
            // pair's translator is already cached, the new list is stored but the cached
            // translator is still returned.
            setCalculatedColumns(topic, store, columnCalculators);
        }
        return new StoreMessageChannel<I, O>(topic, getTranslator(topic, store), publisher);
    }

    protected ITranslator<O, Object[], O> buildTranslator(AStoreMessageChannelFactory.TopicStore topicStore) {
        final List<IColumnCalculator<O>> columnCalculators
                = createColumnCalculators(topicStore);
        return createTranslator(columnCalculators);
    }

    /**
     * @param topicStore
     * @return the list of column calculators that will be used convert messages into tuples to add to the datastore. the given {@link TopicStore} is passed as parameter, as it may
     *     be necessary to determine which translation rules should apply.
     */
    protected List<IColumnCalculator<O>> createColumnCalculators(AStoreMessageChannelFactory.TopicStore topicStore) {
        // Overriding calculators are built first. The columnar and simple subclasses remove each
        // one that matches a store field and append the rest after the store fields.
        return buildColumnCalculators(topicStore, this.buildOverridingColumnCalculators(topicStore));
    }

    protected abstract ITranslator<O, Object[], O> createTranslator(List<IColumnCalculator<O>> calculatedColumns);


    protected abstract Map<String, IColumnCalculator<O>> buildOverridingColumnCalculators(AStoreMessageChannelFactory.TopicStore topicStore);

    protected abstract List<IColumnCalculator<O>> buildColumnCalculators(AStoreMessageChannelFactory.TopicStore topicStore,
            Map<String, IColumnCalculator<O>> overridingColumns);

    public ITranslator<O, Object[], O> getTranslator(String topic, String store) {
        AStoreMessageChannelFactory.TopicStore topicStore = new AStoreMessageChannelFactory.TopicStore(topic, store);
        // Fast path: once cached, no further building happens.
        ITranslator<O, Object[], O> translator = this.translators.get(topicStore);
        if (translator != null) {
            return translator;
        }

        translator = buildTranslator(topicStore);

        // If two threads build at once, putIfAbsent keeps the first and the other thread's
        // translator is discarded, so every caller gets the same instance.
        final ITranslator<O, Object[], O> previous = this.translators.putIfAbsent(topicStore, translator);

        // Was a value already put (rare concurrent case)?
        return previous == null ? translator : previous;
    }

    @Override
    public void setCalculatedColumns(String topic, String store, List<IColumnCalculator<O>> calculatedColumns) {

        // Duplicate names are rejected because the subclasses key overriding calculators by column
        // name, and a second one with the same name would silently replace the first.
        final Set<String> columnNamesSeen = new HashSet<>(calculatedColumns.size());
        for (IColumnCalculator<O> cc : calculatedColumns) {
            if (!columnNamesSeen.add(cc.getColumnName())) {
                throw new IxdaRoRuntimeException("Detected two column calculators that have the same column name " + cc.getColumnName()
                        + " in the calculated column list for topic " + topic
                        + " and store " + store);
            }
        }
        // Replaces any list already registered for the same topic and store.
        this.calculatedColumns.put(new AStoreMessageChannelFactory.TopicStore(topic, store), calculatedColumns);
    }

    public void setCalculatedColumns(String store, List<IColumnCalculator<O>> calculatedColumns) {
        this.setCalculatedColumns(store, store, calculatedColumns);
    }
}
