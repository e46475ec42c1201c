package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.logging.MessagesQueries;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerRegistry;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The continuous handlers of a version of a pivot: one handler per key its measures name, grouped
 * by the stream each one listens to. The engine is told which handlers each stream needs.
 */
public class AggregatesContinuousHandlerRegistry implements IAggregatesContinuousHandlerRegistry {

	private static final Logger LOGGER = MessagesQueries.getLogger(AggregatesContinuousHandlerRegistry.class);

	/** The version of the pivot the handlers are created for. */
	protected final IActivePivotVersion pivot;
	/** The handlers, by plugin key. */
	protected final Map<String, IAggregatesContinuousHandler<?>> handlers = new ConcurrentHashMap<>();
	/** The handlers, by information. */
	protected final Map<IAggregatesContinuousHandlerInfo, IAggregatesContinuousHandler<?>> handlersByInfo = new ConcurrentHashMap<>();
	/** The handlers of the measures of the pivot, by stream. */
	protected final Map<String, Set<IAggregatesContinuousHandler<?>>> dependencies;

	/**
	 * Creates the handlers of the measures of a version of a pivot.
	 *
	 * @param pivot the version of the pivot
	 * @param queryEngine the engine to tell the dependencies of its streams, may be {@code null}
	 */
	public AggregatesContinuousHandlerRegistry(IActivePivotVersion pivot, IAggregatesContinuousQueryEngine queryEngine) {
		this.pivot = pivot;
		this.dependencies = Collections.unmodifiableMap(createHandlers(pivot.getMeasuresProvider()));
		registerInEngine(infos(dependencies), queryEngine);
	}

	/**
	 * Creates (or finds) the handlers of the measures of a provider.
	 *
	 * @param measuresProvider the measures
	 * @return their handlers, by stream
	 */
	protected Map<String, Set<IAggregatesContinuousHandler<?>>> createHandlers(IMeasuresProvider measuresProvider) {
		final Map<String, Set<IAggregatesContinuousHandler<?>>> byStream = new HashMap<>();
		for (final String measureName : measuresProvider.getAllMeasureNames()) {
			final IMeasureMember measure = measuresProvider.getMeasure(measureName);
			final List<String> keys = measure == null ? null : measure.getContinuousQueryHandlerKeys();
			if (keys == null) {
				continue;
			}
			for (final String key : keys) {
				final IAggregatesContinuousHandler<?> handler = handlers.computeIfAbsent(key, this::createHandler);
				if (handler == null) {
					LOGGER.warning("No continuous handler " + key + " for the measure " + measureName);
					continue;
				}
				handlersByInfo.put(handler.getInfo(), handler);
				byStream.computeIfAbsent(handler.getStreamKey(), s -> new HashSet<>()).add(handler);
			}
		}
		return byStream;
	}

	/**
	 * @param key the plugin key of a handler
	 * @return the handler, {@code null} if no plugin has the key
	 */
	protected IAggregatesContinuousHandler<?> createHandler(String key) {
		return IAggregatesContinuousHandler.create(key, pivot);
	}

	private static Map<String, Set<IAggregatesContinuousHandlerInfo>> infos(Map<String, Set<IAggregatesContinuousHandler<?>>> handlers) {
		final Map<String, Set<IAggregatesContinuousHandlerInfo>> infos = new HashMap<>();
		handlers.forEach((stream, streamHandlers) -> {
			final Set<IAggregatesContinuousHandlerInfo> streamInfos = new HashSet<>();
			streamHandlers.forEach(h -> streamInfos.add(h.getInfo()));
			infos.put(stream, streamInfos);
		});
		return infos;
	}

	private static void registerInEngine(Map<String, Set<IAggregatesContinuousHandlerInfo>> infos, IAggregatesContinuousQueryEngine queryEngine) {
		if (queryEngine == null || infos.isEmpty()) {
			return;
		}
		infos.keySet().forEach(queryEngine::ensureStream);
		queryEngine.registerHandlersDependencies(infos);
	}

	@Override
	public Map<String, Set<IAggregatesContinuousHandler<?>>> getHandlersDependencies() {
		return dependencies;
	}

	@Override
	public Map<String, Set<IAggregatesContinuousHandlerInfo>> getHandlersInfoDependencies() {
		return infos(dependencies);
	}

	@Override
	public IAggregatesContinuousHandler<?> getHandler(IAggregatesContinuousHandlerInfo info) {
		final IAggregatesContinuousHandler<?> handler = handlersByInfo.get(info);
		return handler != null ? handler : handlers.get(info.getPluginKey());
	}

	/**
	 * Creates the handlers of additional measures, and tells the engine of their streams.
	 */
	@Override
	public Map<String, Set<IAggregatesContinuousHandlerInfo>> initAdditionalHandlers(
			IMeasuresProvider measuresProvider,
			IAggregatesContinuousQueryEngine queryEngine) {
		final Map<String, Set<IAggregatesContinuousHandlerInfo>> additional = infos(createHandlers(measuresProvider));
		registerInEngine(additional, queryEngine);
		return additional;
	}

}
