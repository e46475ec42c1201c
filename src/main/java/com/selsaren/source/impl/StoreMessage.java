package com.selsaren.source.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.IMessageHandler;
import com.selsaren.msg.IPublicationInfo;
import com.selsaren.msg.ITranslator;
import com.selsaren.source.IStoreMessage;
import com.selsaren.source.IStoreMessageChunk;
import com.selsaren.source.ITuplePublisher;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link IStoreMessage}
 *
 * @param <I>
 *            Identifier type
 * @param <E>
 *            Elements type
 */
public class StoreMessage<I, E> implements IStoreMessage<I, E> {
	/** Identifier of this message */
	protected final I identifier;
	/** Tuple publisher */
	protected final ITuplePublisher<? super I> tuplePublisher;
	/** Accumulating status */
	protected final boolean accumulate;
	/** List of tuples in the message */
	protected final List<Object[]> tuples;
	/** Message handler */
	protected IMessageHandler<? super I> messageHandler;
	/** wrapped translator translating from elements to tuples */
	protected final ITranslator<E, Object[], ?> translator;

	/**
	 * Creates a new {@link StoreMessage}.
	 * @param identifier the identifier of the message
	 * @param translator the translator from elements to tuples
	 * @param publisher the publisher used to send the tuples to the datastore
	 * @param messageHandler the handler to call on receive errors
	 * @param accumulate defines if all tuples should be accumulate in the message until closed or if the tuples should
	 *                   be send to the datastore as they get available
	 */
	public StoreMessage(I identifier, ITranslator<E, Object[], ?> translator,
			ITuplePublisher<? super I> publisher,
			IMessageHandler<? super I> messageHandler,
			boolean accumulate) {
		this.identifier = identifier;
		// Starts empty and only grows in accumulating mode; in non-accumulating mode each chunk is
		// published on append and nothing is kept here.
		this.tuples = new ArrayList<>();
		this.tuplePublisher = publisher;
		this.messageHandler = messageHandler;
		this.accumulate = accumulate;
		this.translator = translator;
	}

	@Override
	public I getIdentifier() {
		return identifier;
	}

	@Override
	public boolean isAccumulating() {
		return accumulate;
	}

	/**
	 * Returns the live list, not a copy, so the publisher receives the same list that appends
	 * fill.
	 */
	@Override
	public List<Object[]> getTuples() {
		return tuples;
	}

	@Override
	public ITuplePublisher<? super I> getTuplePublisher() {
		return this.tuplePublisher;
	}

	@Override
	public void append(IMessageChunk<E> chunk) {
		// Only store chunks are supported, such as those from newChunk; a chunk of any other type
		// fails here with a ClassCastException.
		IStoreMessageChunk<?> tupleChunk = (IStoreMessageChunk<?>) chunk;
		// A null or empty chunk is a no-op: nothing is accumulated and the publisher is not
		// called.
		if (tupleChunk.getTuples() != null && !tupleChunk.getTuples().isEmpty()) {
			if (isAccumulating()) {
				// Appends lock the list so that chunks appended concurrently do not interleave
				// inside addAll.
				synchronized (this.tuples) {
					this.tuples.addAll(tupleChunk.getTuples());
				}
			} else {
				// Published right away, so a later send of this message publishes nothing more for
				// this chunk.
				this.tuplePublisher.publish(this, tupleChunk.getTuples());
			}
		}
	}

	@Override
	public void onError(Throwable e) {
		this.messageHandler.onError(this.identifier, e);
	}

	@Override
	public void onStarted() {
		this.messageHandler.onMessageStarted(this.identifier);
	}

	@Override
	public void onPublished(IPublicationInfo info) {
		this.messageHandler.onMessagePublished(this.identifier, info);
	}

	@Override
	public TupleMessageChunk<E> newChunk() {
		return new TupleMessageChunk<>(this.translator);
	}

	@Override
	public Object read(String columnName, Object[] tuple) {
		// Unknown columns throw instead of reading a null index; the index is not checked against
		// the tuple length.
		final Integer idx = this.translator.getColumnIndexes().get(columnName);

		if (idx == null) {
			throw new IxdaRoRuntimeException("Non existing column " + columnName);
		}

		return tuple[idx];
	}

	@Override
	public void write(String columnName, Object[] tuple, Object value) {
		// Uses the same lookup and failure as read, so both address the same tuple slot for a
		// given column.
		final Integer idx = this.translator.getColumnIndexes().get(columnName);

		if (idx == null) {
			throw new IxdaRoRuntimeException("Non existing column " + columnName);
		}

		tuple[idx] = value;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + getIdentifier() + "]";
	}
}
