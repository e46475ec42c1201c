package com.selsaren.source.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.ISource;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.source.IStoreMessageChannel;
import com.selsaren.source.IStoreMessageChannelFactory;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.ITransactionalWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs an {@link ISource#fetch(IMessageChannel)} and immediately commit the transactions that were placed
 * by the source into the stores.
 * <p>
 * This class takes an {@link IStoreMessageChannelFactory} as input and creates a set of {@link IStoreMessageChannel}
 * by mapping topics to stores.
 * <p>
 * It is possible to pass a stores list to this class in the constructor.
 * In this case, the set of channels will only includes the needed ones in order to populate this limited set of stores.
 */
public class Fetch<I, E> {

	/** Logger */
	private static final Logger LOG = MessagesDatastore.getLogger(Fetch.class);
	/**
	 * {@link ITransactionalWriter}
	 */
	protected final ITransactionalWriter transactionalWriter;
	/**
	 * List of {@link IMessageChannel}
	 */
	protected final List<? extends IMessageChannel<I, E>> channels;
	/**
	 * Stores set that will be managed by the transaction.
	 */
	protected final String[] stores;

	/**
	 * Constructor.
	 *
	 * @param transactionalWriter an {@link ITransactionalWriter}, used to acquire the lock over the datastore and create the transaction.
	 * @param channels            a list of {@link IMessageChannel}, used to load the input.
	 */
	public Fetch(ITransactionalWriter transactionalWriter, List<? extends IMessageChannel<I, E>> channels) {
		this(transactionalWriter, channels, null);
	}

	/**
	 * Constructor.
	 *
	 * @param transactionalWriter an {@link ITransactionalWriter}, used to acquire the lock over the datastore and create the transaction.
	 * @param channels            a list of {@link IMessageChannel}, used to load the input.
	 * @param stores              the list of stores that will be transactioned.
	 */
	public Fetch(ITransactionalWriter transactionalWriter, List<? extends IMessageChannel<I, E>> channels, List<String> stores) {
		// A null stores list stays null and is passed as-is when the transaction starts. Otherwise
		// duplicates are removed through a HashSet, which also drops the given order.
		this.transactionalWriter = transactionalWriter;
		this.channels = channels;
		// Make the stores list unique.
		this.stores = stores == null ? null : new HashSet<>(stores).toArray(new String[0]);
	}

	/**
	 * Constructor.
	 * <p>
	 * Creates a set of {@link IStoreMessageChannel} using a {@link Map} built in a following:
	 * {@link Fetch#defaultMapping(Collection)} of the store names of the factory's schema metadata.
	 *
	 * @param channelFactory the channel factory
	 */
	public Fetch(IStoreMessageChannelFactory<I, E> channelFactory) {
		// Every store of the schema gets a topic of the same name.
		this(channelFactory, defaultMapping(channelFactory.getSchemaMetadata().getStoreNames()), null);
	}

	/**
	 * Constructor.
	 * <p>
	 * Creates a set of {@link IStoreMessageChannel} using a {@link Map} built in a following:
	 * {@link Fetch#defaultMapping(Collection)} of the input <code>stores</code>.
	 * <p>
	 * If the <code>stores</code> is <code>null</code>,
	 * the store names of the factory's schema metadata are considered instead.
	 *
	 * @param channelFactory the channel factory
	 * @param stores         the list of stores that need to be told how to create the associated channels.
	 */
	public Fetch(IStoreMessageChannelFactory<I, E> channelFactory, Collection<String> stores) {
		// With null stores, this behaves like the single-argument constructor.
		this(channelFactory, defaultMapping(stores != null ? stores : channelFactory.getSchemaMetadata().getStoreNames()), null);
	}

	/**
	 * Constructor.
	 * <p>
	 * Creates a set of {@link IStoreMessageChannel} using a {@link Map} built in a following:
	 * {@link Fetch#defaultMapping(Collection)} of the input <code>stores</code>.
	 * <p>
	 * If the <code>stores</code> is <code>null</code>,
	 * the store names of the factory's schema metadata are considered instead.
	 *
	 * @param channelFactory the channel factory
	 * @param stores         the list of stores that need to be told how to create the associated channels.
	 * @param tupleMapping   mapping for the {@link ITuplePublisher} of specific {@link IStoreMessageChannel}
	 */
	public Fetch(IStoreMessageChannelFactory<I, E> channelFactory, Collection<String> stores, Map<String, ITuplePublisher<I>> tupleMapping) {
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
	 * @param tupleMapping   mapping for the {@link ITuplePublisher} of specific {@link IStoreMessageChannel}
	 */
	public Fetch(IStoreMessageChannelFactory<I, E> channelFactory, Map<String, String> mapping, Map<String, ITuplePublisher<I>> tupleMapping) {
		final List<IStoreMessageChannel<I, E>> channels = new ArrayList<>();
		// Each mapped store is locked once, even when several topics feed the same store.
		final Set<String> blockedStores = new HashSet<>(mapping.values());
		for (Map.Entry<String, String> link : mapping.entrySet()) {
			final String topic = link.getKey();
			final String store = link.getValue();
			final IStoreMessageChannel<I, E> channel = channelFactory.createChannel(topic, store);
			// A topic with no publisher, or a null one, keeps the factory's default publisher for
			// its channel.
			if (tupleMapping!=null && tupleMapping.get(topic) != null) {
				final ITuplePublisher<I> tuplePublisher = tupleMapping.get(topic);
				// Topic Tuple Publisher could declare more stores in its scope
				blockedStores.addAll(tuplePublisher.getTargetStores());
				channel.withPublisher(tuplePublisher);
			}
			channels.add(channel);
		}
		// The writer comes from the factory, so its datastore must be the one the channels write
		// to.
		this.transactionalWriter = channelFactory.getTransactionalWriter();
		this.channels = channels;
		// Compute which subset of stores will be locked for this transaction
		stores = blockedStores.toArray(new String[0]);
	}

	/**
	 * Produces the default <code>topic->store</code> mapping for the input <code>stores</code> name set.
	 *
	 * @param stores the collection  from which the <code>topic->store</code> mapping is generated.
	 * @return the default <code>topic->store</code> mapping where <code>topic</code> is equals to <code>store</code>.
	 * @see #Fetch(IStoreMessageChannelFactory, Collection)
	 */
	public static Map<String, String> defaultMapping(Collection<String> stores) {
		// LinkedHashMap keeps the input order, so channels are created in that order, e.g. [A, B]
		// gives {A=A, B=B}. stores must not be null.
		final Map<String, String> mapping = new LinkedHashMap<>(stores.size());
		for (String store : stores) {
			mapping.put(store, store);
		}

		return mapping;
	}

	/**
	 * Runs an {@link ISource#fetch(IMessageChannel)} to push data into the channels
	 * and commits the transaction in the master branch as soon as the fetch done.
	 *
	 * @param source the source from which the data is fetched.
	 */
	public IDatastoreSchemaTransactionInformation fetch(ISource<I, E> source) {
		return fetch(source, IEpoch.MASTER_BRANCH_NAME);
	}

	/**
	 * Load and commit data in <b>branch</b> of the underlying store(s).
	 *
	 * @param source the source supplying the data.
	 * @param branch the branch in which the data has to be loaded and committed.
	 */
	public IDatastoreSchemaTransactionInformation fetch(ISource<I, E> source, String branch) {
		// A null parent is passed, for a branch that already exists or needs no explicit parent.
		return fetch(source, branch, null);
	}

	/**
	 * Load and commit data in <b>branch</b> of the underlying store(s) using a specified parent branch
	 *
	 * @param source the source supplying the data
	 * @param branch the branch in which the data has to be loaded and committed.
	 * @param parent the branch that will be used as parent if the branch does not already exist.
	 */
	public IDatastoreSchemaTransactionInformation fetch(ISource<I, E> source, String branch, String parent) {

		final ITransactionManager transactionManager = transactionalWriter.asTransactionManager();
		try {
			// The listed stores are locked for the whole fetch. The transaction is opened before
			// any data is read.
			transactionManager.startTransactionFromBranch(branch, parent, stores);
		} catch (Exception te) { // wrap all internal exceptions
			final String msg = "An error occurred when starting a new transaction to load into " + this.channels;
			// Runtime exceptions are rethrown unchanged. The message is attached only to checked
			// ones.
			if (te instanceof RuntimeException) {
				throw (RuntimeException) te;
			} else {
				throw new IxdaRoRuntimeException(msg, te);
			}
		}
		try {
			doFetch(source);
		} catch (Exception e) {
			String msg = "An error occurred when fetching data into " + this.channels;
			try {
				transactionManager.rollbackTransaction();
			} catch (DatastoreTransactionException re) {
				LOG.log(Level.SEVERE, msg, e);
				throw new IxdaRoRuntimeException("Automatic transaction rollback following an error: the transaction rollback has failed.", re);
			}
			throw new IxdaRoRuntimeException(msg, e);
		}

		try {
			// The commit happens only after doFetch returns normally. A commit failure is not
			// followed by a rollback here.
			return transactionManager.commitTransaction();
		} catch (Exception ex) { // wrap internal exceptions
			final String msg = "An error occurred during the commit of a transaction after loading into " + this.channels;

			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			} else {
				throw new IxdaRoRuntimeException(msg, ex);
			}
		}
	}

	/**
	 * HOOK METHOD: Fetch the source. By default, call link {@link ISource#fetch(List)} method on the source provided.
	 *
	 * @param source the source supplying the data
	 */
	protected void doFetch(ISource<I, E> source) {
		// All channels go to the source in a single call, inside the one open transaction.
		source.fetch(channels);
	}
}
