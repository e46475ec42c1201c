package com.selsaren.source.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.source.IStoreMessageChannelFactory;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.transaction.ITransactionalWriter;

import java.util.Objects;
import java.util.logging.Logger;

/**
 * Base of the factories of the channels feeding the stores of a datastore.
 *
 * @param <I> the type of the identifiers of the messages
 * @param <O> the type of the elements of the messages
 */
public abstract class AStoreMessageChannelFactory<I, O> implements IStoreMessageChannelFactory<I, O> {

	/** The logger of the factories */
	protected final Logger logger = MessagesDatastore.getLogger(getClass());

	/** The fed datastore */
	protected final IDatastore datastore;

	/**
	 * Constructor.
	 *
	 * @param datastore the fed datastore
	 */
	protected AStoreMessageChannelFactory(final IDatastore datastore) {
		this.datastore = datastore;
	}

	@Override
	public ITransactionalWriter getTransactionalWriter() {
		return this.datastore.getTransactionManager();
	}

	@Override
	public IDatastoreSchemaMetadata getSchemaMetadata() {
		return this.datastore.getQueryMetadata().getMetadata();
	}

	@Override
	public IDatastore getDatastore() {
		return this.datastore;
	}

	/**
	 * A pair of a topic and the store it feeds.
	 */
	public static class TopicStore {

		/** The topic */
		public final String topic;

		/** The fed store */
		public final String store;

		/**
		 * Constructor.
		 *
		 * @param topic the topic
		 * @param store the fed store
		 */
		public TopicStore(final String topic, final String store) {
			this.topic = topic;
			this.store = store;
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.topic, this.store);
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof TopicStore)) {
				return false;
			}
			final TopicStore other = (TopicStore) obj;
			return Objects.equals(this.topic, other.topic) && Objects.equals(this.store, other.store);
		}

		@Override
		public String toString() {
			return "TopicStore [topic=" + this.topic + ", store=" + this.store + "]";
		}
	}

}
