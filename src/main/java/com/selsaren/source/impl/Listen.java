package com.selsaren.source.impl;

import com.selsaren.msg.ISource;
import com.selsaren.source.IStoreMessageChannel;
import com.selsaren.source.IStoreMessageChannelFactory;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs an {@link ISource#listen(IMessageChannel)} and managed the transaction of the received messages.
 * <p>
 * This class takes an {@link IStoreMessageChannelFactory} as input and creates a set of {@link IStoreMessageChannel}
 * by mapping topics to stores.
 *
 * <blockquote><pre>
 *
 * ISource<I, E> source ...;
 * IStoreMessageChannelFactory<I, E> factory ...;
 *
 * Listen<I, E> toListen = new Listen<>(factory);
 * toListen.listen(source);
 *
 * </pre></blockquote>
 *
 */
public class Listen<I, E> {

	/**
	 * {@link IStoreMessageChannelFactory} used to create the channel and eventually the default transaction managers for listening.
	 */
	protected final IStoreMessageChannelFactory<I, E> channelFactory;
	/**
	 * Mapping between topic names and their corresponding store name.
	 */
	protected final Map<String, String> mapping;
	/**
	 * {@link ITuplePublisher} override per topic
	 */
	protected final Map<String, ITuplePublisher<I>> tupleMapping;

	/**
	 * Constructor.
	 * <p>
	 * Creates a set of {@link IStoreMessageChannel} using a {@link Map} built in a following:
	 * {@link Listen#defaultMapping(Collection)} of the store names of the factory's schema metadata.
	 *
	 * @param channelFactory the channel factory
	 */
	public Listen(IStoreMessageChannelFactory<I, E> channelFactory) {
		// Each store of the schema is listened on through a topic of the same name.
		this(channelFactory, defaultMapping(channelFactory.getSchemaMetadata().getStoreNames()), null);
	}

	/**
	 * Constructor.
	 * <p>
	 * Creates a set of {@link IStoreMessageChannel} using a {@link Map} built in a following:
	 * {@link Listen#defaultMapping(Collection)} of the input <code>stores</code>.
	 * <p>
	 * If the <code>stores</code> is <code>null</code>,
	 * the store names of the factory's schema metadata are considered instead.
	 *
	 * @param channelFactory the channel factory
	 * @param stores         the list of stores that need to be told how to create the associated channels.
	 */
	public Listen(IStoreMessageChannelFactory<I, E> channelFactory, Collection<String> stores) {
		// With null stores, this behaves like the single-argument constructor.
		this(channelFactory, defaultMapping(stores != null ? stores : channelFactory.getSchemaMetadata().getStoreNames()), null);
	}

	/**
	 * Constructor.
	 * <p>
	 * Creates a set of {@link IStoreMessageChannel} using a {@link Map} built in a following:
	 * {@link Listen#defaultMapping(Collection)} of the input <code>stores</code>.
	 * <p>
	 * If the <code>stores</code> is <code>null</code>,
	 * the store names of the factory's schema metadata are considered instead.
	 *
	 * @param channelFactory the channel factory
	 * @param stores         the list of stores that need to be told how to create the associated channels.
	 * @param tupleMapping   mapping for the {@link ITuplePublisher} of specific {@link IStoreMessageChannel}
	 */
	public Listen(IStoreMessageChannelFactory<I, E> channelFactory, Collection<String> stores, Map<String, ITuplePublisher<I>> tupleMapping) {
		this(channelFactory, defaultMapping(stores != null ? stores : channelFactory.getSchemaMetadata().getStoreNames()), tupleMapping);
	}

	/**
	 * Constructor.
	 * <p>
	 * Creates a set of {@link IStoreMessageChannel} using a {@link Map}.
	 * <p>
	 * It is possible to not use the whole set of stores exposed by the underlying {@link IStore}
	 * by explicitly giving a map to the list of topics to consider.
	 *
	 * @param channelFactory the channel factory
	 * @param mapping        the mapping from the channels to the stores.
	 */
	public Listen(IStoreMessageChannelFactory<I, E> channelFactory, Map<String, String> mapping) {
		// No publisher overrides, so every channel gets the default auto-commit publisher.
		this(channelFactory, mapping, null);
	}

	/**
	 * Constructor.
	 * <p>
	 * Creates a set of {@link IStoreMessageChannel} using a {@link Map}.
	 * <p>
	 * It is possible to not use the whole set of stores exposed by the underlying {@link IStore}
	 * by explicitly giving a map to the list of topics to consider.
	 *
	 * @param channelFactory the channel factory
	 * @param mapping        the mapping from the channels to the stores.
	 * @param tupleMapping   mapping for the {@link ITuplePublisher} of specific {@link IStoreMessageChannel}
	 */
	public Listen(IStoreMessageChannelFactory<I, E> channelFactory, Map<String, String> mapping, Map<String, ITuplePublisher<I>> tupleMapping) {
		this.channelFactory = channelFactory;
		// The map is kept by reference, not copied. Channels are only created in listen, so
		// changes made to it before then change which channels are created.
		this.mapping = mapping;
		this.tupleMapping = tupleMapping;
	}

	/**
	 * Produces the default <code>topic->store</code> mapping for the input <code>stores</code> name set.
	 *
	 * @param stores the collection from which the <code>topic->store</code> mapping is generated.
	 * @return the default <code>topic->store</code> mapping where <code>topic</code> is equal to <code>store</code>.
	 * @see #Listen(IStoreMessageChannelFactory, Collection)
	 */
	protected static Map<String, String> defaultMapping(Collection<String> stores) {
		// LinkedHashMap keeps the input order, e.g. [A, B] gives {A=A, B=B}. stores must not be
		// null.
		final Map<String, String> mapping = new LinkedHashMap<>(stores.size());
		for (String store : stores) {
			mapping.put(store, store);
		}

		return mapping;
	}

	/**
	 * Runs an {@link ISource#listen(IMessageChannel)} that will fill the stores with data.
	 * <p>
	 * The commit is issued by the listener itself, namely the {@link AutoCommitTuplePublisher}
	 * set as publisher of each channel.
	 *
	 * @param source the source that will receive the data and publish it to the corresponding store.
	 * @see AutoCommitTuplePublisher
	 */
	public void listen(ISource<I, E> source) {
		// Each call creates fresh channels and publishers, so calling listen twice registers every
		// topic twice with the source.
		for (Map.Entry<String, String> link : mapping.entrySet()) {
			final String topic = link.getKey();
			final String store = link.getValue();
			final IStoreMessageChannel<I, E> channel = channelFactory.createChannel(topic, store);
			// A publisher override is still wrapped in an auto-commit publisher, so every message
			// runs in its own transaction over the override's target stores.
			if (tupleMapping != null && tupleMapping.get(topic) != null) {
				final ITuplePublisher<I> tuplePublisher = tupleMapping.get(topic);
				final ITransactionManager tm = channelFactory.getTransactionalWriter().asTransactionManager();
				final ITuplePublisher<I> autoCommitTuplePublisher = new AutoCommitTuplePublisher<>(tuplePublisher, tm);
				channel.withPublisher(autoCommitTuplePublisher);
			} else { // create default publisher
				// The default publisher writes only to the mapped store, so each message's
				// transaction covers just that store.
				final TuplePublisher<I> tuplePublisher = new TuplePublisher<>(channelFactory.getDatastore(), store);
				final ITuplePublisher<I> autoCommitTuplePublisher = new AutoCommitTuplePublisher<>(tuplePublisher);
				channel.withPublisher(autoCommitTuplePublisher);
			}
			// Registration happens one topic at a time. If it throws, the topics after this one
			// are never registered.
			source.listen(channel);
		}
	}
}
