/*
 * Collects the tuples of one message. Each appended chunk's tuples are either buffered in a list
 * guarded by the list's own monitor, when accumulating, or handed to the publisher at once. Start,
 * error and publication events are forwarded to the message handler together with this message's
 * identifier. read and write resolve column names to tuple positions through the given index map.
 */
package com.selsaren.source.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.IMessageHandler;
import com.selsaren.msg.IPublicationInfo;
import com.selsaren.source.IStoreMessage;
import com.selsaren.source.IStoreMessageChunk;
import com.selsaren.source.ITuplePublisher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * This class is responsible for publishing tuples as they arrive, except if the message is being accumulated.
 * <br/>
 *
 * @param <I> Message identifier type
 * @param <E> Message data type
 */

public abstract class AStoreMessage<I, E> implements IStoreMessage<I, E> {

    protected final I identifier;
    protected final List<Object[]> tuples;
    protected final ITuplePublisher<I> tuplePublisher;
    protected final boolean accumulate;
    /**
     * Maps column names to tuple positions for read and write; an unknown name throws there.
     */
    protected final Map<String, Integer> columnIndexes;
    /**
     * Receives every lifecycle event for this identifier.
     */
    protected IMessageHandler<I> messageHandler;

    protected AStoreMessage(I identifier, ITuplePublisher<I> publisher, IMessageHandler<I> messageHandler, boolean accumulate,
            Map<String, Integer> columnIndexes) {
        this.identifier = identifier;
        this.tuples = new ArrayList<>();
        this.tuplePublisher = publisher;
        this.messageHandler = messageHandler;
        this.accumulate = accumulate;
        this.columnIndexes = columnIndexes;
    }

    @Override
    public I getIdentifier() {
        return this.identifier;
    }

    @Override
    public boolean isAccumulating() {
        return this.accumulate;
    }

    @Override
    public List<Object[]> getTuples() {
        // Returns the live list that append fills while holding the list's lock.
        return this.tuples;
    }

    @Override
    public ITuplePublisher<I> getTuplePublisher() {
        return this.tuplePublisher;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void append(IMessageChunk<E> chunk) {
        // Any chunk passed in must be an IStoreMessageChunk, or the cast throws.
        final IStoreMessageChunk<?> tupleChunk = (IStoreMessageChunk<?>) chunk;
        // Null or empty chunks are ignored and never reach the publisher.
        if (tupleChunk.getTuples() != null && !tupleChunk.getTuples().isEmpty()) {
            if (this.isAccumulating()) {
                // Locking the list keeps concurrent appends from interleaving inside addAll.
                synchronized (this.tuples) {
                    this.tuples.addAll(tupleChunk.getTuples());
                }
            } else {
                // Publishes with this message as the source and without holding the tuple lock.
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
    public Object read(String columnName, Object[] tuple) {
        // For example, with columnIndexes {"price": 2}, read("price", t) returns t[2].
        final Integer idx = this.columnIndexes.get(columnName);
        if (idx == null) {
            throw new IxdaRoRuntimeException("Non existing column " + columnName);
        } else {
            return tuple[idx];
        }
    }

    @Override
    public void write(String columnName, Object[] tuple, Object value) {
        final Integer idx = this.columnIndexes.get(columnName);
        if (idx == null) {
            throw new IxdaRoRuntimeException("Non existing column " + columnName);
        } else {
            // The tuple array is modified in place; nothing is copied.
            tuple[idx] = value;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + getIdentifier() + "]";
    }
}
