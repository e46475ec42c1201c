package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the continuous queries of an {@link AAggregatesContinuousQueryEngine}: one
 * {@link StreamNode} per stream, and the contexts of the queries, each identified by its context
 * group id. Queries with equal contexts share a context group.
 */
public class ContinuousQueryRegistry {

	/** The engine of the registry. */
	protected final AAggregatesContinuousQueryEngine engine;
	/** The stream nodes, by stream type. */
	protected final Map<String, StreamNode<?>> streams = new ConcurrentHashMap<>();
	/** The contexts, by context group id. */
	protected final List<IContextSnapshot> contexts = new ArrayList<>();
	/** The context group ids, by context. */
	protected final Map<IContextSnapshot, Integer> contextGroupIds = new HashMap<>();

	/**
	 * @param engine the engine of the registry
	 */
	public ContinuousQueryRegistry(AAggregatesContinuousQueryEngine engine) {
		this.engine = engine;
	}

	/**
	 * @param context the context of a query
	 * @return the id of the context group of that context, created if needed
	 */
	public synchronized int getContextGroupId(IContextSnapshot context) {
		return contextGroupIds.computeIfAbsent(context, c -> {
			contexts.add(c);
			return contexts.size() - 1;
		});
	}

	/**
	 * @param contextGroupId the id of a context group
	 * @return the context of the group
	 */
	public synchronized IContextSnapshot getContext(int contextGroupId) {
		return contexts.get(contextGroupId);
	}

	/**
	 * @param <EventT> the type of the events of the stream
	 * @param stream a stream
	 * @return the node of the stream, created if needed
	 */
	@SuppressWarnings("unchecked")
	public <EventT> StreamNode<EventT> getOrCreateStreamNode(IStream<EventT> stream) {
		return (StreamNode<EventT>) streams.computeIfAbsent(stream.getType(), type -> new StreamNode<>(this, engine, stream));
	}

	/**
	 * @param <EventT> the type of the events of the stream
	 * @param streamType the type of a stream
	 * @return the node of the stream, <code>null</code> if no query listens to it
	 */
	@SuppressWarnings("unchecked")
	public <EventT> StreamNode<EventT> getStreamNode(String streamType) {
		return (StreamNode<EventT>) streams.get(streamType);
	}

	/**
	 * @return the stream nodes, by stream type
	 */
	public Map<String, StreamNode<?>> getStreams() {
		return Collections.unmodifiableMap(streams);
	}

	/**
	 * @return the number of stream nodes
	 */
	public int getNbOfStreams() {
		return streams.size();
	}

}
